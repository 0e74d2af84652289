/*
 * Shows an advanced-settings screen as a list in four titled sections (privacy, options, graph,
 * integration) and lets the user change each setting from it. onResume copies the current values
 * from PeltaVikActivity.settings into the fragment's int fields. setAdapter then turns those
 * fields into title/caption rows held in companion lists, wraps each list in a SimpleAdapter and
 * adds it to a SeparatedListAdapter. Tapping a row either opens a MyAlertDialogFragment, which
 * edits the shared companion lists and settings directly and saves the choice through
 * DataBaseHelper, or starts another screen. Turning the PIN lock on launches LockScreen, and
 * onActivityResult rolls the lock back to off when that screen returns a cancelled result.
 */
package peltavik.bustan.net

import android.app.AlertDialog
import android.app.AlertDialog.Builder
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.Button
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.Locale

/**
 * Fragment holding the settings list; it is also the click listener for the single button in its
 * layout.
 */
class AdvancedSettings : Fragment(), OnClickListener {
    /**
     * Root view from onCreateView, kept so onResume can find the list and the button; while it is
     * null, onResume loads the values but builds no list.
     */
    var v: View? = null
    /**
     * Setting values copied in onResume. For each on/off field, 0 selects the off or disabled
     * caption and any other value selects the on or enabled one.
     */
    var pin = 0
    /**
     * Unlike the other fields, badge picks one of four widget captions by its value, 0 to 3.
     */
    var badge = 0
    /**
     * 1 once PeltaVikActivity.purchased is at least 1, else 0; it chooses between the purchased
     * caption and the buy caption.
     */
    var sync = 0
    var indicators = 0
    var measures = 0
    var trend = 0
    var low = 0
    var achievemint = 0
    var withing = 0
    var aria = 0
    var wit = 0
    var health = 0
    var garmin = 0


