// Stand-in for the NP account SDK's LibraryGlobal: holds the receiver of the in-app browser's
// outcome while a web sign-in runs, and hands it the OK or cancel report.
package com.draratro.snei.np.android.account.oauth.a.b;

import android.os.Bundle;

public final class LibraryGlobal {
    /** Told how a web sign-in ended. */
    public interface BrowserReceiver {
        void onOK(Bundle result);

        void onCanceled(Bundle result);
    }

    private static final LibraryGlobal INSTANCE = new LibraryGlobal();

    private volatile BrowserReceiver mReceiver;

    public static LibraryGlobal getInstance() {
        return INSTANCE;
    }

    public void setBrowserReceiver(BrowserReceiver receiver) {
        mReceiver = receiver;
    }

    public boolean isReady() {
        return mReceiver != null;
    }

    public void sendBrowserReceiverOK(Bundle result) {
        BrowserReceiver receiver = mReceiver;
        mReceiver = null;
        if (receiver != null) {
            receiver.onOK(result);
        }
    }

    public void sendBrowserReceiverCanceled(Bundle result) {
        BrowserReceiver receiver = mReceiver;
        mReceiver = null;
        if (receiver != null) {
            receiver.onCanceled(result);
        }
    }
}
