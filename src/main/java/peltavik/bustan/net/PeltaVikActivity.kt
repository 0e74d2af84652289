/*
 * Main activity and app-wide helper hub. onCreate sets the companion's g and c and creates the
 * database. loadData then copies the settings row and all non-deleted profiles, history and
 * measures into settings and Globals. Only after that do the tab UI, lock screen, ads, billing,
 * Google Fit and watch lookups start. The save methods write a row through store and then mirror
 * it in the Globals lists, so database and memory stay in step. Every database access opens, uses
 * and closes the helper inside synchronized("lockdb"). Fitbit and Garmin imports run on background
 * threads, feed saveWeight through saveImported, and then broadcast "sync-update".
 */
package peltavik.bustan.net

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.material.tabs.TabLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.huawei.wearengine.HiWear
import com.huawei.wearengine.device.Device
import com.huawei.wearengine.p2p.Message

import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject
import org.scribe.model.OAuthRequest
import org.scribe.model.Token
import org.scribe.model.Verb
import org.scribe.oauth.OAuthService

/**
 * The launcher: loads the database into Globals and the companion, then shows the five tabs.
 */
open class PeltaVikActivity : AppCompatActivity() {
    /**
     * Kept so that onDestroy can unregister the same receiver onCreate registered.
     */
    private var fitnessReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // g and c must be set first: loadData reads g!!, and the companion helpers call c!!.
        g = application as Globals
        c = this
        // Screens narrower than 500dp count as small, as in SettingsView2
        size = if (resources.displayMetrics.widthPixels / resources.displayMetrics.density < 500) 0 else 1
        // Width in dp is pixels divided by density. For example, 1080 px at density 3 gives 360
        // dp, so size is 0 and the screen stays portrait. 1600 px at density 2 gives 800 dp, so
        // size is 1 and rotation follows the sensor.
        requestedOrientation =
            if (size > 0) ActivityInfo.SCREEN_ORIENTATION_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The database file must exist before loadData queries it.
        DataBaseHelper.getInstance(this)!!.createDataBase()
        // loadData fills settings, which the lock check and sync setup below read, so it must run
        // before them.
        loadData(this)
        setContentView(R.layout.activity_main)
        val tabs = findViewById<TabLayout>(R.id.main_tabs)
        // Tab order must match the positions showTab maps: 0 current, 1 history, 2 graph, 3
        // settings, 4 help.
        for (t in arrayOf(R.string.tab_current, R.string.tab_history, R.string.tab_graph, R.string.tab_settings, R.string.tab_help))
            tabs.addTab(tabs.newTab().setText(t))
        // Only a change of selection swaps fragments; reselecting the shown tab does nothing.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The listener was added after the tabs, so it never saw the first tab being selected
        // automatically; tab 0 is shown here instead.
        showTab(0)
        // The lock screen comes first; any "type" but 22 unlocks against the stored PIN
        if (settings.lock == 1) startActivity(Intent(this, LockScreen::class.java).putExtra("type", 1))
        AppRater.app_launched(this)

        val adView = AdView(this)
        // The banner is built in code and placed in ad_container; once it loads, AdLoadedListener
        // sends "sync-update".
        findViewById<FrameLayout>(R.id.ad_container).addView(adView)
        adView.adListener = AdLoadedListener()
        adView.loadAd(AdRequest.Builder().build())

        // The push token arrives asynchronously, and until then token stays the empty string.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener { token = it.token }
            .addOnFailureListener(InstanceIdFailureListener())
        // Both stores are set up: Play billing through initBillingClient, and Amazon's service
        // with an observer plus a product query for the sync SKU.
        initBillingClient(this)
        PurchasingService.registerListener(applicationContext, AmazonObserver())
        PurchasingService.getProductData(setOf(SYNC_SKU))

        // HealthView's switch asks for the Google Fit sign-in
        fitnessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                signInFitness()
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(fitnessReceiver!!, IntentFilter("build-fitness"))
        // With health sync on, the last signed-in Google account is reused without a new sign-in;
        // gacct stays null if there is none.
        if (settings.healthEnabled == 1) gacct = GoogleSignIn.getLastSignedInAccount(this)

