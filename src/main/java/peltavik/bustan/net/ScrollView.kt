/*
 * Hosts a pager of profile pages and reads a Bluetooth LE scale from its advertisements. Swiping
 * to a new page sorts the global profile list by name, makes the profile at that position current
 * in the database, the globals and the settings, and broadcasts "sync-update". checkBLE runs 3 s
 * after creation and again on each local "checkBLE" broadcast; it checks the feature, the setting
 * and the permissions, sets up the adapter and starts an LE scan whose results reach checkPacket
 * on the UI thread. The first matching scale found has its address locked, and a repeating timer
 * then restarts the scan every 500 ms; stable readings are saved once and shown as text.
 */
package peltavik.bustan.net

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import androidx.viewpager.widget.ViewPager.PageTransformer
import java.util.Locale

class ScrollView : Fragment() {

    /**
     * mHandler only delays the SCAN_PERIOD callback in scanLeDevice, and mHandler2 only delays the
     * first checkBLE run; both use the looper of the thread that creates the fragment.
     */
    private val mHandler = Handler()
    private val mHandler2 = Handler()

    private var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mScanning = false

    /**
     * Registered in onCreate, because activity-result launchers must be registered before the
     * fragment starts; a granted result reruns checkBLE.
     */
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null
    private var br: BroadcastReceiver? = null

