/*
 * Shows a single non-cancellable progress dialog that closes itself after a timeout. configure
 * must run first: it stores the fragment manager, the context and a main-thread handler that every
 * other method uses. start adds the dialog fragment and schedules the timeout. The update
 * overloads send a broadcast that UpdateReceiver hands to updateResponse, which changes the
 * message, deadline or progress, or rebuilds the dialog when the style must switch. The fragment's
 * mAlarm deadline is the shared state: stop sets it to now and removes the dialog only if no later
 * update has pushed it forward.
 */
package com.draverel.RMU1ERconfig;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.TimerTask;

class BusyScreen {
    /**
     * The one instance that every static method reads, so its fields stay null until configure has
     * been called.
     */
    private static final BusyScreen INSTANCE = new BusyScreen();

    private static final String TAG = BusyScreen.class.getSimpleName();
    /**
     * Progress arrives as a fraction from 0 to 1 and is scaled by this maximum, so 0.42 becomes
     * 42.
     */
    private static final int PROGRESS_MAX = 100;
    /**
     * Fragment tag used to find the dialog; start returns early when a fragment with this tag
     * exists, so at most one busy screen is shown.
     */
    private static final String BUSYSCREEN_TAG = "kBusyScreenTag";

    private final static String ACTION_UPDATE_BUSY_SCREEN =
            "com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN";
    /**
     * The extras are optional; when one is missing the receiver reads null or -1, which
     * updateResponse treats as "leave unchanged".
     */
    private final static String EXTRA_MESSAGE =
            "com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN.EXTRA_MESSAGE";
    private final static String EXTRA_TIMEOUT =
            "com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN.EXTRA_TIMEOUT";
    private final static String EXTRA_PROGRESS =
            "com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN.EXTRA_PROGRESS";

    private FragmentManager mFragmentManager;
    private Context mContext;
    private Handler mTimeoutHandler;

    private BusyScreen() {
    }

    static BusyScreen getInstance() {
        return INSTANCE;
    }

    /**
     * Used only as a Runnable on mTimeoutHandler, never on a Timer; the same object is passed to
     * postDelayed and removeCallbacks so a pending timeout can be cancelled. When it fires, stop
     * still checks mAlarm before closing anything.
     */
    private final TimerTask mBusyScreenTimeout = new TimerTask() {
        @Override
        public void run() {
            Log.d(TAG, "mBusyScreenTimeout");
            BusyScreen.stop();
        }
    };

    /**
     * Rebinds to a new fragment manager and context and resumes any busy screen that was restored
     * with its fragment.
     */
    void configure(FragmentManager fm, Context context) {
        mFragmentManager = fm;

        BusyScreenDialogFragment busyScreenFragment = (BusyScreenDialogFragment)
                mFragmentManager.findFragmentByTag(BUSYSCREEN_TAG);

        // Main-looper handler, so the timeout runnable runs on the UI thread where fragment
        // transactions happen.
        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mContext = context;

        if (busyScreenFragment != null) {
            // Example: a deadline 3200 ms away gives (3200 + 999) / 1000 = 4 seconds, so the
            // timeout is rounded up; 500 ms or less closes the screen at once.
            int remainingTimeout =
                    (int) (busyScreenFragment.mAlarm - System.currentTimeMillis());

            if (remainingTimeout > 500) {
                // Remaining time is in milliseconds, the timeout is given in seconds; a progress
                // bar stays a bar
                update(null, (remainingTimeout + 999) / 1000, busyScreenFragment.spinnerStyle ? -1 : 0);
            } else {
                stop();
            }
        }
    }

    /**
     * Cancels the pending timeout without closing the dialog; mAlarm is kept, so a later configure
     * recomputes the time left.
     */
    void pause() {
        mTimeoutHandler.removeCallbacks(mBusyScreenTimeout);
    }

    /**
     * Holds the dialog together with its deadline and style, which are written to the saved state
     * so they survive recreation.
     */
    public static class BusyScreenDialogFragment extends DialogFragment {

        /**
         * Deadline in milliseconds since the epoch; stop sets it to now and updateResponse moves
         * it forward.
         */
        public long mAlarm;
        public ProgressDialog mBusyScreen;
        private String mMessage;

        public boolean spinnerStyle;

