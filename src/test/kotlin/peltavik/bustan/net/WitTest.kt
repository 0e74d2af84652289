/*
 * Drives the WiT Bluetooth scale path. scaleOn enables Bluetooth LE, launches with a profile,
 * switches the scale on in WitView and takes the scan callback the Current tab registered. send
 * then feeds advertising records built by packet into that callback. The tests check which records
 * become "WiT entry" weights, how units convert, that only one scale address is followed, and that
 * scanning starts on API 30 without the API 31 permissions.
 */
package peltavik.bustan.net

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WitTest : Integrations() {
    /**
     * A getter, so each test reads the adapter of its own application.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private lateinit var main: PeltaVikActivity
    private lateinit var scan: BluetoothAdapter.LeScanCallback

    /** Bluetooth on and allowed; the user turns the scale on in WitView, so ScrollView scans. */
    private fun scaleOn(grant: Boolean = true): WitView {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        main = launchWithProfile()
        val wit = Robolectric.buildActivity(WitView::class.java).setup().get()
        click(wit, R.id.button_enabled)
        assertEquals("1", setting("witEnabled"))
        // the callback this launch's Current tab registered (earlier tests' fragments still listen)
        val current = main.supportFragmentManager.fragments.filterIsInstance<ScrollView>().single()
        // mLeScanCallback is private, so it is read by reflection; the assertion after checks that
        // this very object is one the adapter holds.
        scan = ScrollView::class.java.getDeclaredField("mLeScanCallback").apply { isAccessible = true }
            .get(current) as BluetoothAdapter.LeScanCallback
        assertTrue(scan in shadowOf(adapter).leScanCallbacks)
        return wit
    }

    /**
     * An advertising record as the scale sends it: bytes 9-14 sum to the key that bytes 15-19 are
     * xor'ed with; the weight is four decimal digits, one a nibble.
     */
    private fun packet(product: Int, man: Int, status: Int, digits: Int, size: Int = 20): ByteArray {
        // Bytes 9 to 14 hold their own indices, which sum to 69, the value the plain bytes are
        // xor'ed with below; all other bytes stay 0.
        val b = ByteArray(size) { if (it in 9..14) it.toByte() else 0 }
        // Two BCD bytes: 725 gives 0x07 and 0x25, 1597 gives 0x15 and 0x97.
        val plain = intArrayOf(product, man, status, (digits / 1000 shl 4) or (digits / 100 % 10),
            (digits / 10 % 10 shl 4) or (digits % 10))
        // Bytes past the end are dropped, so size 19 loses the last digit byte.
        for (i in plain.indices) if (15 + i < size) b[15 + i] = (plain[i] xor 69).toByte()
        return b
    }

    private fun send(addr: String, p: ByteArray) {
        scan.onLeScan(adapter.getRemoteDevice(addr), -60, p)
        idle()
    }

    @Test
    fun scaleSavesOneStableWeight() {
        val wit = scaleOn()
        send(A, packet(1, 0, 0, 724))  // settling
        send(A, packet(1, 0, 1, 725))  // stable, kg
        send(A, packet(1, 0, 1, 725))
        // The settling 72.4 and the repeated stable 72.5 leave a single entry.
        assertEquals(listOf(72.5), weights("WiT entry"))
        assertEquals("72.5 kg", main.text(R.id.CheckedTextView10))
        click(wit, R.id.button_disabled)
        assertEquals("0", setting("witEnabled"))
    }

    @Test
    fun packetDecoding() {
        scaleOn()
        send(A, packet(1, 0, 1, 900, size = 19))  // too short
        send(A, packet(1, 3, 1, 900))             // another maker's device
        send(A, packet(2, 0, 1, 900))             // another product
        assertTrue(weights("WiT entry").isEmpty())
        // This 22-byte record from product 6 ties the scan to address A, though its status 0 saves
        // nothing.
        send(A, packet(6, 0, 0, 720, size = 22))  // the body-fat model, settling: this scale is A
        send(B, packet(1, 0, 1, 900))             // other scales are ignored from then on
        send(A, packet(1, 0, 1, 725))             // kg
        send(A, packet(1, 0, 2, 1597))
        send(A, packet(1, 0, 3, 1598))            // lb, tenths
        send(A, packet(1, 0, 4, 1104))
        send(A, packet(1, 0, 5, 1105))            // 11 st 5 lb
        // Only the readings after statuses 1, 3 and 5 are saved. 1598 in tenths of a pound is
        // 159.8 lb, and 1105 as 11 stone 5 is 11 × 14 + 5 = 159 lb, each divided by 2.20462 into
        // kilograms.
        assertEquals(listOf(72.5, 159.8 / 2.20462, 159 / 2.20462), weights("WiT entry"))
    }

    @Test
    fun scaleScansOnApi30WithoutTheNewPermissions() {
        // SDK_INT is a static field, so finally restores it even when scaleOn fails, keeping later
        // tests off the forced value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30) // they exist from API 31 on
        try {
            scaleOn(grant = false)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", RuntimeEnvironment.getApiLevel())
        }
    }

    companion object {
        const val A = "00:11:22:33:44:55"
        const val B = "00:11:22:33:44:66"
    }
}
