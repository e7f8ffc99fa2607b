/*
 * All state is static, and the thresholds in config apply to the whole process, while dates and
 * counts live in the app_rate preferences. showRateDialogIfNeeded checks them through
 * shouldShowRateDialog. The dialog's buttons either stop future prompts with the never_ask flag or
 * restart the waiting period through remindLater. rateDialog holds the one dialog on screen, so a
 * second call cannot open another.
 */
package com.elrorel.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been installed for at least RateConfig.days days and
 * started at least RateConfig.starts times. The first start date, the start count and the user's
 * answer are kept in their own preferences file.
 *
 * Call init once, onStart from each start of the main screen, then showRateDialogIfNeeded.
 */
public class AppHelper {

    private static final String PREFS_NAME = "app_rate";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_START_COUNT = "start_count";
    private static final String KEY_NEVER_ASK = "never_ask";

    /**
     * Milliseconds in one day, kept as a long so that config.days times it is computed in long
     * arithmetic and does not overflow int.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Seven days and ten starts apply until init replaces them.
     */
    private static RateConfig config = new RateConfig(7, 10);
    private static AlertDialog rateDialog;

    /**
     * days: how long the app must have been installed; starts: how many times it must have been
     * started.
     */
    public static class RateConfig {
        int days;
        int starts;

        public RateConfig(int days, int starts) {
            this.days = days;
            this.starts = starts;
        }
    }

    public static void init(RateConfig rateConfig) {
        // A null argument keeps the current thresholds.
        if (rateConfig != null) {
            config = rateConfig;
        }
    }

    /**
     * Records the install date on the first start and counts this start.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // 0 means no date has been stored yet, so the first start records the current time and
        // later starts keep it.
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        // Read, add one, write: a count of 9 becomes 10, which meets the default of 10 starts.
        // apply writes in the background.
        editor.putInt(KEY_START_COUNT, prefs.getInt(KEY_START_COUNT, 0) + 1);
        editor.apply();
    }

    /**
     * True once both thresholds are met, unless the user has rated or declined already.
     */
    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Rate Now and No, Thanks both set this flag, and nothing in this class clears it.
        if (prefs.getBoolean(KEY_NEVER_ASK, false)) {
            return false;
        }
        long installDate = prefs.getLong(KEY_INSTALL_DATE, 0);
        // With no recorded date, onStart has never run here, so there is no prompt.
        if (installDate == 0) {
            return false;
        }
        // With the default 7 days, the gap must reach 7 × 86,400,000 = 604,800,000 ms, and the
        // start count must also hold.
        boolean daysPassed = System.currentTimeMillis() - installDate >= config.days * DAY_MILLIS;
        boolean enoughStarts = prefs.getInt(KEY_START_COUNT, 0) >= config.starts;
        return daysPassed && enoughStarts;
    }

    public static void showRateDialogIfNeeded(final Context context) {
        if (!shouldShowRateDialog(context)) {
            return;
        }
        // The dialog needs a live activity window.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        // Stays non-null until the dismiss listener clears it, which blocks a second dialog
        // meanwhile.
        if (rateDialog != null && rateDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the store opens, so the prompt never returns even
                        // if neither the store nor a browser can be started.
                        setNeverAsk(context);
                        openStorePage(context);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With the defaults, the prompt then needs another 7 days and 10 more
                        // starts.
                        remindLater(context);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setNeverAsk(context);
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Closing with Back or a tap outside is treated the same as Later.
                        remindLater(context);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Drops the reference, so the activity is not kept after the dialog.
                        rateDialog = null;
                    }
                });
        rateDialog = builder.create();
        rateDialog.show();
    }

    /**
     * Starts the count again, so the prompt returns after another full period.
     */
    private static void remindLater(Context context) {
        // Both keys go in one apply; from here on install_date holds the last reset time, not the
        // install time.
        getPrefs(context).edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                .putInt(KEY_START_COUNT, 0).apply();
    }

    private static void setNeverAsk(Context context) {
        getPrefs(context).edit().putBoolean(KEY_NEVER_ASK, true).apply();
    }

    /**
     * Opens the app's store page, in the market app if there is one, otherwise in the browser.
     */
    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            // Throws ActivityNotFoundException when no app handles market: links, which leads to
            // the web page instead.
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException e2) {
                // If no browser exists either, the failure is only printed and the user sees
                // nothing.
                e2.printStackTrace();
            }
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        // A separate file, so these keys cannot collide with the app's other preferences.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
