// Stand-in for the Picnic image-cache library's com.velnenor.picnic.ErrorInfo: why an image could
// not be had.
package com.velnenor.picnic;

public class ErrorInfo {
    private final String mMessage;

    ErrorInfo(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
