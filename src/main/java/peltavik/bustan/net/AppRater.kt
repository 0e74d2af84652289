/*
 * Decides on each app start whether to ask the user to rate the app, and shows that prompt.
 * app_launched keeps a launch count and a first-launch time in the "apprater" preferences. Once
 * both thresholds are met, it hands its still-open editor to showRateDialog. That dialog's Rate
 * and No thanks buttons store "dontshowagain", so later launches return at once.
 */
package peltavik.bustan.net

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.Locale

object AppRater {
    private const val DAYS_UNTIL_PROMPT = 14
    private const val LAUNCHES_UNTIL_PROMPT = 10
    private const val APP_PNAME = "peltavik.bustan.net"

    fun app_launched(mContext: Context) {
        val prefs = mContext.getSharedPreferences("apprater", 0)
        // Once the flag is set, the counter and the first-launch date stop changing.
        if (prefs.getBoolean("dontshowagain", false)) {
            return
        }
        val editor = prefs.edit()

        // Increment launch counter
        var launch_count = prefs.getLong("launch_count", 0) + 1
        editor.putLong("launch_count", launch_count)

        // Get date of first launch
        var date_firstLaunch = prefs.getLong("date_firstlaunch", 0)
        // Zero marks a first run, so the current time is stored once and kept for every later
        // launch.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            editor.putLong("date_firstlaunch", date_firstLaunch)
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // 14 days is 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, and multiplying by a Long
            // keeps the sum in Long. The count keeps rising, so every launch after both limits
            // pass prompts again until the flag is set.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000.toLong())) {
                AppRater.showRateDialog(mContext, editor)
            }
        }
        // Saves the count and date without waiting; the dialog's buttons run later and commit
        // through this same editor.
        editor.apply()
    }

    @JvmStatic
    fun showRateDialog(mContext: Context, editor: SharedPreferences.Editor?) {
        val builder: MaterialAlertDialogBuilder

        builder = MaterialAlertDialogBuilder(mContext, R.style.MyAlertDialogStyle)


        val t1 = String.format(
            Locale.getDefault(),
            "%s %s",
            mContext.getString(R.string.rate),
            mContext.getString(R.string.monitor_your_weight)
        )
        builder.setTitle(t1)
        val t2 = String.format(
            Locale.getDefault(),
            "%s %s, %s",
            mContext.getString(R.string.enjoy1),
            mContext.getString(R.string.monitor_your_weight),
            mContext.getString(R.string.enjoy2)
        )
        builder.setMessage(t2)
        builder.setPositiveButton(mContext.getString(R.string.rate) + " " + mContext.getString(R.string.monitor_your_weight)
        ) { dialog, _ ->
            try {
                // Opens the app's store page through the market scheme. Without a store app the
                // exception is only logged, and the flag is still saved below.
                mContext.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$APP_PNAME")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace() // no app-store app on the device
            }
            if (editor != null) {
                editor.putBoolean("dontshowagain", true)
                editor.commit()
            }
            dialog.dismiss()
        }
        // Remind only closes the dialog, so the next launch prompts again.
        builder.setNeutralButton(
            mContext.getString(R.string.remind)
        ) { dialog, _ -> dialog.dismiss() }
        builder.setNegativeButton(
            mContext.getString(R.string.no_thanks)
        ) { dialog, _ ->
            if (editor != null) {
                editor.putBoolean("dontshowagain", true)
                editor.commit()
            }
            dialog.dismiss()
        }
        val alert = builder.create()
        alert.show()
    }
}
