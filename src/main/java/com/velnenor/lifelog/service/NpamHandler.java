package com.velnenor.lifelog.service;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.draratro.snei.np.android.account.NpAccountAPI;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.playstation.np.tcm.TCMLite;
import net.playstation.np.tcm.UnsupportedVersionException;
import net.playstation.np.ticket.BrokenTicketException;
import net.playstation.np.ticket.Ticket;

/**
 * Fetches an authentication ticket and checks whether an update is required. Each runs as a task
 * on one shared background thread, and the result goes to a listener on the caller's thread.
 */
public class NpamHandler {

    private static final String LOGTAG = NpamHandler.class.getName();
    private static final boolean DEBUG = false;

    private static final int REQUIRED_API_VERSION = 0x00000006;

    /**
     * Ticket and update tasks share this thread and run one after another.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Get a ticket for server authentication
     */
    public static void getTicket(String cookie, TicketListener listener) {
        // listener must not be null. Unlike checkForUpdate, it is not checked here, and the
        // failure shows only when the result is delivered.
        new GetTicketTask(cookie, listener).executeOnExecutor(sExecutor);
    }

    private static byte[] getTicketByteArray(String cookie) throws AccountManagerException {
        byte[] ticketData = null;
        // A null cookie gives no ticket data, which ends as FAILED_FATALLY.
        if (cookie != null) {
            ticketData = NpAccountAPI.INSTANCE.getAuthResultTicketData(cookie);
        }
        return ticketData;
    }

    private static Ticket getTicket(byte[] response) throws BrokenTicketException, UnsupportedVersionException {
        Ticket ticket = null;
        if (response != null) {
            ticket = TCMLite.getInformationWithoutVerify(response);
        }
        return ticket;
    }

    public enum TicketResult {
        OK, RETRY, FAILED_FATALLY
    }

    /**
     * Holds a ticket both as base 64 encoded data
     * and as a parsed {@link Ticket}.
     */
    public static class TicketHolder {
        public String ticketData;
        public Ticket ticket;
    }

    /**
     * Callback interface for the ticket operation
     */
    public interface TicketListener {
        void onTicketReceived(TicketResult result, TicketHolder holder);
    }

    /**
     * A task that fetches a ticket on a background thread and
     * delivers the results on the caller's thread via a
     * callback interface {@link TicketListener}.
     */
    private static class GetTicketTask extends AsyncTask<Void, Void, TicketResult> {

        private TicketHolder mHolder = new TicketHolder();
        private String mCookie;
        private TicketListener mListener;

        public GetTicketTask(String cookie, TicketListener listener) {
            mCookie = cookie;
            mListener = listener;
        }

        @Override
        protected TicketResult doInBackground(Void... params) {
            // Stays FAILED_FATALLY when there is no data or parsing gives no ticket. Only
            // BrokenTicketException leads to RETRY.
            TicketResult result = TicketResult.FAILED_FATALLY;
            try {
                byte[] ticketData = getTicketByteArray(mCookie);
                if (ticketData != null) {
                    // NO_WRAP keeps the string on one line, and URL_SAFE uses '-' and '_' in place
                    // of '+' and '/'.
                    mHolder.ticketData = Base64.encodeToString(ticketData, Base64.DEFAULT
                            | Base64.NO_WRAP | Base64.URL_SAFE);
                    // Parsed from the raw bytes, not from the encoded string.
                    mHolder.ticket = getTicket(ticketData);
                    if (mHolder.ticketData != null && mHolder.ticket != null) {
                        result = TicketResult.OK;
                    }
                }
            } catch (AccountManagerException e) {
                Log.e(LOGTAG, "Fatal error while authenticating : " + e.getMessage());
                result = TicketResult.FAILED_FATALLY;
            } catch (BrokenTicketException e) {
                Log.e(LOGTAG, "Retry error while authenticating : " + e.getMessage());
                result = TicketResult.RETRY;
            } catch (UnsupportedVersionException e) {
                Log.e(LOGTAG, "Fatal error while authenticating : " + e.getMessage());
                result = TicketResult.FAILED_FATALLY;
            }
            return result;
        }

        @Override
        protected void onPostExecute(TicketResult ticketResult) {
            if (ticketResult != null) {
                mListener.onTicketReceived(ticketResult, mHolder);
            }
        }
    }

    /**
     * Check if npam needs to be updated
     */
    public static void checkForUpdate(CheckForUpdateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        new CheckForUpdateTask(listener).executeOnExecutor(sExecutor);
    }

    /**
     * Callback interface for the npam update operation
     */
    public interface CheckForUpdateListener {
        void onCheckForUpdateComplete(CheckForUpdateResult result);
    }

    /**
     * Result of the npam update check.
     */
    public enum CheckForUpdateResult {
        UP_TO_DATE,
        UPDATE_REQUIRED,
        CHECK_FAILED
    }

    /**
     * A task that fetches the update result from npam on a background thread and
     * delivers the results on the caller's thread via a
     * callback interface {@link CheckForUpdateListener}.
     */
    private static class CheckForUpdateTask
            extends AsyncTask<Void, Void, CheckForUpdateResult> {

        private CheckForUpdateListener mListener;

        public CheckForUpdateTask(CheckForUpdateListener listener) {
            mListener = listener;
        }

        @Override
        protected CheckForUpdateResult doInBackground(Void... params) {
            boolean isSupportedVersion = false;
            // Stays UP_TO_DATE when none of the masked status bits are set.
            CheckForUpdateResult result = CheckForUpdateResult.UP_TO_DATE;
            try {
                int updateFlags = NpAccountAPI.INSTANCE
                        .checkForUpdateWithCapability(REQUIRED_API_VERSION);
                // The low four bits hold capability flags. Only 0x01 is read, and it marks the
                // version as supported.
                int capabilityFlags = updateFlags & 0x0F;
                if (capabilityFlags != 0) {
                    if ((capabilityFlags & 0x01) != 0) {
                        isSupportedVersion = true;
                    }
                }
                // Keeps the top four bits of each 16-bit half. Either half counts, and 0x8
                // outranks 0x4, which outranks 0x2. For example, 0x00002000 gives UPDATE_REQUIRED
                // and 0x00002001 gives UP_TO_DATE.
                updateFlags = updateFlags & 0xF000F000;
                if (updateFlags != 0) {
                    if ((updateFlags & 0x80008000) != 0) {
                        result = CheckForUpdateResult.CHECK_FAILED;
                    } else if ((updateFlags & 0x40004000) != 0) {
                        result = CheckForUpdateResult.UPDATE_REQUIRED;

                    } else if ((updateFlags & 0x20002000) != 0) {
                        if (isSupportedVersion) {
                            result = CheckForUpdateResult.UP_TO_DATE;
                        } else {
                            result = CheckForUpdateResult.UPDATE_REQUIRED;
                        }
                    }
                }
            } catch (AccountManagerException e) {
                // Only this reason code means an update is required. Any other exception gives
                // CHECK_FAILED.
                if (e.getReasonCode() == -2013200382) {
                    result = CheckForUpdateResult.UPDATE_REQUIRED;
                } else {
                    Log.e(LOGTAG, "Unknown error while checking for updates : " + e.getMessage());
                    result = CheckForUpdateResult.CHECK_FAILED;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(CheckForUpdateResult result) {
            if (result != null) {
                mListener.onCheckForUpdateComplete(result);
            }
        }
    }

}
