/*
 * Base class for the Robolectric tests. freshApp runs before every test to reset process-wide
 * state. The helpers let tests start the app, drain the main looper, wait for background work and
 * read the database file directly. Resetting matters because static singletons and flags outlive a
 * single test, while each test gets a new data folder.
 */
package peltavik.bustan.net

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.BillingClient
import com.google.android.gms.fitness.Fitness
import com.huawei.wearengine.HiWear
import org.junit.AfterClass
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Shared set-up of the app's tests: a fresh database and stand-ins for each test, looper helpers. */
abstract class AppTest {
    @Before
    fun freshApp() {
        // DataBaseHelper keeps one instance per process; each Robolectric test has a new data folder
        DataBaseHelper::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        StandInServer.start()
        StandInServer.reset()
        BillingClient.resetForTest()
        PurchasingService.resetForTest()
        HiWear.resetForTest()
        Fitness.resetForTest()
        // Purchase flags are static and would otherwise carry one test's purchase into the next.
        PeltaVikActivity.purchased = 0
        PeltaVikActivity.entitled = false
    }

    /** Starts the app as the launcher does. */
    fun launch(): PeltaVikActivity =
        Robolectric.buildActivity(PeltaVikActivity::class.java).setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background threads (network, database) finish: idles the main looper until [done] or 15 s. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Sleeping between polls gives background threads time to post to the looper.
            Thread.sleep(20)
        }
    }

    /** The app's database file, opened on its own connection. */
    fun db(): SQLiteDatabase = SQLiteDatabase.openDatabase(
        RuntimeEnvironment.getApplication().getDatabasePath("weightDB1.sqlite").path, null, SQLiteDatabase.OPEN_READWRITE)

    /**
     * Each call opens and closes its own connection, reading every row until moveToNext fails.
     */
    fun <T> query(sql: String, vararg args: String, row: (android.database.Cursor) -> T): List<T> =
        db().use { d -> d.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() } }

    companion object {
        @JvmStatic
        @AfterClass
        fun stopServer() = StandInServer.stop()
    }
}
