// Stand-in for the NP account SDK's ExternalSsoEventHandler: hands sign-on events to the app's
// listener on its handler.
package com.draratro.snei.np.android.account.oauth.a.a;

import android.os.Handler;
import android.os.Looper;

import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.OnExternalSsoEventListener;

public class ExternalSsoEventHandler {
    private final OnExternalSsoEventListener mListener;
    private final Handler mHandler;

    public ExternalSsoEventHandler(OnExternalSsoEventListener listener, Handler handler) {
        mListener = listener;
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public void send(final NpAccountManager.SsoEventType type) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onExternalSsoEvent(type);
                }
            });
        }
    }
}
