/*
 * Tests account, purchase and sync behaviour against StandInServer, using the URLs the app uses.
 * The tests share one flow: device writes signed-in settings and profiles before launch, register
 * creates the account, and upload posts rows as another device would. sync wraps whatever starts a
 * sync and returns only after the new lastModified is stored, no Sync thread remains and the
 * looper has delivered the update. Two devices are modelled by moving the weightDB1 files aside
 * and clearing DataBaseHelper's singleton, so the next launch opens a fresh database.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.BillingClient
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTest() {
    private val email = "anna@example.com"
    private val pass = "secret1"

    /** Runs [start] and waits until the sync it causes is applied: a new lastModified, Sync's worker done. */
    private fun sync(start: () -> Unit) {
        // Completion is detected by lastModified growing, so it is read before the sync is
        // started.
        val before = setting("lastModified").toDouble()
        start()
        waitFor("sync") {
            setting("lastModified").toDouble() > before &&
                Thread.getAllStackTraces().keys.none { it.javaClass.name.startsWith(Sync::class.java.name) }
        }
        idle() // the worker's "sync-update" broadcast reaches the screens
    }

    /**
     * Posts the e-mail and the md5 of the password as a form, creating the account that device()
     * then signs in to.
     */
    private fun register() = (URL("https://scale-sync.example/register.php").openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.use { it.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + PeltaVikActivity.md5(pass)).toByteArray()) }
        inputStream.reader().readText()
    }

    /** The database of a device (before the app starts) signed in to the account, with these profiles; their GUIDs. */
    private fun device(vararg names: String): List<String> {
        settings("email" to email, "password" to PeltaVikActivity.md5(pass), "syncEnabled" to 1)
        return names.map {
            // sync = 1 leaves the rows waiting for upload, the same syncStatus the last check of
            // twoDevicesExchangeProfilesAndWeights expects to find nowhere once syncs are done.
            addProfile(it, 80.0, 70.0, 170.0, birth = 0, start = 1_700_000_000, target = 1_710_000_000, current = false, sync = 1)
        }
    }

    /** Another device of the account uploads these rows, written by the app's Gson. */
    private fun upload(profiles: List<Profiles> = listOf(), history: List<History> = listOf()) {
        val json = JsonObject().apply {
            // The request carries the same credentials the app sends, with an empty token and
            // device "0".
            this.email = this@SyncTest.email; password = PeltaVikActivity.md5(pass); token = ""; device = "0"
            this.profiles = CopyOnWriteArrayList(profiles); this.history = CopyOnWriteArrayList(history)
            measures = CopyOnWriteArrayList()
        }
        val conn = URL("https://tracker-sync.example/json/sync12.php").openConnection() as HttpURLConnection
        conn.doOutput = true
        // The body is a single form field json holding the URL-encoded Gson text. A reply that
        // contains lastModified shows the server accepted it.
        conn.outputStream.use { it.write(("json=" + URLEncoder.encode(GsonBuilder().create().toJson(json), "UTF-8")).toByteArray()) }
        assertTrue(conn.inputStream.reader().readText().contains("lastModified"))
    }

    private fun entry(guid: String, profile: String, kg: Double, deleted: Int = 0) = History().apply {
        // currentDate is in seconds, while saveWeight is passed milliseconds such as 1.7001e12.
        setHGUID(guid); profileGUID = profile; currentWeight = kg; currentDate = 1.7001e9; comment = "B"
        setStatus(1); setSyncStatus(1); setIsDeleted(deleted)
    }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * Asserts that the next activity started is c, then builds and sets it up from that same
     * intent.
     */
    private fun <T : Activity> Activity.opened(c: Class<T>): T {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(c.name, intent.component!!.className)
        return Robolectric.buildActivity(c, intent).setup().get()
    }

    /** Advanced settings' Synchronization row. */
    private inner class SyncRow {
        val adv = Robolectric.buildActivity(Advanced::class.java).setup()
        val list: ListView = adv.get().findViewById(R.id.listView1a)

        /** Taps the row and waits for its purchase check and what it started. */
        fun tap() {
            val before = Thread.getAllStackTraces().keys
            // Row 6 of the Advanced list is Synchronization.
            list.tap(6)
            // Only the threads that appeared during the tap and whose class names contain
            // AdvancedSettings are waited for, so unrelated threads cannot stall the test.
            val check = (Thread.getAllStackTraces().keys - before).filter { it.javaClass.name.contains("AdvancedSettings") }
            waitFor("purchase check") { check.none { it.isAlive } }
            idle()
        }

        /**
         * Null when the tap started no activity.
         */
        fun opened(): String? = shadowOf(adv.get()).nextStartedActivity?.component?.className
        fun caption() = (list.adapter.getItem(6) as Map<*, *>)[AdvancedSettings.ITEM_CAPTION]
    }

    @Test
    fun syncIsSoldBeforeItOpens() {
        launch()
        val row = SyncRow()
        assertEquals(app.getString(R.string.buy), row.caption())
        row.tap() // offers the purchase; the user cancels
        assertNull(row.opened())
        assertEquals(0, PeltaVikActivity.purchased)

        // Once billing grants SYNC_SKU, the same row opens SynchronizationView.
        BillingClient.grantForTest(PeltaVikActivity.SYNC_SKU)
        row.tap()
        assertEquals(SynchronizationView::class.java.name, row.opened())
        // Pausing and resuming rebuilds the row so its caption reflects the purchase.
        row.adv.pause().resume()
        assertEquals(app.getString(R.string.purchased), row.caption())
    }

    @Test
    fun amazonEntitlementCountsAsPurchase() {
        app.packageManager.setInstallerPackageName(app.packageName, "com.amazon.venezia") // installed from Amazon's Appstore
        launch()
        val row = SyncRow()
        row.tap() // Amazon answers unpaid
        assertNull(row.opened())
        assertFalse(PeltaVikActivity.entitled)
        PurchasingService.grantForTest(PeltaVikActivity.SYNC_SKU)
        row.tap() // the purchase goes through Amazon
        assertTrue(PeltaVikActivity.entitled)
        row.tap()
        assertEquals(SynchronizationView::class.java.name, row.opened())
        // entitled is cleared here so that the assertion after the next launch shows it was set
        // again by that launch.
        PeltaVikActivity.entitled = false
        launch() // the next start asks for product data, then for the purchase updates
        assertTrue(PeltaVikActivity.entitled)
        PeltaVikActivity.checkPurchase()
        // The idle lets checkPurchase's result reach purchased.
        idle()
        assertEquals(1, PeltaVikActivity.purchased)
    }

    @Test
    fun accountIsCreatedValidatedAndReset() {
        launch()
        val sv = Robolectric.buildActivity(SynchronizationView::class.java).setup().get()
        // button4 opens NewAccount, which is filled with the e-mail and the password twice.
        fun newAccount() = sv.also { click(it, R.id.button4) }.opened(NewAccount::class.java).apply {
            type(R.id.editText1, email); type(R.id.editText2, pass); type(R.id.editText3, pass)
        }
        val cancelled = newAccount()
        click(cancelled, R.id.button0) // Cancel registers nothing
        assertTrue(cancelled.isFinishing)
        val na = newAccount()
        // Registering also starts a sync, so the click runs inside sync to wait for it.
        sync { click(na, R.id.button1) } // registers, then syncs
        assertTrue(na.isFinishing)
        assertEquals("Account sucessfully created", na.text(R.id.TextView01))
        assertEquals(listOf(email, PeltaVikActivity.md5(pass), "1"), listOf(setting("email"), setting("password"), setting("syncEnabled")))

        sv.type(R.id.editText1, email)
        sv.type(R.id.editText2, "wrong1")
        click(sv, R.id.button2)
        waitFor("refusal") { sv.text(R.id.textView2) == sv.getString(R.string.sync_fail) }
        // A refused validation turns syncEnabled off, even though the earlier registration turned
        // it on.
        assertEquals("0", setting("syncEnabled"))
        sv.type(R.id.editText2, pass)
        click(sv, R.id.button2)
        waitFor("validation") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Success is reported in an alert dialog rather than in textView2.
        assertEquals(sv.getString(R.string.successful_validation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(listOf(PeltaVikActivity.md5(pass), "1"), listOf(setting("password"), setting("syncEnabled")))

        click(sv, R.id.button3)
        val reset = sv.opened(ResetPasswordView::class.java)
        // The reset screen opens prefilled with the e-mail typed on the sync screen.
        assertEquals(email, reset.text(R.id.editText1))
        click(reset, R.id.button1)
        waitFor("reset") { reset.text(R.id.textView2) == reset.getString(R.string.reset_success) }
        reset.type(R.id.editText1, "nobody@example.com")
        click(reset, R.id.button1)
        waitFor("reset refusal") { reset.text(R.id.textView2) == reset.getString(R.string.reset_fail) }
    }

    @Test
    fun profileIsSharedWithACoach() {
        val (anna) = device("Anna")
        launch()
        val sv = Robolectric.buildActivity(SynchronizationView::class.java).setup().get()
        click(sv, R.id.button5)
        val share = sv.opened(ShareView::class.java)
        assertEquals("Anna", share.text(R.id.textView3))
        // registerCoach returns the code a user types to link a coach; the coach's name comes back
        // in textView4.
        val code = StandInServer.registerCoach("Dr Lee")
        share.type(R.id.editText1, code)
        click(share, R.id.button4)
        waitFor("coach") { share.text(R.id.textView4) == "Dr Lee" }
        click(share, R.id.button2)
        // Saving the share code sets syncStatus to 1, so the change will be uploaded.
        assertEquals(listOf(code to 1), query("SELECT share, syncStatus FROM profiles WHERE GUID=?", anna) { it.getString(0) to it.getInt(1) })
        assertEquals(code, PeltaVikActivity.g!!.profiles!!.single().share)
        share.type(R.id.editText1, StandInServer.registerCoach("")) // a coach without a name: the reply is "Success" alone
        click(share, R.id.button4)
        waitFor("nameless coach") { share.text(R.id.textView4).isEmpty() }
    }

    @Test
    fun twoDevicesExchangeProfilesAndWeights() {
        register()
        val (anna) = device("Anna")
        sync { launch() } // the sync timer starts with the app
        PeltaVikActivity.saveWeight(78.5, 1.7001e12, "A", null, 1, anna, 1, 0)
        // Running the screen through destroy before the next tick shows that updates stop once it
        // is gone.
        val left = Robolectric.buildActivity(SynchronizationView::class.java).setup().pause().stop().destroy().get() // the user opens and leaves the sync screen
        idle()
        // Clearing the text first means any later write from a sync update would be seen by the
        // assertion below.
        left.findViewById<TextView>(R.id.textView2).text = ""
        // Running the timer task directly does one tick without waiting for the timer's period.
        sync { PeltaVikActivity.g!!.myTimerTask!!.run() } // the timer's next tick uploads the weight
        assertEquals("", left.text(R.id.textView2)) // the closed screen no longer listens for sync updates
        // device B: device A's database is put aside, a new one is set up for the same account
        val dbFile = app.getDatabasePath("weightDB1.sqlite")
        val aside = File(app.filesDir, "deviceA").apply { mkdirs() }
        fun move(from: File, to: File) = from.listFiles()!!.filter { it.name.startsWith("weightDB1") }.forEach { it.renameTo(File(to, it.name)) }
        // Clearing the private mInstance field by reflection makes the next open create a new
        // helper and database, not reuse the cached one.
        fun newHelper() = DataBaseHelper::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        move(dbFile.parentFile!!, aside)
        newHelper()
        // No profile names: only the signed-in settings, so every profile must arrive from the
        // server.
        device()
        sync { launch() }
        val g = PeltaVikActivity.g!!
        // Rows that come from the server are stored with syncStatus 0, since they need no upload.
        assertEquals(listOf("Anna" to 0), query("SELECT name, syncStatus FROM profiles WHERE GUID=?", anna) { it.getString(0) to it.getInt(1) })
        assertEquals(listOf(78.5), query("SELECT weight FROM history WHERE profileGUID=? AND syncStatus=?", anna, "0") { it.getDouble(0) })
        assertEquals(anna, g.current_guid)
        assertTrue(g.history!!.any { it.profileGUID == anna && it.currentWeight == 78.5 })
        PeltaVikActivity.saveWeight(77.0, 1.7002e12, "B", null, 1, anna, 1, 0)
        // syncNow uploads device B's weight for device A to fetch.
        sync { PeltaVikActivity.syncNow() }
        // back on device A: its next sync brings B's weight
        dbFile.parentFile!!.listFiles()!!.forEach { it.delete() }
        move(aside, dbFile.parentFile!!)
        newHelper()
        sync { launch() }
        assertEquals(listOf(77.0, 78.5), query("SELECT weight FROM history WHERE profileGUID=? ORDER BY weight", anna) { it.getDouble(0) })
        assertTrue(g.history!!.any { it.profileGUID == anna && it.currentWeight == 77.0 })
        // what A sent is synced now: nothing left waiting for upload
        assertEquals(listOf(0), query("SELECT (SELECT COUNT(*) FROM profiles WHERE syncStatus=?) + " +
            "(SELECT COUNT(*) FROM history WHERE syncStatus=?)", "1", "1") { it.getInt(0) })
    }

    @Test
    fun pushMessagesStartASync() {
        register()
        val (anna) = device("Anna")
        sync { launch() }
        // Two push paths are tried: a Firebase message carrying an update key, and the Amazon
        // messaging broadcast sent to this package.
        val fcm = { FirebaseMessaging.deliver(app, RemoteMessage(mapOf("update" to "1"))) }
        val adm = { app.sendBroadcast(Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.packageName)) }
        for ((kg, push) in listOf(66.0 to fcm, 65.0 to adm)) {
            // A fresh GUID each round makes the query below match only the entry just uploaded.
            val guid = UUID.randomUUID().toString()
            upload(history = listOf(entry(guid, anna, kg)))
            sync(push)
            assertEquals(listOf(kg), query("SELECT weight FROM history WHERE GUID=?", guid) { it.getDouble(0) })
        }
    }

    @Test
    fun syncMergesServerRows() {
        register()
        val (anna, ben) = device("Anna", "Ben")
        // The Garmin columns are set only in the local database; the uploaded profile does not
        // carry them, and the merge must keep them.
        db().use { it.execSQL("UPDATE profiles SET garminName=?, garminKey=? WHERE GUID=?", arrayOf("G", "tok", anna)) }
        sync { launch() }
        val g = PeltaVikActivity.g!!
        // The local ID is kept so the test can check that the merge updates Anna's row in place.
        val annaId = g.profiles!!.first { it.GUID == anna }.ID
        val weight = UUID.randomUUID().toString()
        // A weight with a known GUID is uploaded first, so that the server can later send it back
        // flagged as deleted.
        sync { PeltaVikActivity.saveWeight(75.0, 1.7001e12, "A", weight, 1, anna, 1, 0); PeltaVikActivity.syncNow() }
        fun profile(guid: String, name: String, target: Double, deleted: Int = 0) = Profiles().apply {
            GUID = guid; this.name = name; startWeight = 80.0; targetWeight = target; height = 170.0
            startDate = 1.7e9; targetDate = 1.71e9; isDeleted = deleted; share = ""
        }
        val other = UUID.randomUUID().toString()
        val cleo = UUID.randomUUID().toString()
        // another device changes Anna's target (her Garmin link stays on this device), deletes Ben and the weight, adds its own "Anna" and Cleo
        upload(listOf(profile(anna, "Anna", 65.0), profile(ben, "Ben", 70.0, 1), profile(other, "Anna", 60.0),
            profile(cleo, "Cleo", 55.0)), listOf(entry(weight, anna, 75.0, 1)))
        sync { click(Robolectric.buildActivity(SynchronizationView::class.java).setup().get(), R.id.button1) } // "Sync now"

        assertEquals(listOf(65.0), query("SELECT target_weight FROM profiles WHERE GUID=?", anna) { it.getDouble(0) })
        g.profiles!!.first { it.GUID == anna }.let { assertEquals(annaId, it.ID); assertEquals(65.0, it.targetWeight, 0.0); assertEquals("tok", it.garminKey) }
        assertEquals(listOf(1), query("SELECT isDeleted FROM profiles WHERE GUID=?", ben) { it.getInt(0) })
        assertTrue(g.profiles!!.none { it.GUID == ben })
        val (name, status) = query("SELECT name, syncStatus FROM profiles WHERE GUID=?", other) { it.getString(0) to it.getInt(1) }.single()
        // A server profile that shares a local name but has a different GUID is renamed to the
        // name, a space and four hex digits. It also gets syncStatus 1, so the new name is sent
        // back.
        assertTrue(name, name.matches(Regex("Anna [0-9a-f]{4}")))
        assertEquals(1, status)
        assertEquals(name, g.profiles!!.first { it.GUID == other }.name)
        assertEquals(listOf(1), query("SELECT isDeleted FROM history WHERE GUID=?", weight) { it.getInt(0) })
        assertTrue(g.history!!.none { it.GUID == weight })
        assertEquals(listOf("Anna", name, "Cleo"), g.profiles!!.map { it.name!! }.sorted())
        // A profile that first arrives from the server gets a history entry commented with the
        // first_day string.
        assertTrue(g.history!!.any { it.profileGUID == cleo && it.comment == app.getString(R.string.first_day) })
    }
}