        /**
         * A null message is not stored, so mMessage stays null and the dialog shows no text.
         */
        static BusyScreenDialogFragment newInstance(
                String message,
                long alarm,
                boolean spinnerStyle) {
            BusyScreenDialogFragment frag = new BusyScreenDialogFragment();
            if (message != null) {
                frag.mMessage = message;
            }

            frag.mAlarm = alarm;
            frag.spinnerStyle = spinnerStyle;

            return frag;
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
            super.onSaveInstanceState(bundle);

            bundle.putString("Message", mMessage);
            bundle.putLong("BusyScreenAlarm", mAlarm);
            bundle.putBoolean("SpinnerStyle", spinnerStyle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Only set when the fragment is recreated; missing keys give "Working...", a deadline
            // of 0 (already past, so the next stop closes it) and a spinner.
            if (savedInstanceState != null) {
                mMessage = savedInstanceState.getString("Message", "Working...");
                mAlarm = savedInstanceState.getLong("BusyScreenAlarm", 0);
                spinnerStyle = savedInstanceState.getBoolean("SpinnerStyle", true);
            }

            mBusyScreen = new ProgressDialog(getContext());
            mBusyScreen.setCancelable(false);
            mBusyScreen.setMessage(mMessage);
            mBusyScreen.setProgressStyle(
                    spinnerStyle ?
                            ProgressDialog.STYLE_SPINNER :
                            ProgressDialog.STYLE_HORIZONTAL
            );
            // A null format hides the "n/max" count under the horizontal bar.
            mBusyScreen.setProgressNumberFormat(null);
            mBusyScreen.setMax(PROGRESS_MAX);
            mBusyScreen.setCancelable(false);

            return mBusyScreen;
        }
    }

