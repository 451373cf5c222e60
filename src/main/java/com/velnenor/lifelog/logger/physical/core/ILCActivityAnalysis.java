package com.velnenor.lifelog.logger.physical.core;

/**
 * Entry points of the activity analysis library. Every call returns a library status int, and
 * Initialize must come before the others.
 */
public interface ILCActivityAnalysis {

    /**
     *  initialize library immediately. should be called first when you are before using other API.
     * @param version : input Library version (input)
     * @return Library status
     */
    public int Initialize(int version);

    /**
     * finalize library immediately. this API Library instance will be deleted. Library finalize can execute simultaneously with classification processes. when classification process is running in Library, it will cancel asynchronously.
     * @return Library status
     */
    public int Finalize();

    /**
     * get Library version.
     * @param version : Library version (output)
     * @return Library status
     */
    public int GetVersion(LCVersion version);

    /**
     * set analysis parameter.
     * @param config : configuration (input)
     * @param isPrimaryParam : is the primary parameters? (input : true or false)
     * @param param : parameters for analysis (input)
     * @param is_allow_param_cahnge_during_sensor_active : set by true if you allow to change parameters when sensor is active (input)
     * @return Library status
     */
    public int SetConfig(LCConfig config, boolean isPrimaryParam, LCParam param, boolean is_allow_param_cahnge_during_sensor_active);

    /**
     * start sensor inputs.
     * @param rcgtype : 0 : android manager based, 1 : internal
     * @return Library status
     */
    public int StartSensor(int rcgtype);

    /**
     * stop sensor inputs.
     * @return Library status
     */
    public int StopSensor();

    /**
     * push sensor data to library.
     * @param data : input sensor data (input)
     * @return Library status
     */
    public int PushSensor(LCSensorEvent data);
}