    /**
     * One Intent is reused for every "sync-update" broadcast: on a profile change, after a weight
     * is saved, and on a zero reading.
     */
    val intent = Intent("sync-update")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
                if (isGranted) {
                    checkBLE()
                }
            }

        // Permission request logic
        if (PeltaVikActivity.settings.witEnabled!! > 0) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                requireActivity().requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    1
                )
            }
        }

        // Check BLE adaptor after a 3 second delay
        mHandler2.postDelayed({ checkBLE() }, 3000)

        // Lets other components start a fresh BLE check through the local "checkBLE" action;
        // onDestroy unregisters it.
        br = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Handle the broadcast
                checkBLE()
            }
        }
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            br!!, IntentFilter("checkBLE")
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The view is kept in the companion hv, so it is shared by all instances until onDestroy
        // clears it.
        hv = inflater.inflate(R.layout.scroll_view, container, false)
        return hv
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        mPager = hv!!.findViewById(R.id.pager)
        mPagerAdapter = ScreenSlidePagerAdapter(childFragmentManager)
        mPager!!.adapter = mPagerAdapter
        // The pager does not restore its own page; onResume sets currentItem from
        // globals.current_Index instead.
        mPager!!.isSaveEnabled = false

        mPager!!.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                val globals = requireActivity().application as Globals
                // onPageScrolled fires many times per swipe. The currentPage check makes the body
                // run once per new position, and only while a profile is selected (current_Profile
                // > -1).
                if (globals.current_Profile > -1 && currentPage != position) {
                    LocalBroadcastManager.getInstance(requireActivity())
                        .sendBroadcast(intent)
                    val profiles = globals.profiles
                    val list = ArrayList<Profiles>()
                    list.addAll(profiles!!)
                    // The list is copied, sorted and written back in place, so position indexes
                    // the name-sorted order. For example, [Zed, Ann] becomes [Ann, Zed], and
                    // position 0 picks Ann's GUID.
                    list.sortWith(ProfilesSortByName())
                    profiles.clear()
                    profiles.addAll(list)
                    val current_guid = list[position].GUID

                    val myDB =
                        DataBaseHelper.getInstance(requireActivity())
                    myDB!!.updateSettings("currentGUID", current_guid)
                    // The index is stored as text, next to the GUID, under its own settings key.
                    myDB.updateSettings("current_profile", position.toString() + "")
                    globals.current_guid = current_guid
                    globals.current_Index = position
                    val settings = PeltaVikActivity.settings
                    settings.currentGUID = current_guid
                    settings.currentProfile = position
                    currentPage = position
                }
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        mPager!!.setPageTransformer(true, FadePageTransformer())
    }

    private inner class ScreenSlidePagerAdapter(fm: FragmentManager?) :
        FragmentStatePagerAdapter(fm!!) {
        /**
         * Each page is a new CurrentView that receives its index under "num".
         */
        override fun getItem(position: Int): Fragment {
            val fragment = CurrentView()
            val args = Bundle()
            args.putInt("num", position)
            fragment.arguments = args
            return fragment
        }

        /**
         * Returns the profile count but never less than 1, so an empty list or a detached fragment
         * still gives one page; the !! throws if profiles is null.
         */
        override fun getCount(): Int {
            var count = 0
            if (activity != null) count = (requireActivity().application as Globals).profiles!!.size
            return if (count < 1) 1 else count
        }
    }

    class FadePageTransformer : PageTransformer {
        override fun transformPage(view: View, position: Float) {
            val width = view.width
            val imageView = view.findViewById<View>(R.id.image_view)
            val contentView = view.findViewById<View>(R.id.content_view)
            when {
                position < -1 -> { // [-Infinity,-1)
                }
                // The page's translationX cancels the pager's slide, so only the content moves.
                // For example, at position -0.25 with width 400 the page shifts +100, the content
                // shifts -100 and the image alpha is 0.75.
                position <= 0 -> { // [-1,0]
                    // Hold the page in place, fade in the image and slide the content.
                    view.translationX = -position * width
                    contentView?.translationX = position * width
                    imageView?.alpha = 1 + position
                }
                position <= 1 -> { // (0,1]
                    // Hold the page in place, fade out the image and slide the content.
                    view.translationX = -position * width
                    contentView?.translationX = position * width
                    imageView?.alpha = 1 - position
                }
                else -> { // (1,+Infinity]
                }
            }
        }
    }

    /**
     * True between onResume and onPause; checkPacket writes the weight text only during that time.
     */
    private var running: Boolean = false

    /**
     * Starts at -1, so the first scroll event at any position counts as a page change.
     */
    var currentPage = -1

    /**
     * With success true, the caller already knows Bluetooth is on, so enableBLE is skipped. The
     * scan callback is created once and reused, and it drops results while the fragment is
     * detached.
     */
    private fun startScan(success: Boolean) {
        if (mBluetoothAdapter == null)
            init()
        if (mLeScanCallback == null) {
            //initialise scanner call back
            mLeScanCallback =
                BluetoothAdapter.LeScanCallback { device: BluetoothDevice, i: Int, bytes: ByteArray ->
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            checkPacket(
                                device, bytes
                            )
                        }
                    }
                }
        }
        if (success) {
            mScanning = true
            scanLeDevice(true)
        } else {
            if (enableBLE()) {
                mScanning = true
                scanLeDevice(true)
            }
        }
    }

    /**
     * On API 31 and later, nothing starts or stops unless BLUETOOTH_SCAN is granted. Stopping
     * happens only if a callback exists.
     */
    private fun scanLeDevice(enable: Boolean) {
        // check scan permission before use (from API 31; older systems have none)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (enable) {
                mHandler.postDelayed({ mScanning = true }, SCAN_PERIOD)
                mScanning = true
                mBluetoothAdapter!!.startLeScan(mLeScanCallback)
            } else {
                mScanning = false
                if (mLeScanCallback != null) mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
            }
        }
    }

    /**
     * While timerRun is true, each run stops the scan, schedules itself 500 ms later and scans
     * again, so a locked scale is rescanned every half second. Setting timerRun to false ends the
     * loop at its next run.
     */
    private val timerTask: Runnable = object : Runnable {
        override fun run() {
            if (timerRun) {
                stopScan()
                timerHandler.postDelayed(this, 500)
                startScan(false)
            }
        }
    }

    var myAddr: String? = null
    /**
     * Records shorter than 20 bytes are ignored. The key is the low byte of the sum of bytes 9 to
     * 14, and each field from byte 15 on is XORed with it to get its value.
     */
    private fun checkPacket(device: BluetoothDevice, scanRecord: ByteArray) {
        if (scanRecord.size < 20) return
        counter++
        key = (scanRecord[9] + scanRecord[10] + scanRecord[11]
                + scanRecord[12] + scanRecord[13] + scanRecord[14]).toByte()
        productID = (scanRecord[15].toInt() xor key.toInt()).toByte()
        manID = (scanRecord[16].toInt() xor key.toInt()).toByte()
        status = (scanRecord[17].toInt() xor key.toInt()).toByte().toInt()
        val weightStatus1 = (scanRecord[18].toInt() xor key.toInt()).toByte()
        val weightStatus2 = (scanRecord[19].toInt() xor key.toInt()).toByte()
        // Each nibble is one decimal digit. For example, 0x07 and 0x25 give 0*1000 + 7*100 + 2*10
        // + 5 = 725.
        weight = ((weightStatus1.toInt() shr 4 and 0xF) * 1000).toDouble() + (weightStatus1.toInt() and 0xF) * 100 + (weightStatus2.toInt() shr 4 and 0xF) * 10 + (weightStatus2.toInt() and 0xF).toDouble()

        // Fat is read only for product 6 with at least 22 bytes: the first byte shifted left 8,
        // plus the second.
        if (productID == 0x6.toByte() && scanRecord.size > 21) {
            val fatStatus1 = (scanRecord[20].toInt() xor key.toInt()).toByte()
            val fatStatus2 = (scanRecord[21].toInt() xor key.toInt()).toByte()
            fat = (fatStatus1.toInt() shl 8).toDouble() + fatStatus2
        }
        var addr = myAddr

        // Only the first device with product 1 or 6 and manufacturer 0 is locked in; after that,
        // packets from any other address are skipped.
        if (addr == null && (productID == 0x1.toByte() || productID == 0x6.toByte()) && manID == 0.toByte()) {
            myAddr = device.address
            stopScan()
            timerRun = true
            timerHandler.post(timerTask)
        }

        addr = myAddr
        if (addr != null) {
            if (addr.compareTo(device.address) == 0) {
                // Bits 1–2 of status give the unit (0 kg, 2 lb, 4 stones), and each case turns
                // weight into kilograms. For example, 725 with unit 0 shows 72.5 Kg.
                if (status and 0x8 == 0) {   //round weight
                    when (status and 0x06) {
                        0x0 -> {
                            weightString =
                                String.format(Locale.getDefault(), "%3.1f Kg", weight / 10.0)
                            weight /= 10.0
                        }

                        0x2 -> {
                            weightString =
                                String.format(Locale.getDefault(), "%3.1f Lb", weight / 10.0)
                            weight = weight / 10.0 / LBS_IN_KG
                        }

                        0x4 ->
                        {
                            // For example, 1205 gives 12 st and 5 lb, which is 173 lb, or about
                            // 78.47 kg.
                            val stones = Math.floor(weight / 100.0)
                            val pounds = weight % 100.0
                            val lb = stones * 14 + pounds
                            weightString =
                                String.format(Locale.getDefault(), "%2.0f : %2.0f  ST", stones, pounds)
                            weight = lb / LBS_IN_KG
                        }
                    }
                }
                // btComplete latches after one save and resets only on an unstable (even) status,
                // so each stable period is saved once.
                if (status % 2 == 0) btComplete = 0

                // Readings of 2.0 or less are never saved. The numbers 104, 1 and 0 are passed to
                // saveWeight as they stand.
                if (btComplete == 0 && weight > 2.0 && status % 2 == 1) {    // 1 == weight stable
                    btComplete = 1
                    val globals =
                        requireActivity().application as Globals
                    val timestamp = System.currentTimeMillis().toDouble()
                    PeltaVikActivity.saveWeight(
                        weight, timestamp, "WiT entry", null,
                        104, globals.current_guid, 1, 0
                    )
                    LocalBroadcastManager.getInstance(requireActivity())
                        .sendBroadcast(intent)
                }
                // update textview to show weight is being received
                if (weight > 0.0) {
                    val settings = PeltaVikActivity.settings
                    // The display unit comes from settings: 1 is kilograms, 0 is pounds, and
                    // anything else, null included, is stones and pounds.
                    if (settings.weightUnit != null && settings.weightUnit == 1) //Kgs
                        weightString = String.format(
                            Locale.getDefault(),
                            "%3.1f %s",
                            weight, getString(R.string.kgs)
                        )
                    else if (settings.weightUnit != null && settings.weightUnit == 0) //Lbs
                        weightString = String.format(
                            Locale.getDefault(),
                            "%3.1f %s",
                            weight * LBS_IN_KG + 0.000001, getString(R.string.lbs)
                        )
                    else {
                        // For example, 70 kg is 154.32 lb, so st is 11 and the rest is about 0.3
                        // lb.
                        val st = ((weight * LBS_IN_KG + 0.0001) / 14).toInt()
                        weightString = String.format(
                            Locale.getDefault(),
                            "%d%s %3.1f%s",
                            st,
                            getString(R.string.sts),
                            (weight * LBS_IN_KG + 0.0001) - st * 14,
                            getString(R.string.lbs)
                        )
                    }
                    // update textview to show weight is being received
                    if (running) {
                        // cv must be set before a reading arrives while the fragment is resumed;
                        // the !! throws otherwise.
                        val txtView: CheckedTextView = cv!!.findViewById(R.id.CheckedTextView10)
                        txtView.text = weightString
                    }
                } else {
                    // A zero reading sends no text, only the "sync-update" broadcast.
                    LocalBroadcastManager.getInstance(requireActivity())
                        .sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Only clears the flag and stops the LE scan; the repeat timer keeps running while timerRun is
     * true.
     */
    fun stopScan() {
        mScanning = false
        scanLeDevice(false)
    }

    /**
     * Scanning needs the BLE feature, witEnabled exactly 1, and on API 31 and later both
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Missing permissions are requested, and a grant calls
     * this method again.
     */
    private fun checkBLE() {
        val settings = PeltaVikActivity.settings
        //check if BLE is present
        if (activity != null && requireActivity().baseContext.packageManager.hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE
            )
        ) {
            if (settings.witEnabled != null && settings.witEnabled == 1) {
                // From API 31, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted before the
                // adapter is set up and scanning starts; older systems have no such permissions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.BLUETOOTH_SCAN
                    ) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED)
                ) {
                    if (requestPermissionLauncher != null) {
                        requestPermissionLauncher!!.launch(Manifest.permission.BLUETOOTH_SCAN)
                        requestPermissionLauncher!!.launch(Manifest.permission.BLUETOOTH_CONNECT)
                    }
                } else {
                    init()
                    if (enableBLE()) {
                        startScan(false)
                    }
                }

            }
        }
    }

    /**
     * Takes the adapter from the system BluetoothManager; startScan calls this too if the adapter
     * is still null.
     */
    private fun init() {
        // init BLE adapter
        val bluetoothManager =
            requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter
    }

    /**
     * Returns true only when an adapter exists and is on. If it is off, this method asks the user
     * to turn it on and returns false; the answer comes back through onActivityResult. A null
     * witEnabled counts as enabled here.
     */
    private fun enableBLE(): Boolean {
        val settings = PeltaVikActivity.settings
        // request user to switch on BLE
        if (settings.witEnabled == null || settings.witEnabled != 0) {

            // Request user to enable it
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter!!.isEnabled) {
                    startActivityForResult(
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        REQUEST_ENABLE_BT
                    )
                } else return true
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        running = false
    }

    /**
     * Moves the pager back to the globally selected profile each time the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        running = true
        val globals = requireActivity().application as Globals

        if (mPager != null && globals.current_Profile > -1) {
            mPager!!.currentItem = globals.current_Index
        }
    }

    override fun onDestroy() {
        if (activity != null && requireActivity().baseContext.packageManager.hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE
            )
        ) {
            timerRun = false
            // Because timerRun is false, this run does nothing; the removeCallbacks that follows
            // then drops the pending repeat.
            timerHandler.post(timerTask)  // switch off repeat timer to test for weight
            timerHandler.removeCallbacks(timerTask)
            stopScan()
        }
        // br is always set in onCreate, so the !! holds here.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(br!!)

        super.onDestroy()
        // These companion fields are shared, so clearing them releases this instance's views for
        // all holders.
        mPager = null
        hv = null
        mPagerAdapter = null
        cv = null
    }

    //  when BLE has been switched on start scanning,
    //  otherwise pass the result on to the child fragments
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_ENABLE_BT -> {
                if (resultCode == Activity.RESULT_OK) {
                    startScan(true)
                }
            }
            // Results for codes 1 and 17 are forwarded to the child page fragments, but only when
            // they are RESULT_OK.
            1, 17 -> if (resultCode == Activity.RESULT_OK) {
                for (f in childFragmentManager.fragments)
                    if (f != null)
                        f.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * These fields keep the most recently decoded packet, including values such as fat and counter
     * that checkPacket sets but never reads.
     */
    var status = 0
    var weight = 0.0
    var btComplete = 0
    var fat = 0.0
    var productID: Byte = 0
    var manID: Byte = 0
    var key: Byte = 0
    var counter = 0
    var weightString: String? = null

    /**
     * Companion fields are shared by all ScrollView instances, so the views, the pager and the
     * repeat timer are process-wide.
     */
    companion object {
        @JvmField
        var hv: View? = null
        var cv: View? = null
        @JvmField
        var mPager: ViewPager? = null
        @JvmField
        var mPagerAdapter: PagerAdapter? = null
        var timerHandler: Handler = Handler()
        var timerRun: Boolean = false
        private const val REQUEST_ENABLE_BT = 2
        /**
         * The delay in milliseconds for the callback that scanLeDevice posts when a scan starts.
         */
        private const val SCAN_PERIOD: Long = 10000
        /**
         * Pounds per kilogram, used both to convert readings to kilograms and to format weights in
         * pounds and stones.
         */
        private const val LBS_IN_KG = 2.20462
    }
}