    /**
     * Receives updates only once registered with the filter from makeBusyScreenUpdateIntentFilter;
     * extras default to -1, matching the values getIntent leaves out.
     */
    BroadcastReceiver UpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String would throw NullPointerException, so a missing action is
            // logged and ignored.
            if (intent.getAction() == null) {
                Log.e(TAG, "intent.getAction() == null");
            } else {
                switch (intent.getAction()) {
                case ACTION_UPDATE_BUSY_SCREEN:
                    String message = intent.getStringExtra(EXTRA_MESSAGE);
                    int timeout = intent.getIntExtra(EXTRA_TIMEOUT, -1);
                    float progress = intent.getFloatExtra(EXTRA_PROGRESS, -1);

                    updateResponse(message, timeout, progress);
                    break;

                default:
                    break;
                }
            }
        }
    };

    /**
     * The overloads differ only in which arguments are sent as null or -1, meaning "keep the
     * current value".
     */
    static void update(int timeout) {
        INSTANCE.mContext.sendBroadcast(getIntent(null, timeout, -1));
    }

    static void update(int timeout, float progress) {
        INSTANCE.mContext.sendBroadcast(getIntent(null, timeout, progress));
    }

    static void update(String message, int timeout) {
        INSTANCE.mContext.sendBroadcast(getIntent(message, timeout, -1));
    }

    static void update(String message, int timeout, float progress) {
        INSTANCE.mContext.sendBroadcast(getIntent(message, timeout, progress));
    }

    /**
     * Leaves out a null message and any timeout or progress of -1, so passing -1 explicitly has
     * the same effect as leaving it out.
     */
    private static Intent getIntent(String message, int timeout, float progress) {
        Intent intent = new Intent(ACTION_UPDATE_BUSY_SCREEN);
        if (message != null) {
            intent.putExtra(EXTRA_MESSAGE, message);
        }

        if (timeout != -1) {
            intent.putExtra(EXTRA_TIMEOUT, timeout);
        }

        if (progress != -1) {
            intent.putExtra(EXTRA_PROGRESS, progress);
        }

        return intent;
    }

    static IntentFilter makeBusyScreenUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_BUSY_SCREEN);

        return intentFilter;
    }

    /**
     * @param message The message to display in pop-up.
     * @param timeout Timeout in seconds when to expire pop-up
     * @param spinnerStyle If true, spinner style progress bar will be shown
     */
    public static void start(final String message,
                             final int timeout,
                             final boolean spinnerStyle) {

        // Posted to the main looper, so this can be called from any thread and the fragment
        // transaction runs on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {

                final BusyScreen instance = INSTANCE;
                // Runs pending commits first so a just-added or just-removed fragment shows up in
                // findFragmentByTag; otherwise two quick starts could both find no fragment.
                instance.mFragmentManager.executePendingTransactions();
                BusyScreenDialogFragment frag = (BusyScreenDialogFragment)
                        instance.mFragmentManager.findFragmentByTag(BUSYSCREEN_TAG);

                // A second start keeps the existing dialog, message and timeout as they are.
                if (frag != null) {
                    Log.w(TAG, "BusyScreen already exists");
                    return;
                }
                if (message == null) {
                    Log.d(TAG, "New message is null!!! Use previous message");
                }

                // Example: a timeout of 5 sets the deadline to now + 5000 ms.
                long alarm = System.currentTimeMillis() + (timeout * 1000);

                frag = BusyScreenDialogFragment.newInstance(message, alarm, spinnerStyle);
                frag.setCancelable(false);

                instance.mFragmentManager.beginTransaction()
                        .add(frag, BUSYSCREEN_TAG)
                        .show(frag)
                        .commit();


                // When this fires, stop closes the dialog only if mAlarm has passed.
                instance.mTimeoutHandler.postDelayed(instance.mBusyScreenTimeout, timeout * 1000);
                Log.i(TAG, "Start BusyScreen, timeout in " + timeout + "s, " + "message = \"" + message + "\"");
            }
        });
    }

    /**
     * Defaults to a one-second spinner.
     */
    public static void start(String message) {
        start(message, 1, true);
    }

    public static void start(String message, int timeout) {
        start(message, timeout, true);
    }

    /**
     * Marks the deadline as reached right away, then posts the removal. Example: stop at time t
     * followed by an update of 10 s at t + 5 ms moves the deadline to t + 10005, so the posted
     * task finds time left and keeps the dialog.
     */
    static void stop() {
        final BusyScreen instance = INSTANCE;

        BusyScreenDialogFragment busyScreenFragment = (BusyScreenDialogFragment)
                instance.mFragmentManager.findFragmentByTag(BUSYSCREEN_TAG);

        if (busyScreenFragment != null) {
            // Set on the caller's thread before posting, so the deadline check in the posted task
            // passes unless an update lands in between.
            busyScreenFragment.mAlarm = System.currentTimeMillis();
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {

                instance.mFragmentManager.executePendingTransactions();
                BusyScreenDialogFragment f = (BusyScreenDialogFragment) instance.mFragmentManager.
                        findFragmentByTag(BUSYSCREEN_TAG);
                if (f != null) {
                    // The timer may have been updated after stop() was called but before this
                    // posted task ran; only remove the screen once its alarm has passed.
                    if (f.mAlarm - System.currentTimeMillis() > 0) {
                        Log.i(TAG, "stopBusyScreen fail, timer recently updated, check again in " +
                                ((f.mAlarm - System.currentTimeMillis())/1000) + "s");
                        return; // If timer recently updated or more time is left on this timer
                    }
                    Log.i(TAG, "stopBusyScreen success");
                    instance.mFragmentManager.beginTransaction().remove(f).commit();
                } else {
                    Log.d(TAG, "stopBusyScreen fail");
                }

                // Reached only after a removal or when no dialog exists; the early return above
                // keeps the timeout that the newer update scheduled.
                instance.mTimeoutHandler.removeCallbacks(instance.mBusyScreenTimeout);
            }
        });
    }

    /**
     * With no dialog present, starts one: a spinner when no progress is given, otherwise a bar.
     */
    private void updateResponse(String newMessage, int newTimeout, float progress) {
        final BusyScreen instance = INSTANCE;
        final BusyScreenDialogFragment busyScreen = (BusyScreenDialogFragment)
                instance.mFragmentManager.findFragmentByTag(BUSYSCREEN_TAG);

        if (busyScreen == null) {
            start(newMessage, newTimeout, progress == -1);
            return;
        }

        // A rebuilt dialog keeps the text shown unless a new one is given
        if (busyScreen.spinnerStyle && progress != -1) {
            stop();
            start(newMessage != null ? newMessage : busyScreen.mMessage, newTimeout, false);
            return;
        }

        // A bar that gets an update without progress goes back to a spinner.
        if (!busyScreen.spinnerStyle && progress == -1) {
            stop();
            start(newMessage != null ? newMessage : busyScreen.mMessage, newTimeout, true);
            return;
        }

        if (newMessage != null) {
            busyScreen.mBusyScreen.setMessage(newMessage);
            Log.i(TAG, "Update BusyScreen message to \"" + newMessage + "\"");
        }

        // Replaces the scheduled timeout: newTimeout 30 gives a deadline of now + 30000 ms and a
        // runnable 30000 ms away.
        if (newTimeout != -1 && instance.mTimeoutHandler != null) {
            // Change mAlarm
            instance.mTimeoutHandler.removeCallbacks(instance.mBusyScreenTimeout);

            busyScreen.mAlarm = System.currentTimeMillis() + (newTimeout * 1000);

            instance.mTimeoutHandler.postDelayed(instance.mBusyScreenTimeout, newTimeout * 1000);
            Log.i(TAG, "Update BusyScreen timeout to " + newTimeout + "s");
        }

        // Clamped to 0..1, then scaled and truncated: 1.7 gives 100, -0.2 gives 0, 0.425 gives 42.
        if (progress != -1) {
            if (progress < 0) {
                progress = 0;
            }
            if (progress > 1) {
                progress = 1;
            }
            busyScreen.mBusyScreen.setProgress((int) (progress * PROGRESS_MAX));

            Log.i(TAG, "Update BusyScreen progress to " + progress);
        }
    }
}
