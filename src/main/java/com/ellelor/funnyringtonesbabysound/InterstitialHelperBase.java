/*
 * Runs a caller's action around an interstitial ad, at a moment the subclass chooses. show stores
 * the action and calls load, and getState decides whether the action runs before loading, after
 * loading, on error or on dismissal. Each path that ends the ad calls
 * AdManager.onInterstitialDone. A static receiver, created at most once until it is unregistered,
 * keeps the item carried by the first Paused broadcast seen while waitingForPause is set.
 */
package com.ellelor.funnyringtonesbabysound;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private static AudioServiceReceiver audioReceiver;
    private Runnable pendingAction;
    boolean enabled = true;

    static AudioItem pausedItem = null;
    static boolean waitingForPause = false;
    static boolean ready;
    static Context appContext;

    /**
     * Creates and registers the shared receiver only when none exists, so repeated calls leave a
     * single registration.
     */
    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * An IllegalArgumentException from unregistering is logged, and the field is cleared anyway so
     * a later register starts with a new receiver.
     */
    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    /**
     * Clearing the action after it runs keeps it to one run per show call, even when several
     * branches below reach this method.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    // Tells when the pending action runs, as one of the AdState constants
    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean load(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        boolean isLoaded = load(activity);

        // If load fails, the action still runs here, so the caller's flow goes on without an ad.
        if (!isLoaded || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        return isLoaded;
    }

    protected abstract boolean isReady();

    protected abstract void onDismissed();

    protected void onAfterShow() {}

    protected final void onError() {
        if (getState() == AdState.ON_ERROR || getState() == AdState.ON_DISMISS) {
            runPendingAction();
        }

        AdManager.onInterstitialDone();
    }

    protected final void onDismiss() {
        if (getState() == AdState.ON_DISMISS) {
            runPendingAction();
        }

        AdManager.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.STATE");

                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        if (waitingForPause) {
                            pausedItem = intent.getParcelableExtra("com.ellelor.funnyringtonesbabysound.extra.CURRENT_ITEM");
                            waitingForPause = false;
                        }

                        break;
                }
            }
        }
    }
}
