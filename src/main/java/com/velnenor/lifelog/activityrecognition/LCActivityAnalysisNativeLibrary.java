/*
 * Binds each ILCActivityAnalysis call to native code, loaded once when the class initializes; its
 * LCCallBack method discards results.
 */
package com.velnenor.lifelog.activityrecognition;

public class LCActivityAnalysisNativeLibrary implements ILCActivityAnalysis, LCCallBack {
    static {
        // Throws UnsatisfiedLinkError at class load if the native library cannot be found.
        System.loadLibrary("jLCActivityAnalysisLibrary");
    }
    public native int GetVersion(LCVersion Version);
    public native int  Initialize(int User);
    public native int  SetConfig(LCConfig Config, boolean bUseDefault, LCParam Param, boolean bApply);
    public native int  StartSensor(int SensorSamplingRate);
    public native int  StopSensor();
    public native int  Finalize();
    public native int  PushSensor(LCSensorEvent SensorEvent);

    public void onLCChanged(int user, LCResult result) {};
}
