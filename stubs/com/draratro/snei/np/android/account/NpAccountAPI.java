// Stand-in for the NP account SDK's NpAccountAPI: binds to the NPAM app's service and asks it for
// the ticket of an authentication. The stand-in binds only when the NPAM app is on the device;
// it has no service of its own to answer, so it reports a missing client otherwise and, once
// bound, a service that gives no ticket or update answer.
package com.draratro.snei.np.android.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Binder;

import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum NpAccountAPI {
    INSTANCE;

    private static final ComponentName SERVICE = new ComponentName(NpamApp.PACKAGE,
            NpamApp.PACKAGE + ".NpAccountService");
    private static final int REASON_NO_ANSWER = -2013134718;

    private final List<ServiceConnection> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mBound;

    public void addServiceConnectionListener(ServiceConnection listener) {
        mListeners.add(listener);
    }

    public void removeServiceConnectionListener(ServiceConnection listener) {
        mListeners.remove(listener);
    }

    public void initialize(Context context) throws AccountManagerException {
        if (!NpamApp.isInstalled(context)) {
            throw new AccountManagerException(NpamApp.REASON_CLIENT_MISSING,
                    "NPAM client is not installed");
        }
        mBound = true;
        for (ServiceConnection listener : mListeners) {
            listener.onServiceConnected(SERVICE, new Binder());
        }
    }

    public void release(Context context) throws AccountManagerException {
        if (mBound) {
            mBound = false;
            for (ServiceConnection listener : mListeners) {
                listener.onServiceDisconnected(SERVICE);
            }
        }
    }

    public boolean waitForBoundService(int timeoutMs) {
        return mBound;
    }

    public byte[] getAuthResultTicketData(String cookie) throws AccountManagerException {
        throw new AccountManagerException(mBound ? REASON_NO_ANSWER : NpamApp.REASON_CLIENT_MISSING,
                "NPAM service gave no ticket");
    }

    public int checkForUpdateWithCapability(int requiredApiVersion) throws AccountManagerException {
        throw new AccountManagerException(mBound ? REASON_NO_ANSWER : NpamApp.REASON_CLIENT_MISSING,
                "NPAM service gave no update answer");
    }
}