        // Only the first bonded watch is used; with none, huawei_wearable is 0 and sendMsgToWatch
        // sends nothing.
        HiWear.getDeviceClient(this).getBondedDevices().addOnSuccessListener { devices ->
            watch = devices.firstOrNull()
            huawei_wearable = if (watch != null) 1 else 0
        }

        // myTimerTask is given a task before the sync timer is set, so it already holds one when
        // changeTimer runs.
        g!!.myTimerTask = IdleTimerTask()
        // syncFreq must be non-null when sync is enabled, or this throws.
        if (settings.syncEnabled == 1) Sync(this, g).changeTimer(settings.syncFreq!!.toLong())
    }

    override fun onDestroy() {
        // fitnessReceiver!! relies on onCreate having reached the point where the receiver is
        // registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fitnessReceiver!!)
        super.onDestroy()
    }

    private fun showTab(position: Int) {
        // A fresh fragment is made on every switch, so a tab's screen state is not kept after
        // leaving it; any position above 3 shows help.
        val f: Fragment = when (position) {
            0 -> ScrollView()
            1 -> HistoryView()
            2 -> GraphView()
            3 -> SettingsView2()
            else -> HelpView()
        }
        supportFragmentManager.beginTransaction().replace(R.id.main_container, f).commit()
    }

    /** Signs in to Google Fit and keeps the account in gacct. */
    private fun signInFitness() {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        // Only a silent sign-in is tried; if it fails, gacct keeps its previous value.
        GoogleSignIn.getClient(this, options).silentSignIn().addOnSuccessListener { gacct = it }
    }

    /**
     * This state is process-wide and shared by every screen; c holds the most recently created
     * PeltaVikActivity, which most helpers use as their context.
     */
    companion object {
        const val SYNC_SKU = "sync"
        private const val BADGE_ID = 1
        private const val CHANNEL_ID = "badge"

        /**
         * lateinit: reading settings before loadData has run throws.
         */
        lateinit var settings: Settings
        var g: Globals? = null
        var c: Context? = null
        var size = 0
        var token: String = ""
        lateinit var billingClient: BillingClient
        /**
         * Count of purchased sync products found by checkPurchase, plus one when entitled is true;
         * 0 means none.
         */
        var purchased = 0
        var entitled = false
        var gacct: GoogleSignInAccount? = null
        var ariaService: OAuthService? = null
        var huawei_wearable = 0
        private var watch: Device? = null
        // Read by FCMService when a push message arrives
        var updates = 0

        /** Reads the settings row and the rows not deleted into settings and Globals. */
        fun loadData(context: Context) {
            val gl = g!!
            val db = DataBaseHelper.getInstance(context)!!
            val profiles = ArrayList<Profiles>()
            val history = ArrayList<History>()
            val measures = ArrayList<Measures>()
            // Every block here locks on the same string literal, and JVM string literals are
            // interned, so all these blocks share one lock and exclude each other while the
            // database is open.
            synchronized("lockdb") {
                db.openDataBase()
                val d = db.myDataBase!!
                // Only the settings row with _id 0 is read.
                var cur = d.query("settings", null, "_id=?", arrayOf("0"), null, null, null)
                cur.moveToFirst()
                settings = readSettings(cur)
                cur.close()
                // Columns are read by position, so this code depends on the column order of the
                // profiles table; deleted rows are left out.
                cur = d.query("profiles", null, "isDeleted=?", arrayOf("0"), null, null, null)
                while (cur.moveToNext()) {
                    val p = Profiles()
                    p.ID = cur.getInt(0)
                    p.name = cur.getString(1)
                    p.withingProfile = cur.getDouble(2)
                    p.startWeight = cur.getDouble(3)
                    p.targetWeight = cur.getDouble(4)
                    p.height = cur.getDouble(5)
                    p.withingName = cur.getString(6)
                    p.withingKey = cur.getString(7)
                    p.gender = cur.getInt(8)
                    p.bodyFrame = cur.getInt(9)
                    // seconds in the database, milliseconds in memory
                    p.birthDate = cur.getDouble(10) * 1000
                    p.startDate = cur.getDouble(11) * 1000
                    p.targetDate = cur.getDouble(12) * 1000
                    p.syncStatus = cur.getInt(13)
                    p.isDeleted = cur.getInt(14)
                    p.GUID = cur.getString(15)
                    p.themeColor = cur.getInt(16)
                    p.lifeStyle = cur.getInt(17)
                    p.withingSecret = cur.getString(18)
                    p.ariaName = cur.getString(20)
                    p.ariaKey = cur.getString(21)
                    p.ariaSecret = cur.getString(22)
                    p.garminName = cur.getString(24)
                    p.share = cur.getString(25)
                    p.garminKey = cur.getString(26)
                    p.lastGarminUpdate = cur.getString(28)
                    profiles.add(p)
                }
                cur.close()
                cur = d.query("history", null, "isDeleted=?", arrayOf("0"), null, null, null)
                while (cur.moveToNext()) {
                    val h = History()
                    h.setID(cur.getInt(0))
                    h.setProfileID(cur.getInt(1))
                    h.currentWeight = cur.getDouble(2)
                    h.comment = cur.getString(4)
                    h.setStatus(cur.getInt(5))
                    // History dates go from seconds to milliseconds too, so 1,700,000,000 becomes
                    // 1,700,000,000,000.
                    h.currentDate = cur.getDouble(6) * 1000
                    h.setSyncStatus(cur.getInt(7))
                    h.setIsDeleted(cur.getInt(8))
                    h.setHGUID(cur.getString(9))
                    h.profileGUID = cur.getString(10)
                    history.add(h)
                }
                cur.close()
                cur = d.query("measures", null, "isDeleted=?", arrayOf("0"), null, null, null)
                // Measures rows go through readMeasures, which also reads by position.
                while (cur.moveToNext()) measures.add(readMeasures(cur))
                cur.close()
                // The lists are built locally and given to Globals only after the lock is
                // released, so Globals never holds a half-filled list.
                db.close()
            }
            // Each profile's first day lives in memory only (ID -1), as NewProfileView and Sync add it
            for (p in profiles) history.add(firstDay(context, p))
            // Sorting by name happens after the first days are added, so current_Index below
            // indexes this sorted list.
            profiles.sortWith(ProfilesSortByName())
            gl.profiles = profiles
            gl.history = history
            gl.measures = measures
            // Globals.settings wraps the same Settings object as the companion field, so a change
            // made through either is seen by both.
            gl.settings = arrayListOf(settings)
            // The current profile by its GUID, else the first by name
            var index = profiles.indexOfFirst { it.GUID == settings.currentGUID }
            // Example: with three profiles and no GUID match, index 0 is picked, which is the
            // first by name. With no profiles, index stays -1 and the stored currentGUID is kept.
            if (index < 0 && profiles.size > 0) index = 0
            if (index < 0) {
                gl.current_Profile = -1
                gl.current_Index = 0
                gl.current_guid = settings.currentGUID
            } else {
                gl.current_Profile = profiles[index].ID
                gl.current_Index = index
                gl.current_guid = profiles[index].GUID
            }
        }

        /**
         * Reads by column name, unlike the positional reads for profiles and measures, so column
         * order does not matter here; a missing column makes getColumnIndexOrThrow throw.
         */
        private fun readSettings(cur: Cursor): Settings {
            val s = Settings()
            fun i(name: String) = cur.getInt(cur.getColumnIndexOrThrow(name))
            fun t(name: String) = cur.getString(cur.getColumnIndexOrThrow(name))
            s.iD = i("_id")
            s.weightUnit = i("weight_unit")
            s.heightUnit = i("height_unit")
            s.energyUnit = i("energy_unit")
            s.syncEnabled = i("syncEnabled")
            s.syncFreq = i("syncFreq")
            s.version = i("version")
            s.currentProfile = i("current_profile")
            s.currentGUID = t("currentGUID")
            s.lock = i("lock")
            s.pIN = t("PIN").toInt() // text with leading zeros, which getInt would read as octal
            s.badge = i("badge")
            s.measures = i("measures")
            s.email = t("email")
            s.password = t("password")
            s.lastModified = t("lastModified")
            s.profiles = i("profiles")
            s.indicators = i("indicators")
            s.graphView = i("graphView")
            s.trend = i("trend")
            s.low = i("low")
            s.dateFormat = i("dateFormat")
            s.language = i("language")
            s.healthEnabled = i("healthEnabled")
            s.healthGUID = t("healthGUID")
            s.lastHealthUpdate = t("lastHealthUpdate")
            s.ariaEnabled = i("ariaEnabled")
            s.lastAriaUpdate = t("lastAriaUpdate")
            s.garminEnabled = i("garminEnabled")
            s.withingEnabled = i("withingEnabled")
            s.lastWithingsUpdate = t("lastWithingsUpdate")
            s.witEnabled = i("witEnabled")
            s.achievemintEnabled = i("achievemintEnabled")
            s.achievemintEmail = t("achievemintEmail")
            s.bmi = i("bmi")
            s.bodyfat = i("bodyfat")
            s.neck = i("neck")
            s.shoulders = i("shoulders")
            s.chest = i("chest")
            s.waist = i("waist")
            s.hips = i("hips")
            s.armR = i("armR")
            s.armL = i("armL")
            s.forearmR = i("forearmR")
            s.forearmL = i("forearmL")
            s.thighR = i("thighR")
            s.thighL = i("thighL")
            s.calfR = i("calfR")
            s.calfL = i("calfL")
            return s
        }

        /**
         * Positions 0 to 21 must match the measures table's columns; the date is turned from
         * seconds into milliseconds.
         */
        private fun readMeasures(cur: Cursor): Measures {
            val m = Measures()
            m.ID = cur.getInt(0)
            m.bodyfat = cur.getDouble(1)
            m.neck = cur.getDouble(2)
            m.shoulders = cur.getDouble(3)
            m.chest = cur.getDouble(4)
            m.waist = cur.getDouble(5)
            m.hips = cur.getDouble(6)
            m.armR = cur.getDouble(7)
            m.armL = cur.getDouble(8)
            m.forearmR = cur.getDouble(9)
            m.forearmL = cur.getDouble(10)
            m.thighR = cur.getDouble(11)
            m.thighL = cur.getDouble(12)
            m.calfR = cur.getDouble(13)
            m.calfL = cur.getDouble(14)
            m.comment = cur.getString(15)
            m.status = cur.getInt(16)
            m.currentDate = cur.getDouble(17) * 1000
            m.syncStatus = cur.getInt(18)
            m.isDeleted = cur.getInt(19)
            m.GUID = cur.getString(20)
            m.profileGUID = cur.getString(21)
            return m
        }

        /**
         * Built from the profile's start weight and start date, with a fresh random GUID on every
         * load, so the same profile's first day gets a different GUID after each loadData.
         */
        private fun firstDay(context: Context, p: Profiles): History {
            val h = History()
            // ID -1 marks this entry as not stored in the database.
            h.setID(-1)
            h.currentWeight = p.startWeight
            h.currentDate = p.startDate
            h.comment = context.getString(R.string.first_day)
            h.setHGUID(UUID.randomUUID().toString())
            h.profileGUID = p.GUID
            h.setIsDeleted(0)
            h.setSyncStatus(0)
            h.setStatus(0)
            return h
        }

        /**
         * Inserts the row with this GUID, or updates it when the table holds it; returns its _id.
         */
        private fun store(table: String, values: ContentValues, guid: String): Int {
            val db = DataBaseHelper.getInstance(c!!)!!
            var id = 0
            synchronized("lockdb") {
                db.openDataBase()
                val d = db.myDataBase!!
                // The GUID decides between update and insert: a found row keeps its _id and takes
                // all the new values, otherwise a new row is inserted.
                val cur = d.query(table, arrayOf("_id"), "GUID=?", arrayOf(guid), null, null, null)
                if (cur.moveToFirst()) {
                    id = cur.getInt(0)
                    d.update(table, values, "GUID=?", arrayOf(guid))
                } else id = d.insert(table, null, values).toInt()
                cur.close()
                db.close()
            }
            return id
        }

        /**
         * A null hGUID adds a new entry; a known GUID updates it, and with isDeleted 1 drops it from
         * memory (the row stays, marked deleted, for the sync). date is in milliseconds.
         */
        fun saveWeight(weight: Double, date: Double, comment: String?, hGUID: String?, status: Int,
                       profileGUID: String?, syncStatus: Int, isDeleted: Int) {
            val gl = g!!
            // Example: a null hGUID gets a new random GUID, so store inserts; passing an existing
            // entry's GUID makes store update that row instead.
            val guid = hGUID ?: UUID.randomUUID().toString()
            // profileID falls back to 0 when no loaded profile has profileGUID.
            val profileID = gl.profiles!!.firstOrNull { it.GUID == profileGUID }?.ID ?: 0
            val values = ContentValues()
            values.put("profileID", profileID)
            values.put("weight", weight)
            values.put("comment", comment ?: "")
            values.put("status", status)
            // The database keeps seconds, so a date of 1,700,000,000,000 ms is stored as
            // 1,700,000,000.
            values.put("date", date / 1000.0)
            values.put("syncStatus", syncStatus)
            values.put("isDeleted", isDeleted)
            values.put("GUID", guid)
            values.put("profileGUID", profileGUID)
            // Memory is changed only after store returns, so the id set below is the row's real
            // _id.
            val id = store("history", values, guid)
            val list = gl.history!!
            // Memory entries are matched by GUID, not by _id; first-day entries carry ID -1 but
            // have GUIDs of their own.
            val i = list.indexOfFirst { it.GUID == guid }
            if (isDeleted == 1) {
                if (i >= 0) list.removeAt(i)
                return
            }
            // An existing entry is changed in place, so anything else holding that History object
            // sees the update; a new entry is appended without re-sorting.
            val h = if (i >= 0) list[i] else History()
            h.setID(id)
            h.setProfileID(profileID)
            h.currentWeight = weight
            h.currentDate = date
            h.comment = comment ?: ""
            h.setStatus(status)
            h.setSyncStatus(syncStatus)
            h.setIsDeleted(0)
            h.setHGUID(guid)
            h.profileGUID = profileGUID
            if (i < 0) list.add(h)
        }

        /** Like saveWeight: a null GUID adds the measures, a known one updates or drops them. */
        fun saveMeasures(m: Measures) {
            val gl = g!!
            // The GUID is set on m itself, so the caller's object carries it afterwards.
            if (m.GUID == null) m.GUID = UUID.randomUUID().toString()
            val values = ContentValues()
            values.put("bodyfat", m.bodyfat)
            values.put("neck", m.neck)
            values.put("shoulders", m.shoulders)
            values.put("chest", m.chest)
            values.put("waist", m.waist)
            values.put("hips", m.hips)
            values.put("armR", m.armR)
            values.put("armL", m.armL)
            values.put("forearmR", m.forearmR)
            values.put("forearmL", m.forearmL)
            values.put("thighR", m.thighR)
            values.put("thighL", m.thighL)
            values.put("calfR", m.calfR)
            values.put("calfL", m.calfL)
            values.put("comment", m.comment ?: "")
            // A null status, syncStatus or isDeleted is stored as 0.
            values.put("status", m.status ?: 0)
            values.put("date", m.currentDate / 1000.0)
            values.put("syncStatus", m.syncStatus ?: 0)
            values.put("isDeleted", m.isDeleted ?: 0)
            values.put("GUID", m.GUID)
            values.put("profileGUID", m.profileGUID)
            // m.ID takes the stored _id, whether the row was inserted or updated.
            m.ID = store("measures", values, m.GUID!!)
            val list = gl.measures!!
            // When the row is kept, an existing entry with the same GUID is given m through copy.
            // Otherwise m itself becomes the list entry, so later edits to m change memory
            // directly.
            val i = list.indexOfFirst { it.GUID == m.GUID }
            if (m.isDeleted == 1) {
                if (i >= 0) list.removeAt(i)
            } else if (i >= 0) list[i].copy(m) else list.add(m)
        }

        /** Lowercase hex MD5 of the text, as the sync server keeps passwords. */
        fun md5(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * The whole string must match Android's email pattern, so an empty string fails.
         */
        fun validateEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        /** AsyncTask must start on the main thread, so the sync is posted there. */
        fun syncNow() {
            // Returns quietly when sync is off or no activity context has been set.
            if (settings.syncEnabled != 1) return
            val context = c ?: return
            // The sync runs on a later turn of the main loop even when this is called on the main
            // thread, so syncNow returns before the sync starts.
            Handler(Looper.getMainLooper()).post { Sync(context, g).syncFromDatabase() }
        }

        /** Marks every local row for upload; full also asks the server for everything. */
        fun resync(full: Boolean) {
            val db = DataBaseHelper.getInstance(c!!)!!
            synchronized("lockdb") {
                db.openDataBase()
                val values = ContentValues()
                values.put("syncStatus", 1)
                // There is no where clause, so every row of the three tables, deleted ones
                // included, is marked syncStatus 1.
                for (table in arrayOf("profiles", "history", "measures")) db.myDataBase!!.update(table, values, null, null)
                db.close()
            }
            if (full) {
                // Both the in-memory settings and the database get "0", so the reset still holds
                // after a restart.
                settings.lastModified = "0"
                db.updateSettings("lastModified", "0")
            }
            // The upload starts only if sync is enabled; otherwise the rows simply stay marked.
            syncNow()
        }

        private fun initBillingClient(activity: Activity) {
            // Every purchase update, whatever its result, triggers a fresh checkPurchase count.
            billingClient = BillingClient.newBuilder(activity)
                .setListener(PurchasesUpdatedListener { _, _ -> checkPurchase() })
                .enablePendingPurchases()
                .build()
            // The connection opens asynchronously, with its callbacks going to
            // PeltaVikActivityCompanionInitBillingClient1.
            billingClient.startConnection(PeltaVikActivityCompanionInitBillingClient1())
        }

        /**
         * Counts the purchased sync products (plus Amazon's entitlement) into purchased. Off the
         * main thread it waits for the answer, so callers can read purchased right after.
         */
        fun checkPurchase() {
            // The latch lets a caller on a background thread block until the query answers.
            val done = CountDownLatch(1)
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, PurchasesResponseListener { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Example: one purchased sync product with entitled true gives 1 + 1 = 2. A
                    // pending purchase is not counted. On a non-OK response, purchased keeps its
                    // old value.
                    purchased = purchases.count {
                        it.skus.contains(SYNC_SKU) && it.purchaseState == Purchase.PurchaseState.PURCHASED
                    } + if (entitled) 1 else 0
                }
                done.countDown()
            })
            // On the main thread this never waits, so purchased changes later. On a background
            // thread the wait ends after 10 seconds even without an answer, leaving the old value.
            if (Looper.myLooper() != Looper.getMainLooper()) done.await(10, TimeUnit.SECONDS)
        }

        fun makePurchase(activity: Activity?) {
            if (activity == null) return
            // Installed from Amazon's Appstore: the purchase goes through Amazon
            if (activity.packageManager.getInstallerPackageName(activity.packageName) == "com.amazon.venezia") {
                PurchasingService.purchase(SYNC_SKU)
                return
            }
            // Starts the Play flow for the in-app sync product; the outcome arrives through the
            // PurchasesUpdatedListener set in initBillingClient.
            val params = BillingFlowParams.newBuilder().setSku(SYNC_SKU).setType(BillingClient.SkuType.INAPP).build()
            billingClient.launchBillingFlow(activity, params)
        }

        /**
         * Shows the figure the badge setting picks (1 remaining, 2 lost, 3 current weight) as the
         * number of a notification, in kilos or else pounds; badge 0 removes it.
         */
        fun updateBadge(activity: Activity?, globals: Globals) {
            // Uses the given activity, else the stored c; with neither, nothing happens.
            val context = activity ?: c ?: return
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The profile is found by current_guid, not by current_Profile.
            val p = globals.profiles?.firstOrNull { it.GUID == globals.current_guid }
            val badge = settings.badge ?: 0
            // Badge 0 or no current profile removes any badge notification already shown.
            if (badge == 0 || p == null) {
                nm.cancel(BADGE_ID)
                return
            }
            // The latest entry by date is used, which can be the in-memory first day; with no
            // entries at all, the start weight is used.
            val last = globals.history!!.filter { it.profileGUID == p.GUID }.maxByOrNull { it.currentDate }
            val cw = last?.currentWeight ?: p.startWeight
            val kg = when (badge) {
                1 -> cw - p.targetWeight
                2 -> p.startWeight - cw
                else -> cw
            }
            // abs drops the sign, so a gain shows the same as a loss. Example: weighing 80 kg with
            // a target of 70 and badge 1 gives 10; with weightUnit not 1 that becomes 10 × 2.20462
            // = 22.05, rounded to 22.
            val figure = Math.round(Math.abs(kg) * (if (settings.weightUnit == 1) 1.0 else 2.20462)).toInt()
            val title = context.getString(R.string.weight_widget)
            // Creating a channel that already exists changes nothing, so repeating this on every
            // update has effect only the first time.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW))
            val n = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.level0)
                .setContentTitle(title)
                .setContentText(figure.toString())
                .setNumber(figure)
                .build()
            // The fixed BADGE_ID makes each call replace the previous notification.
            nm.notify(BADGE_ID, n)
        }

        /** Inserts the weight (and the profile's height, kept in metres) into Google Fit for gacct. */
        fun healthSave(weightKg: Double, date: Double, height: Double) {
            // Nothing is written without a context and a signed-in Fit account.
            val context = c ?: return
            val account = gacct ?: return
            val client = Fitness.getHistoryClient(context, account)
            client.insertData(dataSet(context, DataType.TYPE_WEIGHT, Field.FIELD_WEIGHT, weightKg, date))
            // Weight is always sent; height is skipped when it is 0 or less.
            if (height > 0) client.insertData(dataSet(context, DataType.TYPE_HEIGHT, Field.FIELD_HEIGHT, height, date))
        }

        private fun dataSet(context: Context, type: DataType, field: Field, value: Double, date: Double): DataSet {
            // Each data set gets its own raw data source for this app and data type.
            val source = DataSource.Builder().setAppPackageName(context).setDataType(type)
                .setType(DataSource.TYPE_RAW).build()
            // The value is narrowed to Float, and the timestamp is the entry date in milliseconds.
            val point = DataPoint.builder(source).setField(field, value.toFloat())
                .setTimestamp(date.toLong(), TimeUnit.MILLISECONDS).build()
            return DataSet.builder(source).add(point).build()
        }

        fun sendMsgToWatch(json: String) {
            val context = c ?: return
            val device = watch ?: return
            // The JSON text is sent as its UTF-8 bytes, Kotlin's default charset for toByteArray.
            val message = Message.Builder().setPayload(json.toByteArray()).build()
            HiWear.getP2pClient(context).send(device, message, WatchSendCallback())
        }

        /**
         * For each profile linked to Fitbit, saves the logged weights it lacks: all of them, or
         * those from the day of the last update on.
         */
        fun getAriaWeights(all: Boolean) {
            val gl = g ?: return
            // The work runs on its own thread because Android does not allow network calls on the
            // main thread.
            object : Thread() {
                override fun run() {
                    val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    // Both formats use UTC, so the requested range and the entry times are read as
                    // UTC.
                    day.timeZone = TimeZone.getTimeZone("UTC")
                    time.timeZone = day.timeZone
                    // Loops over a copy, so the profile list can change elsewhere while requests
                    // run.
                    for (p in ArrayList(gl.profiles!!)) {
                        if (p.ariaKey.isNullOrEmpty()) continue
                        try {
                            val since = if (all) 0L else profileValue(p.GUID, "lastAriaUpdate").toDouble().toLong()
                            val now = System.currentTimeMillis()
                            // The range runs from the since day through today, both as UTC
                            // yyyy-MM-dd; since is multiplied by 1000 because format takes
                            // milliseconds.
                            val request = OAuthRequest(Verb.GET, "https://api.fitbit.com/1/user/-/body/log/weight/date/" +
                                    day.format(since * 1000) + "/" + day.format(now) + ".json")
                            ariaService?.signRequest(Token(p.ariaKey, p.ariaSecret), request)
                            request.addHeader("Authorization", "Bearer " + p.ariaKey)
                            // This throws if the reply has no "weight" array; the catch then skips
                            // this profile without moving its update mark.
                            val weights = JSONObject(request.send().body).getJSONArray("weight")
                            for (i in 0 until weights.length()) {
                                val w = weights.getJSONObject(i)
                                // Entries without a time are taken as midnight; getTime gives
                                // milliseconds.
                                val date = time.parse(w.getString("date") + " " + w.optString("time", "00:00:00"))!!.time.toDouble()
                                // Weights are passed on as kilograms, and saveImported skips those
                                // already present.
                                saveImported(gl, p, w.getDouble("weight"), date, "Aria entry")
                            }
                            // The mark is the request start time in seconds. The next range begins
                            // on that day, so that day's entries come back again and saveImported
                            // drops them as duplicates.
                            setProfileValue(p.GUID, "lastAriaUpdate", (now / 1000).toString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // A single "sync-update" broadcast after all profiles lets listening screens
                    // reload; c!! throws if no activity context is set.
                    LocalBroadcastManager.getInstance(c!!).sendBroadcast(Intent("sync-update"))
                }
            }.start()
        }

        /** For each profile linked to Garmin, saves the weights logged since its last update. */
        fun getGarminWeights() {
            val gl = g ?: return
            object : Thread() {
                override fun run() {
                    for (p in ArrayList(gl.profiles!!)) {
                        if (p.garminKey.isNullOrEmpty()) continue
                        try {
                            // Garmin's mark is read from the in-memory profile, not from the
                            // database as Fitbit's is; null counts as 0.
                            val since = (p.lastGarminUpdate ?: "0").toDouble().toLong()
                            // Taken before the request, in seconds, as text.
                            val now = (System.currentTimeMillis() / 1000).toString()
                            // garminKey is URL-encoded so special characters survive the query
                            // string, and the reply must be a JSON array.
                            val weights = JSONArray(URL("https://app.example/garmin/weights.php?token=" +
                                    URLEncoder.encode(p.garminKey, "UTF-8") + "&since=" + since).readText())
                            for (i in 0 until weights.length()) {
                                val w = weights.getJSONObject(i)
                                // Dates arrive in seconds and are turned into milliseconds.
                                saveImported(gl, p, w.getDouble("weight"), w.getLong("date") * 1000.0, "Garmin entry")
                            }
                            // The mark is set in memory and in the database, and only after every
                            // entry has been saved.
                            p.lastGarminUpdate = now
                            setProfileValue(p.GUID, "lastGarminUpdate", now)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    LocalBroadcastManager.getInstance(c!!).sendBroadcast(Intent("sync-update"))
                }
            }.start()
        }

        /** Saves an imported weight unless the profile already has an entry at that time. */
        private fun saveImported(gl: Globals, p: Profiles, kg: Double, date: Double, comment: String) {
            // An entry for the same profile within 1000 ms counts as the same one. An entry at
            // 5,000,000 ms blocks an import at 5,000,400 but not one at 5,001,000. The check runs
            // on a copy of the history list.
            if (ArrayList(gl.history!!).any { it.profileGUID == p.GUID && Math.abs(it.currentDate - date) < 1000 }) return
            // Imported entries get a new GUID, status 1 and syncStatus 1, and are not marked
            // deleted.
            saveWeight(kg, date, comment, null, 1, p.GUID, 1, 0)
        }

        /**
         * Returns "0" when no profile has the GUID or the column is NULL.
         */
        private fun profileValue(guid: String?, column: String): String {
            val db = DataBaseHelper.getInstance(c!!)!!
            var value = "0"
            synchronized("lockdb") {
                db.openDataBase()
                val cur = db.myDataBase!!.query("profiles", arrayOf(column), "GUID=?", arrayOf(guid), null, null, null)
                if (cur.moveToFirst()) value = cur.getString(0) ?: "0"
                cur.close()
                db.close()
            }
            return value
        }

        /**
         * No row changes when the GUID is unknown.
         */
        private fun setProfileValue(guid: String?, column: String, value: String) {
            val db = DataBaseHelper.getInstance(c!!)!!
            synchronized("lockdb") {
                db.openDataBase()
                val values = ContentValues()
                values.put(column, value)
                db.myDataBase!!.update("profiles", values, "GUID=?", arrayOf(guid))
                db.close()
            }
        }
    }
}