    /**
     * Only inflates; the list is filled in onResume, which runs after this view exists.
     */
    public override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.advanced_settings, container, false)
        return v
    }

    /**
     * Rebuilds all four sections from the int fields and installs them on lv with a click handler.
     * Rows are appended in a fixed order. Both the click handler's positions and the dialogs' list
     * indexes depend on that order, so adding, removing or reordering a row means updating both.
     */
    fun setAdapter(context: Context?, lv: ListView) {
        // The lists live in the companion and survive across calls, so they are emptied first;
        // otherwise every onResume would append a second copy of each row.
        privacy.clear()
        options.clear()
        graph.clear()
        integration.clear()
        // A new section adapter is made on every call and published in the companion, so dialogs
        // can call notifyDataSetChanged on the one currently shown.
        adapter = SeparatedListAdapter(requireContext())
        // When context is null, neither pin-lock branch adds a row, so privacy starts with the
        // change-PIN row and every later position moves up by one; the sync row below behaves the
        // same way.
        if (pin == 0) {
            context?.let {
                createItem(
                    it.getString(R.string.pin_lock),
                    getString(R.string.off)
                )
            }?.let { privacy.add(it) }
        } else {
            context?.let {
                createItem(
                    it.getString(R.string.pin_lock),
                    getString(R.string.on)
                )
            }?.let { privacy.add(it) }
        }
        createItem(getString(R.string.change_pin), "").let { privacy.add(it) }

        // A badge value outside 0 to 3 adds no widget row, which leaves options[0] as the export
        // row.
        when (badge) {
            1 -> createItem(
                getString(R.string.weight_widget),
                getString(R.string.remain)
            ).let { options.add(it) }
            2 -> createItem(
                getString(R.string.weight_widget),
                getString(R.string.lost)
            ).let { options.add(it) }
            3 -> createItem(
                getString(R.string.weight_widget),
                getString(R.string.current)
            ).let { options.add(it) }
            0 -> createItem(
                getString(R.string.weight_widget),
                getString(R.string.off)
            ).let { options.add(it) }
        }
        // The caption is empty because this row is an action, not a setting.
        createItem(getString(R.string.export_email), "").let { options.add(it) }
        if (sync == 0) {
            context?.let {
                createItem(
                    it.getString(R.string.synchronization),
                    getString(R.string.buy)
                )
            }?.let { options.add(it) }
        } else {
            context?.let {
                createItem(
                    it.getString(R.string.synchronization),
                    getString(R.string.purchased)
                )
            }?.let { options.add(it) }
        }
        if (indicators == 0) {
            createItem(
                getString(R.string.indicator_bars),
                getString(R.string.off)
            ).let { options.add(it) }
        } else {
            createItem(
                getString(R.string.indicator_bars),
                getString(R.string.on)
            ).let { options.add(it) }
        }

        if (measures == 0) {
            createItem(
                getString(R.string.measures),
                getString(R.string.off)
            ).let { options.add(it) }
        } else {
            createItem(
                getString(R.string.measures),
                getString(R.string.on)
            ).let { options.add(it) }
        }
        if (trend == 0) {
            createItem(
                getString(R.string.trend_line),
                getString(R.string.off)
            ).let { graph.add(it) }
        } else {
            createItem(
                getString(R.string.trend_line),
                getString(R.string.on)
            ).let { graph.add(it) }
        }
        if (low == 0) {
            createItem(
                getString(R.string.low_weight),
                getString(R.string.off)
            ).let { graph.add(it) }
        } else {
            createItem(
                getString(R.string.low_weight),
                getString(R.string.on)
            ).let { graph.add(it) }
        }
        // Integration rows only show status here; tapping them opens a separate screen rather than
        // a dialog.
        if (withing == 0) {
            createItem(
                getString(R.string.withing),
                getString(R.string.disabled)
            ).let { integration.add(it) }
        } else {
            createItem(
                getString(R.string.withing),
                getString(R.string.enabled)
            ).let { integration.add(it) }
        }
        if (aria == 0) {
            createItem(
                getString(R.string.aria),
                getString(R.string.disabled)
            ).let { integration.add(it) }
        } else {
            createItem(
                getString(R.string.aria),
                getString(R.string.enabled)
            ).let { integration.add(it) }
        }
        if (garmin == 0) {
            createItem(
                getString(R.string.garmin),
                getString(R.string.disabled)
            ).let { integration.add(it) }
        } else {
            createItem(
                getString(R.string.garmin),
                getString(R.string.enabled)
            ).let { integration.add(it) }
        }
        if (wit == 0) {
            createItem(
                getString(R.string.wit),
                getString(R.string.disabled)
            ).let { integration.add(it) }
        } else {
            createItem(getString(R.string.wit), getString(R.string.enabled)).let { integration.add(it) }
        }
        if (health == 0) {
            createItem(
                getString(R.string.google_fit),
                getString(R.string.disabled)
            ).let { integration.add(it) }
        } else {
            createItem(
                getString(R.string.google_fit),
                getString(R.string.enabled)
            ).let { integration.add(it) }
        }


        // Inside its own initializer the local name is not yet in scope, so this privacy argument
        // is the companion list. The adapter therefore reads the same list in which the dialogs
        // later replace rows.
        val privacy = SimpleAdapter(
            context, privacy, R.layout.list_complex,
            arrayOf(
                ITEM_TITLE,
                ITEM_CAPTION
            ), intArrayOf(
                R.id.list_item_title, R.id.list_complex_caption
            )
        )
        // Section titles are upper-cased with the device locale before being added.
        adapter!!.addSection(getString(R.string.privacy).uppercase(Locale.getDefault()), privacy)
        val options = SimpleAdapter(
            context, options, R.layout.list_complex,
            arrayOf(
                ITEM_TITLE,
                ITEM_CAPTION
            ), intArrayOf(
                R.id.list_item_title, R.id.list_complex_caption
            )
        )
        adapter!!.addSection(getString(R.string.options).uppercase(Locale.getDefault()), options)
        val graph = SimpleAdapter(
            context, graph, R.layout.list_complex,
            arrayOf(
                ITEM_TITLE,
                ITEM_CAPTION
            ), intArrayOf(
                R.id.list_item_title, R.id.list_complex_caption
            )
        )
        adapter!!.addSection(getString(R.string.graph).uppercase(Locale.getDefault()), graph)
        val integration = SimpleAdapter(
            context, integration, R.layout.list_complex,
            arrayOf(
                ITEM_TITLE,
                ITEM_CAPTION
            ), intArrayOf(
                R.id.list_item_title, R.id.list_complex_caption
            )
        )
        adapter!!.addSection(getString(R.string.integration).uppercase(Locale.getDefault()), integration)
        lv.adapter = adapter
        // The case values line up with the rows added above when each section title counts as one
        // position: 0 privacy title, 1 pin lock, 2 change PIN, 3 options title, 4 widget, 5
        // export, 6 sync, 7 indicators, 8 measures, 9 graph title, 10 trend, 11 low weight, 12
        // integration title, 13 to 17 the five integration rows. Positions without a case do
        // nothing.
        lv.onItemClickListener =
            OnItemClickListener { _: AdapterView<*>?, _: View?, index: Int, _: Long ->
                val globals = requireActivity().application as Globals
                when (index) {
                    4 -> {
                        showMyDialog(4)
                    }
                    1 -> {
                        showMyDialog(1)
                    }
                    2 -> {
                        val thisSetting: Settings = PeltaVikActivity.settings
                        // A null lock is treated like an enabled one here. flag is left at 0, so
                        // cancelling this lock screen does not turn the lock off in
                        // onActivityResult.
                        if (thisSetting.lock == null || thisSetting.lock != 0) {
                            startActivityForResult(showLockScreen(activity), 1)
                            return@OnItemClickListener
                        }
                        Toast.makeText(
                            activity,
                            getString(R.string.invalid_message),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    5 -> {
                        // Export runs only when current_Profile is not -1. The profile itself is
                        // taken from profiles at current_Index, and a null profiles or history
                        // list throws at the !! below.
                        if (globals.current_Profile != -1) {
                            val history = globals.history
                            val profiles = globals.profiles
                            // let here only passes current_Index through, so the profile is
                            // profiles[current_Index], which throws if that index is out of range.
                            val thisProfile = globals.current_Index.let { profiles!![it] }
                            val dateFormat = SimpleDateFormat(
                                getString(R.string.date_format),
                                Locale.getDefault()
                            )
                            var packageName: String? = ""
                            var versionName: String? = ""
                            // If either lookup fails, its value stays an empty string in the
                            // subject and the exception is only printed; with a null context, both
                            // stay empty.
                            try {
                                if (context != null) {
                                    versionName = context.packageManager.getPackageInfo(
                                        context.packageName,
                                        0
                                    ).versionName
                                }
                                if (context != null) {
                                    packageName = context.packageManager.getPackageInfo(
                                        context.packageName,
                                        0
                                    ).packageName
                                }
                            } catch (e: PackageManager.NameNotFoundException) {
                                e.printStackTrace()
                            }
                            val android = Build.VERSION.RELEASE
                            // thisSetting2 is set in onResume, so it is non-null once the fragment
                            // has resumed; its version is printed with %d.
                            val db_ver = thisSetting2!!.version!!
                            val subject = String.format(
                                Locale.getDefault(),
                                "%s %s %s [%s v.%s DB%d] %s %s",
                                getString(R.string.export1),
                                thisProfile.name,
                                getString(R.string.export2),
                                packageName,
                                versionName,
                                db_ver,
                                getString(R.string.export3),
                                android
                            )
                            // Weights are multiplied by 2.20462 unless weightUnit is 1, in which
                            // case they are written unchanged. With a start weight of 80 and any
                            // other unit, %3.1f gives 176.4.
                            var factor = 2.20462
                            if (thisSetting2!!.weightUnit == 1) {
                                factor = 1.0
                            }
                            // The header gives the start and target weights with their dates, both
                            // weights scaled by factor, then a blank line before the history lines
                            // are appended.
                            var body = String.format(
                                Locale.getDefault(),
                                "%s: %3.1f; %s: %s;\n%s: %3.1f; %s: %s\n\n",
                                getString(R.string.start_weight),
                                thisProfile.startWeight * factor,
                                getString(R.string.start_date),
                                dateFormat.format(thisProfile.startDate),
                                getString(R.string.target_weight),
                                thisProfile.targetWeight * factor,
                                getString(R.string.target_date),
                                dateFormat.format(thisProfile.targetDate)
                            )
                            val guid = thisProfile.GUID
                            // The time part follows the device's 24-hour setting, so 14:05 prints
                            // either as 14:05 or as 2:05 PM.
                            val format = if (DateFormat.is24HourFormat(activity)) " HH:mm" else " h:mm a"
                            val dateTimeFormat = SimpleDateFormat(
                                getString(R.string.date_format) + format,
                                Locale.getDefault()
                            )
                            // History is copied before sorting so the shared globals list keeps
                            // its order.
                            val historyLocal: MutableList<History> = ArrayList()
                            historyLocal.addAll(history!!)
                            historyLocal.sortWith(HistorySortByDate())
                            for (j in historyLocal.indices) {
                                val h = historyLocal[j]
                                // history holds entries for all profiles. Only entries whose
                                // profileGUID equals the current profile's GUID become lines, one
                                // per entry, as weight; date and time; comment.
                                if (guid == h.profileGUID) {
                                    body += String.format(
                                        Locale.getDefault(),
                                        "%3.1f; %s; %s\n",
                                        h.currentWeight * factor,
                                        dateTimeFormat.format(h.currentDate),
                                        h.comment
                                    )
                                }
                            }
                            // Subject and body go to the chosen app as plain extras; no attachment
                            // is created.
                            val sendIntent = Intent(Intent.ACTION_SEND)
                            sendIntent.putExtra(Intent.EXTRA_TEXT, body)
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                            // message/rfc822 limits the chooser to apps that handle email rather
                            // than any text share.
                            sendIntent.type = "message/rfc822"
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.email_client)))
                        }
                    }
                    6 -> {
                        // checkPurchase runs on a new thread. The purchased value is read after
                        // checkPurchase returns, to choose between the sync screen and the
                        // purchase flow.
                        object : Thread() {
                            override fun run() {
                                PeltaVikActivity.checkPurchase()
                                if (PeltaVikActivity.purchased >= 1) {
                                    startActivity(Intent(activity, SynchronizationView::class.java))
                                } else {
                                    PeltaVikActivity.makePurchase(activity)
                                }
                            }
                        }.start()
                    }
                    7 -> {
                        showMyDialog(7)
                    }
                    // Dialog ids are not list positions. Rows 1, 4 and 7 open dialogs with the
                    // same id, but row 10 opens dialog 9 and row 11 opens dialog 10.
                    10 -> {
                        showMyDialog(9)
                    }
                    11 -> {
                        showMyDialog(10)
                    }
                    8 -> {
                        startActivity(Intent(activity, MeasuresView::class.java))
                    }
                    13 -> {
                        startActivity(Intent(activity, WithingView::class.java))
                    }
                    14 -> {
                        startActivity(Intent(activity, AriaView::class.java))
                    }
                    15 -> {
                        startActivity(Intent(activity, GarminView::class.java))
                    }
                    16 -> {
                        startActivity(Intent(activity, WitView::class.java))
                    }
                    17 -> {
                        startActivity(Intent(activity, HealthView::class.java))
                    }
                }
            }
    }

    /**
     * Wraps the id in a new MyAlertDialogFragment and shows it under the tag dialog in the parent
     * fragment manager.
     */
    private fun showMyDialog(id: Int) {
        val newFragment = MyAlertDialogFragment.newInstance(id)

        // Show the dialog.
        newFragment.show(parentFragmentManager, "dialog")
    }


    /**
     * Runs on every return to the fragment, including after the lock screen or another settings
     * screen closes, so the list is rebuilt from the current settings each time. Each !! throws if
     * the matching settings field is null.
     */
    override fun onResume() {
        super.onResume()
        // Stored in the companion so the nested dialog fragment, which has no reference to this
        // instance, can read and change the same settings object.
        thisSetting2= PeltaVikActivity.settings
        badge = thisSetting2!!.badge!!
        pin = thisSetting2!!.lock!!
        indicators = thisSetting2!!.indicators!!
        measures = thisSetting2!!.measures!!
        trend = thisSetting2!!.trend!!
        low = thisSetting2!!.low!!
        achievemint = thisSetting2!!.achievemintEnabled!!
        withing = thisSetting2!!.withingEnabled!!
        aria = thisSetting2!!.ariaEnabled!!
        wit = thisSetting2!!.witEnabled!!
        health = thisSetting2!!.healthEnabled!!
        garmin = thisSetting2!!.garminEnabled!!
        // No purchase check is made here; the current value of purchased is used as it stands.
        sync = if (PeltaVikActivity.purchased < 1) 0 else 1
        if (v != null) {
            val listView = v!!.findViewById<ListView>(R.id.listView1a)
            setAdapter(activity, listView)
            val mButton = v!!.findViewById<Button>(R.id.button1a)
            // The button's only action is onClick, which finishes the host activity.
            mButton.setOnClickListener(this)
        }
    }

    /**
     * Closes the whole host activity, not just this fragment.
     */
    override fun onClick(v: View) {
        requireActivity().finish()
    }

    /**
     * Receives the LockScreen result for both paths, because the PIN dialog also starts it through
     * this fragment; requestCode is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 0 is Activity.RESULT_CANCELED. A cancel rolls both PIN and lock back to 0,
        // in the database and in settings, only when the lock was just switched on from the
        // dialog; a cancel after change PIN leaves them alone.
        if (resultCode == 0) {
            if (flag == 1) {
                val thisSetting = PeltaVikActivity.settings
                val db = DataBaseHelper.getInstance(requireActivity())!!
                db.updateSettings("PIN", "0")
                db.updateSettings("lock", "0")
                thisSetting.pIN = 0
                thisSetting.lock = 0
            }
        }
        // Cleared for every result, so a later cancel cannot undo an earlier enable.
        flag = 0
    }


    /**
     * Nested, not inner, so it reaches AdvancedSettings only through companion state. It reads the
     * current caption from the shared lists to preselect a choice. On a tap, it replaces that row,
     * refreshes the adapter, writes the field on thisSetting2 and saves it under the same name in
     * the database.
     */
    class MyAlertDialogFragment : DialogFragment() {
        companion object {
            /**
             * The value is stored under the key title, but it is a dialog id that onCreateDialog
             * switches on: 1 pin lock, 4 widget, 7 indicator bars, 9 trend line, 10 low weight.
             */
            fun newInstance(title: Int): MyAlertDialogFragment {
                val frag = MyAlertDialogFragment()
                val args = Bundle()
                args.putInt("title", title)
                frag.arguments = args
                return frag
            }
        }

        /**
         * Builds a single-choice dialog with no confirm button; each tap applies and saves the
         * choice at once and dismisses the dialog.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = requireArguments().getInt("title")
            val db = DataBaseHelper.getInstance(requireActivity())
            val builder: AlertDialog.Builder
            // Stays -1 when the row's caption matches no button, so the dialog opens with nothing
            // selected.
            var currentChoice: Int = -1
            var condition: CharSequence?
            when (title) {
                1 -> {
                    val buttons =
                        arrayOf<CharSequence>(getString(R.string.off), getString(R.string.on))
                    builder = Builder(activity)
                    builder.setTitle(R.string.pin_lock)
                    // privacy[0] is the pin-lock row only if setAdapter had a context when it ran.
                    // A null caption throws IllegalStateException through error.
                    condition = privacy[0][ITEM_CAPTION] as String?
                    if (condition == null) {
                        error("Required value was null.")
                    }

                    if (condition == getString(R.string.off)) {
                        currentChoice = 0
                    }

                    if (condition == getString(R.string.on)) {
                        currentChoice = 1
                    }

                    // Order matters: flag reads thisSetting2.lock before it is overwritten below.
                    // With lock 0 and i equal to 1, both terms are 1, so flag is 1; any other pair
                    // gives 0.
                    builder.setSingleChoiceItems(buttons, currentChoice) { dialogInterface, i ->
                        // A new PIN is asked for only when the lock goes from off to on
                        flag = (if (thisSetting2!!.lock == 0) 1 else 0) and (if (i == 1) 1 else 0)
                        privacy[0] =
                            createItem(requireActivity().getString(R.string.pin_lock), buttons.get(i) as String)
                        adapter!!.notifyDataSetChanged()
                        thisSetting2!!.lock = i
                        // Saved as the string form of the chosen index, so off is "0" and on is
                        // "1".
                        db!!.updateSettings("lock", "" + i)
                        dialogInterface.dismiss()
                        if (flag == 1) {
                            // The lock screen is started from the AdvancedSettings found in
                            // R.id.details, so its result goes to that fragment's
                            // onActivityResult, where flag decides whether to roll back.
                            val settings =
                                parentFragmentManager.findFragmentById(R.id.details) as AdvancedSettings?
                            if (settings == null) {
                                error("Required value was null.")
                            }
                            settings.startActivityForResult(showLockScreen(activity), 1)
                        }
                    }
                    return builder.create()
                }
                4 -> {
                    val buttons = arrayOf<CharSequence>(
                        getString(R.string.off),
                        getString(R.string.remain),
                        getString(R.string.lost),
                        getString(R.string.current)
                    )
                    builder = Builder(activity)
                    builder.setTitle(getString(R.string.weight_widget))
                    // Buttons are listed in badge order, so the tapped index i is the badge value
                    // itself; for example, a caption of lost preselects index 2.
                    condition = options[0][ITEM_CAPTION] as String?
                    if (condition == null) {
                        error("Required value was null.")
                    }

                    if (condition == getString(R.string.off)) {
                        currentChoice = 0
                    }

                    if (condition == getString(R.string.remain)) {
                        currentChoice = 1
                    }

                    if (condition == getString(R.string.lost)) {
                        currentChoice = 2
                    }

                    if (condition == getString(R.string.current)) {
                        currentChoice = 3
                    }

                    builder.setSingleChoiceItems(buttons, currentChoice) { dialogInterface, i ->
                        options[0] =
                            createItem(getString(R.string.weight_widget), buttons.get(i) as String)
                        adapter!!.notifyDataSetChanged()
                        thisSetting2!!.badge = i
                        db!!.updateSettings("badge", "" + i)
                        val globals = requireActivity().application as Globals
                        // After saving, the badge is refreshed at once with the new value.
                        PeltaVikActivity.updateBadge(activity, globals)
                        dialogInterface.dismiss()
                    }
                    return builder.create()
                }
                7 -> {
                    val buttons =
                        arrayOf<CharSequence>(getString(R.string.off), getString(R.string.on))
                    builder = Builder(activity)
                    builder.setTitle(getString(R.string.indicator_bars))
                    // options[3] is the indicator row only when badge was 0 to 3 and the sync row
                    // was added.
                    condition = options[3][ITEM_CAPTION] as String?
                    if (condition == null) {
                        error("Required value was null.")
                    }

                    if (condition == getString(R.string.off)) {
                        currentChoice = 0
                    }

                    if (condition == getString(R.string.on)) {
                        currentChoice = 1
                    }

                    builder.setSingleChoiceItems(buttons, currentChoice) { dialogInterface, i ->
                        options[3] =
                            createItem(getString(R.string.indicator_bars), buttons.get(i) as String)
                        adapter!!.notifyDataSetChanged()
                        thisSetting2!!.indicators = i
                        db!!.updateSettings("indicators", "" + i)
                        dialogInterface.dismiss()
                    }
                    return builder.create()
                }
                9 -> {
                    val buttons =
                        arrayOf<CharSequence>(getString(R.string.off), getString(R.string.on))
                    builder = Builder(activity)
                    builder.setTitle(getString(R.string.trend_line))
                    // graph[0] is the trend row and graph[1] the low-weight row, in the order
                    // setAdapter adds them.
                    condition = graph[0][ITEM_CAPTION] as String?
                    if (condition == null) {
                        error("Required value was null.")
                    }

                    if (condition == getString(R.string.off)) {
                        currentChoice = 0
                    }

                    if (condition == getString(R.string.on)) {
                        currentChoice = 1
                    }

                    builder.setSingleChoiceItems(buttons, currentChoice) { dialogInterface, i ->
                        graph[0] = createItem(getString(R.string.trend_line), buttons.get(i) as String)
                        adapter!!.notifyDataSetChanged()
                        thisSetting2!!.trend = i
                        db!!.updateSettings("trend", "" + i)
                        dialogInterface.dismiss()
                    }
                    return builder.create()
                }
                10 -> {
                    val buttons =
                        arrayOf<CharSequence>(getString(R.string.off), getString(R.string.on))
                    builder = Builder(activity)
                    builder.setTitle(getString(R.string.low_weight))
                    condition = graph[1][ITEM_CAPTION] as String?
                    if (condition == null) {
                        error("Required value was null.")
                    }
                    if (condition == getString(R.string.off)) {
                        currentChoice = 0
                    }
                    if (condition == getString(R.string.on)) {
                        currentChoice = 1
                    }
                    builder.setSingleChoiceItems(buttons, currentChoice) { dialogInterface, i ->
                        graph[1] =
                            createItem(getString(R.string.low_weight), buttons.get(i) as String)
                        adapter!!.notifyDataSetChanged()
                        thisSetting2!!.low = i
                        db!!.updateSettings("low", "" + i)
                        dialogInterface.dismiss()
                    }
                    return builder.create()
                }
                else -> {
                    // Any other id gives an empty dialog with no title or choices.
                    builder = Builder(activity)
                    return builder.create()
                }
            }
        }
    }

    /**
     * Static state shared by the fragment and the dialog fragment: the row lists, their adapter,
     * the pending-lock flag and the settings reference. It persists while the process lives.
     */
    companion object {
        const val ITEM_TITLE = "title"
        const val ITEM_CAPTION = "caption"
        /**
         * Replaced on every setAdapter call. It is null until the first call, and the dialogs' !!
         * throws if one is shown before then.
         */
        var adapter: SeparatedListAdapter? = null
        var privacy: MutableList<Map<String, *>> =
            LinkedList<Map<String, *>>()
        var options: MutableList<Map<String, *>> =
            LinkedList<Map<String, *>>()
        var graph: MutableList<Map<String, *>> =
            LinkedList<Map<String, *>>()
        var integration: MutableList<Map<String, *>> =
            LinkedList<Map<String, *>>()
        /**
         * 1 while a lock switched on from the dialog is waiting for LockScreen's result, otherwise
         * 0.
         */
        var flag = 0
        var thisSetting2: Settings? = null
        /**
         * Builds one row keyed by ITEM_TITLE and ITEM_CAPTION, the keys the SimpleAdapters map to
         * the title and caption views.
         */
        fun createItem(title: String?, caption: String?): Map<String, *> {
            val item: MutableMap<String, String?> = HashMap()
            item[ITEM_TITLE] = title
            item[ITEM_CAPTION] = caption
            return item
        }

        /**
         * Used both to turn the lock on and to change the PIN; in both cases the type extra is 22.
         */
        fun showLockScreen(c: Context?): Intent {
            val intent = Intent(c, LockScreen::class.java)
            val bundle = Bundle()
            bundle.putInt("type", 22)
            intent.putExtras(bundle)
            return intent
        }
    }
}
