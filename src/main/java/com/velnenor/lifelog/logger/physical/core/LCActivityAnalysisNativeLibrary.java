package com.velnenor.lifelog.logger.physical.core;

public class LCActivityAnalysisNativeLibrary implements ILCActivityAnalysis,  LCCallBack {
    static {
        // The native library loads when this class is first initialized. If it cannot be found,
        // class initialization fails and no method here can be called.
        System.loadLibrary("jLCActivityAnalysisLibrary");
    }

    /**
     * initialize library immediately. should be called first when you are
     * before using other API.
     * @param version : input Library version (input)
     * @return Library status
     */
    @Override
    public native int Initialize(int version);

    /**
     * finalize library immediately. this API Library instance will be deleted.
     * Library finalize can execute simultaneously with classification
     * processes. when classification process is running in Library, it will
     * cancel asynchronously.
     * @return Library status
     */
    @Override
    public native int Finalize();

    /**
     * get Library version.
     * @param version : Library version (output)
     * @return Library status
     */
    @Override
    public native int GetVersion(LCVersion version);

    /**
     * set analysis parameter.
     * @param config : configuration (input)
     * @param isPrimaryParam : is the primary parameters? (input : true or false)
     * @param param : parameters for analysis (input)
     * @param is_allow_param_cahnge_during_sensor_active : set by true if you allow to change parameters when sensor is active (input)
     * @return Library status
     */
    @Override
    public native int SetConfig(final LCConfig config, boolean isPrimaryParam, final LCParam param,
            boolean is_allow_param_cahnge_during_sensor_active);

    /**
     * start sensor inputs.
     * @param rcgtype : 0 : android manager based, 1 : internal
     * @return Library status
     */
    @Override
    public native int StartSensor(int rcgtype);

    /**
     * stop sensor inputs.
     * @return Library status
     */
    @Override
    public native int StopSensor();

    /**
     * push sensor data to library.
     * @param data : input sensor data (input)
     * @return Library status
     */
    @Override
    public native int PushSensor(final LCSensorEvent data);

    /**
     * The body is empty, so results passed to this callback are not used by this class.
     */
    @Override
    public void onLCChanged(int sensor_flag, LCResult data) {
    }
}
