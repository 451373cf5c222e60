package com.velnenor.lifelog.ui.experiment;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * This class provides methods to be used by the experiment web page
 * to access app related functions.
 */
public class WebAppInterface {
    Context mContext;

    /** Instantiate the interface */
    WebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void setWeight(String weightInKg) {
        WebExperimentActivity.setExperimentUserWeight(mContext, weightInKg);
    }

    @JavascriptInterface
    public void reportGAEvent(String label) {
        WebExperimentActivity.reportExperimentGAEvent(mContext, label);
    }
}
