package com.velnenor.lifelog.activityrecognition;

/**
 * Activity analysis library.
 * Activity analysis library is a library which receives the sensor information and calculates the user activity.
 * This interface contains interfaces which need to call because of using activity analysis library.
 */
public interface ILCActivityAnalysis {
    /**
     * API to obtain the version.
     *
     * @param Version  [out] The version of the GetVersion will be set.
     * @return error code
     */
    int GetVersion(LCVersion Version);

    /**
     *  API to start Activity Analysis Engine.
     *
     * @param User	[in] User ID which is connected to call back function to serve request. In one connection.
     * @return Call Back will be called when sensor settings are changed.
     */
    int Initialize(int User);

    /**
     * API to set the parameter of Activity Analysis Engine.
     *
     * @param Config		[in] parameter of engine.
     * @param bUseDefault	[in] flag of parameter. If true, use default value.
     * @param Param			[in] calculation parameter. If bUseDefault is true is invalid.
     * @param bApply		[in] If false, save only parameter. Please call StartSensor() to apply.
     */
    int SetConfig(LCConfig Config, boolean bUseDefault, LCParam Param, boolean bApply);

    /**
     *  API to start the accelerometer.
     *
     * @param SensorSamplingRate  [in] Frequency of the accelerometer.
     * @return error code
     */
    int StartSensor(int SensorSamplingRate);

    /**
     *  API to stop the accelerometer.
     *
     * @return error code
     */
    int StopSensor();

    /**
     *  API to terminate Activity Analysis Engine.
     *
     * @return error code
     */
    int Finalize();

    /**
     * API to set the sensor data
     *
     * @param SensorEvent  [in]Sensor information
     * @return error code
     */
    int PushSensor(LCSensorEvent SensorEvent);
}
