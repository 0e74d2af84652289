/*
 * Uploads locally changed profiles, weight history and body measures to a sync server and merges
 * the server's reply back into the database and the shared in-memory lists. changeTimer repeats
 * syncFromDatabase on a fixed period by posting to the main thread, and each call runs a new
 * SyncTask. The task reads the pending rows under the "lockdb" monitor and posts them as one JSON
 * form field. It then hands the parsed reply to a worker thread that takes the same monitor to
 * write profiles, history and measures. Finally it stores the new lastModified mark and broadcasts
 * "sync-update".
 */
package peltavik.bustan.net

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.GsonBuilder
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * g can be null. changeTimer then does nothing, but onPostExecute dereferences it with !!, so a
 * sync that gets a usable reply needs a non-null g.
 */
class Sync(val myContext: Context, val g: Globals?) {

    fun syncFromDatabase() {
        // An AsyncTask instance can be executed only once, so every call creates a fresh SyncTask.
        SyncTask().execute()
    }

    fun changeTimer(newTime: Long) {
        // Converts minutes to milliseconds, for example newTime 5 gives a period of 5 * 60000 =
        // 300000 ms.
        val factor = (1000 * 60).toLong()
        if (g != null) {
            // Both the old Timer and its task are cancelled before new ones are built, so repeated
            // calls leave only one schedule running.
            if (g.myTimer != null) {
                g.myTimer!!.cancel()
            }
            if (g.myTimerTask != null) {
                g.myTimerTask!!.cancel()
            }
            g.myTimer = null
            g.myTimerTask = null

            //settings time to sync
            g.myTimer = Timer()
            g.myTimerTask = object : TimerTask() {
                // Ticks arrive on the Timer's own thread, and this handler moves the work onto the
                // main looper, where AsyncTask.execute is expected to be called.
                private val mHandler = Handler(Looper.getMainLooper())

                override fun run() {
                    mHandler.post(Runnable {
                        // Reads the activity's static globals and settings at every tick rather
                        // than this instance's g, so stopping the timer or turning sync off takes
                        // effect without rescheduling.
                        if (!PeltaVikActivity.g!!.isStopTimer) {
                            if (PeltaVikActivity.settings.syncEnabled == 1)
                                syncFromDatabase()
                        }
                    })
                }
            }
            // A delay of 0 runs the first sync at once. Timer.schedule throws
            // IllegalArgumentException when the period is 0 or less, so newTime must be at least
            // 1.
            g.myTimer!!.schedule(g.myTimerTask, 0, (newTime * factor))
        }
    }

