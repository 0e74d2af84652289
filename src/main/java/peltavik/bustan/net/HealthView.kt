/*
 * Lets the user switch Google Fit export on or off, choose which profile's weight history is
 * exported, and push that history. onCreate fills profileNames and sets the switch and the chosen
 * profile from PeltaVikActivity.settings and the application's profile list. The chooser dialog
 * changes only gUID and the label. button1 writes the switch and gUID to the database and to the
 * in-memory settings, then closes. button3 acts only when those saved settings match the screen; a
 * background thread then reads the weights Google Fit already has and passes each missing history
 * entry to PeltaVikActivity.healthSave.
 */
package peltavik.bustan.net

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class HealthView : Activity(), RadioGroup.OnCheckedChangeListener,View.OnClickListener
{

    // Label for the name of the profile in gUID; inside onCreate's loop over profiles, the loop
    // variable of the same name shadows this field.
    var profile: TextView? = null
    var segmentText: SegmentedRadioGroup? = null
    // Assigned only in onCreate and only when the application's profile list is non-null; it
    // follows that list's order, so the chooser's item index also indexes app.profiles.
    lateinit var  profileNames : Array<String>
    // GUID of the profile chosen on screen; only button1 writes it to the database, and button3
    // uploads nothing unless it equals the stored healthGUID.
    var gUID: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.health_view)
        val button1 = findViewById<Button>(R.id.button1)
        val button2 = findViewById<Button>(R.id.button2)
        val button3 = findViewById<Button>(R.id.button3)
        button1.setOnClickListener(this)
        button2.setOnClickListener(this)
        button3.setOnClickListener(this)
        profile = findViewById<TextView>(R.id.textView3)
        val app = application as Globals
        val profiles = app.profiles
        if ( profiles != null )  {
            profileNames = Array(profiles.size ){""}
            var idx: Int = 0
            for (profile in profiles) {
                profileNames[idx] = profile.name!!
                idx++
            }
            val dbSettings = PeltaVikActivity.settings

            segmentText = findViewById(R.id.segment_text1) as SegmentedRadioGroup
            // A stored value other than 0 or 1 leaves neither segment checked; button1 then saves
            // only the GUID.
            if (dbSettings?.healthEnabled == 0) {
                segmentText!!.check(R.id.button_disabled)
            } else if (dbSettings?.healthEnabled == 1) {
                segmentText!!.check(R.id.button_enabled)
            }
            // The listener is attached after the initial check, so opening the screen with export
            // already enabled does not send the build-fitness broadcast.
            segmentText!!.setOnCheckedChangeListener(this)

            var currentProfile = app.current_Profile
            // current_Profile only decides whether this block runs; the profile actually used
            // comes from current_Index.
            if ( currentProfile >= 0 ) {
                currentProfile = app.current_Index
                val aProfile = profiles[currentProfile]
                // A stored GUID longer than two characters takes priority over the current
                // profile; the label is first set to a blank and is replaced only if some profile
                // has that GUID, so a GUID with no matching profile leaves it blank.
                if (("" + dbSettings!!.healthGUID).length > 2) {
                    gUID = dbSettings.healthGUID
                    profile!!.text = " "
                    for (p in profiles) {
                        if (p.GUID == gUID) {
                            profile!!.text = p.name
                        }
                    }
                } else {
                    profile!!.text = aProfile.name
                    gUID = aProfile.GUID
                }
            }
        }
    }

    override fun onClick(v: View)
    {
        val dbSettings = PeltaVikActivity.settings

        val db = DataBaseHelper.getInstance(this)

        when (v.id) {
            R.id.button1 -> {
                // The GUID is stored even when no segment is checked; the enabled branch writes it
                // again together with the flag.
                db!!.updateSettings("healthGUID",gUID)
                dbSettings!!.healthGUID = gUID
                if ( segmentText!!.checkedRadioButtonId == R.id.button_disabled )  {
                    // While gacct stays null, button3 returns at its guard and uploads nothing.
                    PeltaVikActivity.gacct = null
                    db.updateSettings("healthEnabled", "0")
                    dbSettings.healthEnabled = 0
                }
                else if ( segmentText!!.checkedRadioButtonId == R.id.button_enabled )  {
                    db.updateSettings("healthEnabled", "1")
                    db.updateSettings("healthGUID",gUID)
                    dbSettings.healthEnabled = 1
                    dbSettings.healthGUID = gUID
                }
                finish()
            }
            R.id.button2 -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Choose Profile")
                // Passing -1 opens the list with nothing preselected; the tapped index is looked
                // up in app.profiles, which works because profileNames shares that order.
                builder.setSingleChoiceItems(profileNames, -1, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, item: Int) {
                        val app = application as Globals
                        val profiles = app.profiles
                        val currentProfile = profiles!![item]
                        profile!!.text = currentProfile.name
                        gUID = currentProfile.GUID
                        dialog.dismiss()
                    }
                })
                val dialog = builder.create()
                dialog.show()
            }
            R.id.button3 ->
            {
                var  builder = AlertDialog.Builder(this)
                builder.setTitle("Google Fit")
                builder.setMessage("All History data for the selected profile have now been sent to Google Fit")
                builder.setPositiveButton("OK", DialogInterface.OnClickListener{ dialog: DialogInterface, i: Int -> dialog.dismiss() }  )
                // Each guard returns before the dialog is shown, so nothing visible happens when
                // export is off, when the on-screen profile differs from the saved one, or when
                // gacct or c is null; after the first guard dbSettings is known to be non-null.
                if ( dbSettings?.healthEnabled != 1 ) return
                if ( gUID != dbSettings.healthGUID ) return
                if ( PeltaVikActivity.gacct == null) return
                if ( PeltaVikActivity.c == null ) return
                var dialog = builder.create()
                dialog.show()
                // Both copies are reset together, so the stored row and PeltaVikActivity.settings
                // agree.
                db!!.updateSettings( "lastHealthUpdate", "0")
                dbSettings.lastHealthUpdate = "0"

                // Sends every history entry of the selected profile that Google Fit does not have yet;
                // the profile is taken now, so one picked during the upload does not change it
                val guid = gUID
                // The work runs off the main thread because Tasks.await blocks, and Tasks.await
                // throws if it is called on the main thread.
                Thread(Runnable {
                    this.runOnUiThread(Runnable { })
                    val app = getApplication() as Globals
                    val profileArray = app.profiles
                    for (profile in profileArray!!) {

                        // Only the profile whose GUID was captured in guid is read and uploaded.
                        if (guid != profile.GUID) continue

                        // The read covers only startDate to targetDate in milliseconds, with
                        // server queries enabled; history entries dated outside this window cannot
                        // match any point, so they are always passed to healthSave.
                        val readRequest = DataReadRequest.Builder()
                                .setTimeRange(profile.startDate.toLong(), profile.targetDate.toLong(), TimeUnit.MILLISECONDS)
                                .enableServerQueries()
                                .read(DataType.TYPE_WEIGHT)
                                .build()


                        val weightReadTask: Task<DataReadResponse>
                        weightReadTask = Fitness.getHistoryClient(PeltaVikActivity.c!!, PeltaVikActivity.gacct!!)
                                .readData(readRequest)

                        try {
                            // The wait is capped at one minute; a failed or timed-out read goes to
                            // the catch blocks below, and none of this profile's entries are sent.
                            val dataReadResult = Tasks.await<DataReadResponse>(weightReadTask, 1, TimeUnit.MINUTES)

                            val heightCM = profile.height
                            val weights = app.history

                            for (weightObject in weights!!) {

                                if (guid != weightObject.profileGUID ) continue

                                val weightKG = weightObject.currentWeight
                                var date = weightObject.currentDate
                                var weightFound = false
                                for (dataSet in dataReadResult.dataSets) {

                                    for (dp in dataSet.dataPoints) {
                                        val epochTime = dp.getStartTime(TimeUnit.MILLISECONDS)
                                        // The first field of the point's data type is read as the
                                        // weight in kilograms.
                                        val value = dp.getValue(dp.dataType.fields[0])
                                        val googleValue = value.asFloat().toDouble()
                                        // An entry counts as already in Google Fit when some point
                                        // matches it within 0.0001 kg and within 1000 ms. For
                                        // example, 72.5 kg at 10_000 ms matches a 72.5 kg point at
                                        // 10_400 ms but not one at 11_200 ms, so in the second
                                        // case the entry is saved again.
                                        if (Math.abs(weightKG - googleValue) < 0.0001) {
                                            if (Math.abs(date - epochTime) < 1000) {
                                                weightFound = true
                                            }
                                        }
                                    }
                                }
                                if (!weightFound) {
                                    // Each missing entry is saved on its own, together with the
                                    // profile's height.
                                    PeltaVikActivity.healthSave(weightKG, date, heightCM)
                                }

                            }
                        } catch (e: ExecutionException) {
                            e.printStackTrace()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        } catch (e: TimeoutException) {
                            e.printStackTrace()
                        }
                    }
                }).start()
            }
        }
    }

    // Logs under TAG each point of the set, with its start and end times formatted in the device
    // time zone and every field's value.
    private fun dumpDataSet(dataSet: DataSet) {
        Log.i(TAG, "Data returned for Data type: " + dataSet.dataType.name)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        dateFormat.setTimeZone(TimeZone.getDefault())

        for (dp in dataSet.dataPoints) {
            Log.i(TAG, "Data point:")
            Log.i(TAG, "\tType: " + dp.dataType.name)
            Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)))
            Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)))
            for (field in dp.dataType.fields) {
                Log.i(TAG, "\tField: " + field.name + " Value: " + dp.getValue(field))
            }
        }
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            // Disabling clears the account only when button1 stores the setting.
            R.id.button_disabled -> {}

            R.id.button_enabled -> {
                // The broadcast goes out as soon as the segment is tapped, before button1 saves
                // anything, so it is sent even if the screen is left without saving.
                val intent = Intent("build-fitness")
                LocalBroadcastManager.getInstance(this)!!.sendBroadcast(intent)
            }
        }
    }

    companion object {
        /**
         * Log tag used by dumpDataSet.
         */
        private val TAG = "fitness"
    }

}