    /**
     * doInBackground builds and posts the upload and returns the raw reply text. onPostExecute
     * runs on the main thread and passes the parsing and database writes to a new thread.
     */
    private inner class SyncTask : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void): String {
            val db = DataBaseHelper.getInstance(myContext)
            val json = JsonObject()
            val json_profiles = CopyOnWriteArrayList<Profiles>()
            val json_history = CopyOnWriteArrayList<History>()
            val json_measures = CopyOnWriteArrayList<Measures>()
            val gb = GsonBuilder()
            val gson = gb.create()
            // Both this block and the reply-merging thread lock the same "lockdb" literal, so
            // gathering pending rows never overlaps with applying a reply. The database is closed
            // at the end of the block.
            synchronized("lockdb") {
                db!!.openDataBase()
                //sync profiles
                val cursor = db.myDataBase!!.query("profiles", null, "syncStatus=?", arrayOf("1"), null, null, null)
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val temp = Profiles()
                    // Escapes ' as ` and & as ^and^, which onPostExecute reverses. For example,
                    // "Al's & Bo" is sent as "Al`s ^and^ Bo".
                    temp.name = cursor.getString(1).replace("'", "`").replace("&", "^and^")
                    temp.startWeight = cursor.getDouble(3)
                    temp.targetWeight = cursor.getDouble(4)
                    temp.height = cursor.getDouble(5)
                    temp.gender = cursor.getInt(8)
                    temp.bodyFrame = cursor.getInt(9)
                    // Dates stay on the same scale the table holds. Received dates are divided by
                    // 1000.0 before being stored, so there is no conversion on the way out.
                    temp.birthDate = cursor.getLong(10).toDouble()
                    temp.startDate = cursor.getLong(11).toDouble()
                    temp.targetDate = cursor.getLong(12).toDouble()
                    temp.isDeleted = cursor.getInt(14)
                    temp.GUID = cursor.getString(15)
                    temp.themeColor = cursor.getInt(16)
                    temp.lifeStyle = cursor.getInt(17)
                    temp.share = cursor.getString(25)
                    temp.syncStatus = 1
                    json_profiles.add(temp)
                    cursor.moveToNext()
                }
                cursor.close()
                //sync history
                val cursor_history = db.myDataBase!!.query("history", null, "syncStatus=?", arrayOf("1"), null, null, null)
                cursor_history.moveToFirst()
                while (!cursor_history.isAfterLast) {
                    val temp = History()
                    temp.setID(cursor_history.getInt(0))
                    temp.setProfileID(cursor_history.getInt(1))
                    temp.currentWeight = cursor_history.getDouble(2)
                    temp.comment = cursor_history.getString(4).replace("'", "`").replace("&", "^and^")
                    temp.setStatus(cursor_history.getInt(5))
                    temp.currentDate = cursor_history.getLong(6).toDouble()
                    temp.setSyncStatus(cursor_history.getInt(7))
                    temp.setIsDeleted(cursor_history.getInt(8))
                    temp.setHGUID(cursor_history.getString(9))
                    temp.profileGUID = cursor_history.getString(10)
                    // The syncStatus read from column 7 is overwritten with 1, so every history
                    // entry goes out flagged as pending.
                    temp.setSyncStatus(1)
                    json_history.add(temp)
                    cursor_history.moveToNext()
                }
                cursor_history.close()
                //sync measures
                val cursor_measures = db.myDataBase!!.query("measures", null, "syncStatus=?", arrayOf("1"), null, null, null)
                cursor_measures.moveToFirst()
                while (!cursor_measures.isAfterLast) {
                    val temp = Measures()
                    temp.ID = cursor_measures.getInt(0)
                    temp.bodyfat = cursor_measures.getDouble(1)
                    temp.neck = cursor_measures.getDouble(2)
                    temp.shoulders = cursor_measures.getDouble(3)
                    temp.chest = cursor_measures.getDouble(4)
                    temp.waist = cursor_measures.getDouble(5)
                    temp.hips = cursor_measures.getDouble(6)
                    temp.armR = cursor_measures.getDouble(7)
                    temp.armL = cursor_measures.getDouble(8)
                    temp.forearmR = cursor_measures.getDouble(9)
                    temp.forearmL = cursor_measures.getDouble(10)
                    temp.thighR = cursor_measures.getDouble(11)
                    temp.thighL = cursor_measures.getDouble(12)
                    temp.calfR = cursor_measures.getDouble(13)
                    temp.calfL = cursor_measures.getDouble(14)
                    temp.comment = cursor_measures.getString(15).replace("'", "`").replace("&", "^and^")
                    temp.status = cursor_measures.getInt(16)
                    temp.currentDate = cursor_measures.getLong(17).toDouble()
                    // Column 18 is skipped and syncStatus is forced to 1, as it is for the other
                    // two tables.
                    temp.syncStatus= 1
                    temp.isDeleted = cursor_measures.getInt(19)
                    temp.GUID = cursor_measures.getString(20)
                    temp.profileGUID = cursor_measures.getString(21)

                    json_measures.add(temp)
                    cursor_measures.moveToNext()
                }
                cursor_measures.close()
//get settings
                val cursor_settings = db.myDataBase!!.query("settings", null, null, null, null, null, null)
                cursor_settings.moveToFirst()
                json.email = cursor_settings.getString(13)
                json.password = cursor_settings.getString(14)
                json.lastModified = java.lang.Double.valueOf(cursor_settings.getString(15)!!)

                var device = "0"
                val token = PeltaVikActivity.token
                // A non-empty token marks the request with device "3"; otherwise device stays "0".
                if (token == "") {
                    device = "0"
                } else {
                    device = "3"
                }
                json.token = token
                json.device = device
                cursor_settings.close()
                db.close()
            }
            // The lists are attached after the lock is released; by then they are no longer
            // touched by any cursor.
            json.profiles = json_profiles
            json.history = json_history
            json.measures = json_measures

            var result = ""
            val buffer = gson.toJson(json)
            var client: HttpURLConnection? = null

            try {
                // The whole payload is sent as a single URL-encoded form field named json.
                val dataString = "json=" + URLEncoder.encode(buffer, "UTF-8")
                val url = URL("https://tracker-sync.example/json/sync12.php")
                client = url.openConnection() as HttpURLConnection
                client.doOutput = true
                client.requestMethod = "POST"
                client.setRequestProperty("Accept-Charset", "UTF-8")
                client.connect()

                val wr = DataOutputStream(client.outputStream)
                // writeBytes keeps only the low byte of each char, which loses nothing here
                // because URLEncoder output is plain ASCII.
                wr.writeBytes(dataString)
                wr.flush()
                wr.close()

                // the logged copy of the payload carries no password
                json.password = "***"
                val logBuffer = gson.toJson(json)
                // logcat truncates long lines, so the payload is logged in 4000 character chunks
                val chunks = logBuffer.length / 4000
                val FPrefix = "JSON Parser"
                for (chunk in 0..chunks) {
                    if ((chunk + 1) * 4000 >= logBuffer.length)
                        Log.v(FPrefix, "chunk $chunk of $chunks:" + logBuffer.substring(chunk * 4000))
                    else
                        Log.v(FPrefix, "chunk $chunk of $chunks:" + logBuffer.substring(chunk * 4000, (chunk + 1) * 4000))
                }

                val inStream = BufferedInputStream(client.inputStream)
                val reader = BufferedReader(InputStreamReader(inStream))
                val stringBuilder = StringBuilder()
                var tempVariable: String?

                while (true) {
                    // readLine drops line breaks, so result is the reply's lines joined with no
                    // separator.
                    tempVariable = reader.readLine()
                    if (tempVariable == null) {
                        break
                    }
                    stringBuilder.append(tempVariable)
                }
                result = stringBuilder.toString()
                Log.d(FPrefix, "Response: $result")
            } catch (exception: IOException) {
                exception.printStackTrace()
                result = exception.toString()
            }

            client?.disconnect()
            return result
        }

        override fun onPostExecute(result: String) {
            val tempGlobal = g
            // These are references to g's own lists, so every add, set and remove below changes
            // the shared lists directly.
            val settings = tempGlobal!!.settings
            val history = tempGlobal.history
            val profiles = tempGlobal.profiles
            val measures = tempGlobal.measures
            val settings_global = PeltaVikActivity.settings
            // The reply is used only when it is not the account error text and contains
            // "lastModified" somewhere after its first character.
            val lastModifiedIndex = result.indexOf("lastModified")


            if (result != "Invalid user account" && lastModifiedIndex > 0) {
                // Parsing and database writes run on a separate thread so the main thread is not
                // blocked.
                object : Thread() {
                    override fun run() {
                        val gson = GsonBuilder().create()
                        val res = gson.fromJson(result, JsonObject::class.java)
                        val lastModified = res.lastModified
                        // A lastModified of 0 or less applies nothing and leaves the stored mark
                        // unchanged.
                        if (lastModified > 0.0) {
                            val json_profiles = res.profiles
                            val json_history = res.history
                            val json_measures = res.measures
                            val resync = res.resync
                            val dbh = DataBaseHelper.getInstance(myContext)
                            var index = -1
                            synchronized("lockdb") {
                                var local_profile: Profiles
                                dbh!!.openDataBase()
                                dbh.beginTransaction()
                                run {
                                    var i = 0
                                    val l = json_profiles!!.size
                                    while (i < l) {
                                        local_profile = json_profiles[i]
                                        // Appending "" turns a null name into the text "null"
                                        // before the escapes are reversed.
                                        local_profile.name = (local_profile.name + "").replace("`", "'").replace("^and^", "&")
                                        //Convert from epoch to java format
                                        local_profile.startDate = 1000 * local_profile.startDate
                                        local_profile.targetDate = 1000 * local_profile.targetDate
                                        local_profile.birthDate = 1000 * local_profile.birthDate

                                        local_profile.syncStatus = 0
                                        index = -1
                                        // A match by GUID takes the local ID and the withing/aria/
                                        // garmin fields from the list entry, so replacing the entry
                                        // keeps them.
                                        for (k in profiles!!.indices) {
                                            // The loop does not stop at a match, so if several
                                            // entries share the GUID, index ends up at the last
                                            // one.
                                            if (local_profile.GUID == profiles[k].GUID) {
                                                local_profile.ID = profiles[k].ID
                                                local_profile.withingProfile = profiles[k].withingProfile
                                                local_profile.withingKey = profiles[k].withingKey
                                                local_profile.withingName = profiles[k].withingName
                                                local_profile.withingSecret = profiles[k].withingSecret
                                                local_profile.ariaKey = profiles[k].ariaKey
                                                local_profile.ariaName = profiles[k].ariaName
                                                local_profile.ariaSecret = profiles[k].ariaSecret
                                                local_profile.garminName = profiles[k].garminName
                                                local_profile.garminKey = profiles[k].garminKey
                                                local_profile.lastGarminUpdate = profiles[k].lastGarminUpdate

                                                index = k
                                                profiles[index] = local_profile
                                            }
                                        }
                                        // an unknown profile that shares a local profile's name gets a unique suffix
                                        if (index == -1) {
                                            for (k in profiles.indices) {
                                                if (local_profile.name == profiles[k].name)
                                                    if (local_profile.isDeleted == 0) {
                                                        // The suffix is four characters of a random UUID.
                                                        // syncStatus is set to 1 so the renamed profile is
                                                        // uploaded on the next sync.
                                                        val id = UUID.randomUUID()
                                                        local_profile.syncStatus = 1
                                                        local_profile.name = local_profile.name + " " + id.toString().substring(1, 5)
                                                    }
                                            }
                                        }
                                        val values = ContentValues()
                                        values.put("GUID", local_profile.GUID)
                                        values.put("name", local_profile.name)
                                        // Dividing by 1000.0 undoes the earlier scaling, so 1.5e12
                                        // is stored as 1.5e9.
                                        values.put("birthdate", local_profile.birthDate / 1000.0)
                                        values.put("start_weight", local_profile.startWeight)
                                        values.put("target_weight", local_profile.targetWeight)
                                        values.put("height", local_profile.height)
                                        values.put("startdate", local_profile.startDate / 1000.0)
                                        values.put("targetdate", local_profile.targetDate / 1000.0)
                                        values.put("gender", local_profile.gender)
                                        values.put("body_frame", local_profile.bodyFrame)
                                        values.put("isDeleted", local_profile.isDeleted)
                                        values.put("syncStatus", local_profile.syncStatus)
                                        values.put("themeColor", local_profile.themeColor)
                                        values.put("lifeStyle", local_profile.lifeStyle)
                                        values.put("share", local_profile.share)
                                        // The GUID decides between insert and update, independent
                                        // of whether the in-memory list already held the profile.
                                        var cursor = dbh.myDataBase!!.query("profiles", null, "GUID=?", arrayOf(local_profile.GUID), null, null, null)
                                        var profile_id = 0
                                        // profile_id is set only on insert; when the row already
                                        // existed it stays 0.
                                        if (cursor.count < 1)
                                            profile_id = dbh.myDataBase!!.insert("profiles", null, values).toInt()
                                        else
                                            dbh.myDataBase!!.update("profiles", values, "GUID=?", arrayOf(local_profile.GUID))
                                        cursor.close()
                                        // A profile new to the list and not deleted is appended,
                                        // along with an in-memory first-day history entry that has
                                        // ID -1 and a fresh GUID. That entry is added to the
                                        // history list only, not saved here.
                                        if (index < 0 && local_profile.isDeleted == 0) {
                                            local_profile.ID = profile_id
                                            profiles.add(local_profile)
                                            val x = History()
                                            val id = UUID.randomUUID()
                                            x.setID(-1)
                                            x.currentWeight = local_profile.startWeight
                                            x.currentDate = local_profile.startDate
                                            x.comment = myContext.getString(R.string.first_day)
                                            x.setHGUID(id.toString())
                                            x.profileGUID = local_profile.GUID
                                            x.setIsDeleted(0)
                                            x.setSyncStatus(0)
                                            x.setStatus(0)
                                            history?.add(x)
                                        }
                                        // A deleted profile that was in the list is removed from
                                        // it. Its database row was still updated above with
                                        // isDeleted 1.
                                        if (index >= 0 && local_profile.isDeleted == 1) {
                                            profiles.removeAt(index)
                                        }

                                        i++

                                    }
                                }
                                // The profile transaction ends and the helper is closed before
                                // history and measures are handled.
                                dbh.endTransaction()
                                dbh.close()

                                // History and measures are saved through PeltaVikActivity
                                // after the profile transaction ends, while "lockdb" is still
                                // held.
                                var i = 0
                                val l = json_history!!.size
                                while (i < l) {
                                    // status, syncStatus and isDeleted are read with !!, so a
                                    // reply entry missing any of them throws on this thread.
                                    json_history[i].comment = (json_history[i].comment + "").replace("`", "'").replace("^and^", "&")
                                    json_history[i].setSyncStatus(0)
                                    // Scaled by 1000 like the profile dates before being passed to
                                    // saveWeight.
                                    json_history[i].currentDate = 1000 * json_history[i].currentDate
                                    PeltaVikActivity.saveWeight(
                                            json_history[i].currentWeight,
                                            json_history[i].currentDate,
                                            json_history[i].comment,
                                            json_history[i].gethGUID(),
                                            json_history[i].status!!,
                                            json_history[i].profileGUID,
                                            json_history[i].syncStatus!!,
                                            json_history[i].getIsDeleted()!!
                                    )
                                    i++
                                }
                                i = 0

                                while (i < json_measures!!.size) {
                                    // Measures get the same unescaping, sync reset and date
                                    // scaling as history, and are saved one at a time through the
                                    // activity.
                                    json_measures[i].comment = (json_measures[i].comment + "").replace("`", "'").replace("^and^", "&")
                                    json_measures[i].syncStatus = 0
                                    json_measures[i].currentDate = 1000 * json_measures[i].currentDate
                                    PeltaVikActivity.saveMeasures(json_measures[i])
                                    i++
                                }
                            }

                            // When no profile is current (-1), the first profile in the list
                            // becomes current. With an empty list the GUID becomes "0" and
                            // current_Profile stays -1.
                            if (g!!.current_Profile == -1) {
                                if (profiles!!.size > 0) {
                                    val currentprofile = profiles[0]
                                    settings_global.currentGUID = currentprofile.GUID
                                    g!!.current_guid = currentprofile.GUID
                                    settings_global.currentProfile = currentprofile.ID
                                    g!!.current_Profile = currentprofile.ID
                                    g!!.current_Index = 0
                                } else {
                                    settings_global.currentGUID = "0"
                                    g!!.current_guid = "0"

                                }
                            }

                            // The settings updates below run after "lockdb" has been released.
                            val db = DataBaseHelper.getInstance(myContext)

                            // The new mark is kept in both the settings object and the database,
                            // so the next request sends it as lastModified.
                            settings_global.lastModified = lastModified.toString() + ""
                            db!!.updateSettings("lastModified", lastModified.toString() + "")
                            db.updateSettings("current_profile", g!!.current_Profile.toString() + "")
                            db.updateSettings("currentGUID", g!!.current_guid)

                            // These write back the same list and settings objects that were read
                            // at the start of onPostExecute.
                            g!!.profiles = profiles
                            g!!.history = history
                            g!!.measures = measures
                            g!!.settings = settings
                            val profileChanged = Intent("sync-update")
                            // The broadcast stays inside the app process; receivers registered for
                            // "sync-update" can reload the changed lists.
                            LocalBroadcastManager.getInstance(myContext).sendBroadcast(profileChanged)
                            // When the reply sets resync to 1, the activity's resync is called
                            // with false.
                            if (resync == 1) {
                                PeltaVikActivity.resync(false)
                            }
                        }
                    }
                }.start()
            }
        }
    }
}
