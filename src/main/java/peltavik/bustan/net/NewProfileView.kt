/*
 * Lets the user create a profile or edit the current one, then saves it to the profiles table and
 * to the in-memory lists kept in Globals. onCreate builds three captioned sections (profile
 * details, weight objective, options) as title/caption maps in companion lists, and a
 * SeparatedListAdapter shows them; editing adds a delete row. Tapping a row opens a
 * MyAlertDialogFragment whose integer code picks the picker. Each picker writes both the caption
 * at a fixed list index and the matching field of thisProfile, so what is shown and what is saved
 * stay in step. Weights are kept in kilograms, heights in meters and dates in epoch milliseconds;
 * the settings only change how values are shown and entered. All of this lives in companion
 * fields, so onCreate must run before any dialog, date listener or idealWeight touches them.
 */
package peltavik.bustan.net

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import kankan.wheel.widget.OnWheelScrollListener
import kankan.wheel.widget.WheelView
import kankan.wheel.widget.adapters.ArrayWheelAdapter
import kotlin.math.abs

/**
 * Handles both of its buttons in onClick. It keeps no instance fields: everything a dialog or
 * listener needs is pushed into the companion by onCreate.
 */
class NewProfileView : FragmentActivity(), View.OnClickListener {

    /**
     * Reads type from the intent extras. A value of 1 edits the profile at globals.current_Index;
     * any other value builds the same screen with blank captions. Without extras nothing below
     * runs, not even setContentView, so the screen stays empty. c, fm and adapter are stored first
     * because the dialog fragment, the date listeners and idealWeight reach them only through the
     * companion.
     */
    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        c = this
        fm = supportFragmentManager
        adapter = SeparatedListAdapter(this)
        val bundle = intent?.extras
        if (bundle != null) {
            type = bundle.getInt("type")
            val globals = application as Globals
            // thisSetting points at PeltaVikActivity.settings. Every unit branch in this file
            // reads heightUnit and weightUnit from it, and the delete dialog and onClick write the
            // current profile into it.
            thisSetting = PeltaVikActivity.settings
            // thisProfile is a separate working object. The pickers change only it, and the global
            // list gets it only when onClick saves in edit mode.
            thisProfile = Profiles()
            setContentView(R.layout.new_profile_view)
            val textView = findViewById<TextView>(R.id.textView1)
            if (type == 1) {
                val profiles = globals.profiles
                textView.text = getString(R.string.edit_profile)
                // A null profiles list leaves thisProfile as constructed. current_Index comes from
                // Globals and is used here without a range check.
                if (profiles != null) thisProfile?.copy(profiles[globals.current_Index]!!)
                // The same date_format pattern parses these captions again in dialogs 0, 4 and 5,
                // so captions written here must keep that exact shape.
                val df = SimpleDateFormat(getString(R.string.date_format), Locale.getDefault())
                profile = LinkedList()
                profile!!.add(createItem(getString(R.string.name), thisProfile!!.name))
                // birthDate is a Double of epoch milliseconds. DateFormat.format accepts a Number
                // and reads it as milliseconds, so no Date object is built first.
                profile!!.add(createItem(getString(R.string.date_of_birth), df.format(thisProfile!!.birthDate)))
                // heightUnit 0 shows feet and inches. Null or any other value shows meters with
                // two decimals in the locale's separator: 1.75 becomes "1.75" followed by the
                // meters string. Dialog 6 parses exactly these two shapes.
                if (thisSetting!!.heightUnit == null || thisSetting!!.heightUnit != 0) {
                    profile!!.add(
                        createItem(
                            getString(R.string.height),
                            String.format(
                                Locale.getDefault(),
                                "%3.2f %s", thisProfile!!.height, getString(R.string.meters2)
                            )
                        )
                    )
                } else {
                    // Converts meters to inches at 2.54 cm per inch. The tiny addend keeps a
                    // product such as 68.9999999 from truncating a whole inch short. Example: 1.75
                    // m gives 68.90 inches, so 5 feet and 8 inches, shown as 5, the feet string,
                    // 08 and the inches string.
                    val inches = (thisProfile!!.height * 100.0 + 0.000001) / 2.54
                    val feet = (inches / 12).toInt()
                    profile!!.add(
                        createItem(
                            getString(R.string.height), String.format(
                                Locale.getDefault(),
                                "%d %s %02d %s", feet, getString(R.string.feet2), (inches - feet * 12).toInt(), getString(
                                    R.string.inches2
                                )
                            )
                        )
                    )
                }
                // Gender code 0 is male and any other value female. Dialog 1 stores its choice
                // index with this same meaning.
                if (thisProfile!!.gender == 0) profile!!.add(createItem(getString(R.string.gender), getString(R.string.male))) else profile!!.add(
                    createItem(
                        getString(R.string.gender),
                        getString(R.string.female)
                    )
                )
                // bodyFrame 0 is large, 1 medium and anything else small. idealWeight scales its
                // result by this code.
                if (thisProfile!!.bodyFrame == 0) profile!!.add(
                    createItem(
                        getString(R.string.body_frame),
                        getString(R.string.large)
                    )
                ) else if (thisProfile!!.bodyFrame == 1) profile!!.add(
                    createItem(
                        getString(R.string.body_frame),
                        getString(R.string.medium)
                    )
                ) else profile!!.add(createItem(getString(R.string.body_frame), getString(R.string.small)))
                // Start and target weights are stored in kilograms. weightUnit 1 shows kilograms,
                // 0 shows pounds, and null or any other value shows stones plus pounds.
                weight = LinkedList()
                var h1 = thisProfile!!.startWeight
                if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                    if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 0) {
                        // Stone display converts to pounds, truncates to whole pounds and divides
                        // by 14; the remainder keeps the fractional pounds. Example: 80 kg is
                        // 176.37 lb, giving 12 stones and 8.4 pounds.
                        val wghtP = (h1 * 2.20462 + 0.0001).toInt() / 14
                        val wghtSP = h1 * 2.20462 + 0.0001 - wghtP * 14
                        weight!!.add(
                            createItem(
                                getString(R.string.start_weight),
                                String.format(
                                    Locale.getDefault(),
                                    "%d%s %3.1f%s", wghtP, getString(
                                        R.string.sts
                                    ), wghtSP, getString(R.string.lbs)
                                )
                            )
                        )
                    } else {
                        // Pounds only: 80 kg times 2.20462 shows as 176.4 with the lbs string.
                        weight!!.add(
                            createItem(
                                getString(R.string.start_weight),
                                String.format(
                                    Locale.getDefault(),
                                    "%3.1f %s", h1 * 2.20462, getString(R.string.lbs)
                                )
                            )
                        )
                    }
                } else {
                    weight!!.add(
                        createItem(
                            getString(R.string.start_weight),
                            String.format(Locale.getDefault(), "%3.1f %s", h1, getString(R.string.kgs))
                        )
                    )
                }
                // Start date is shown from its stored milliseconds with the same formatter as the
                // birth date.
                weight!!.add(createItem(getString(R.string.start_date), df.format(thisProfile!!.startDate)))
                // Target weight reuses h1 and repeats the three unit branches used for the start
                // weight.
                h1 = thisProfile!!.targetWeight
                if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                    if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 0) {
                        val wghtP = (h1 * 2.20462 + 0.0001).toInt() / 14
                        val wghtSP = h1 * 2.20462 + 0.0001 - wghtP * 14
                        weight!!.add(
                            createItem(
                                getString(R.string.target_weight),
                                String.format(
                                    Locale.getDefault(),
                                    "%d%s %3.1f%s", wghtP, getString(
                                        R.string.sts
                                    ), wghtSP, getString(R.string.lbs)
                                )
                            )
                        )
                    } else {
                        weight!!.add(
                            createItem(
                                getString(R.string.target_weight),
                                String.format(
                                    Locale.getDefault(),
                                    "%3.1f %s", h1 * 2.20462, getString(R.string.lbs)
                                )
                            )
                        )
                    }
                } else {
                    weight!!.add(
                        createItem(
                            getString(R.string.target_weight),
                            String.format(Locale.getDefault(), "%3.1f %s", h1, getString(R.string.kgs))
                        )
                    )
                }
                // The target date is formatted the same way and is later parsed back by dialog 5.
                weight!!.add(createItem(getString(R.string.target_date), df.format(thisProfile!!.targetDate)))
                option = LinkedList()
                // lifeStyle codes 0 to 4 follow the order of the choices in dialog 11. A code
                // outside that range adds no Lifestyle row at all.
                if (thisProfile!!.lifeStyle == 0) option!!.add(
                    createItem(
                        getString(R.string.Lifestyle),
                        getString(R.string.sedentary)
                    )
                ) else if (thisProfile!!.lifeStyle == 1) option!!.add(
                    createItem(
                        getString(R.string.Lifestyle),
                        getString(R.string.lightly)
                    )
                ) else if (thisProfile!!.lifeStyle == 2) option!!.add(
                    createItem(
                        getString(R.string.Lifestyle),
                        getString(R.string.moderate)
                    )
                ) else if (thisProfile!!.lifeStyle == 3) option!!.add(
                    createItem(
                        getString(R.string.Lifestyle),
                        getString(R.string.active)
                    )
                ) else if (thisProfile!!.lifeStyle == 4) option!!.add(
                    createItem(
                        getString(R.string.Lifestyle),
                        getString(R.string.extra)
                    )
                )
                // themeColor codes 0 to 9 follow the order of the options in dialog 12, so both
                // lists must change together.
                if (thisProfile!!.themeColor == 0) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.default1)
                    )
                ) else if (thisProfile!!.themeColor == 1) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.blue)
                    )
                ) else if (thisProfile!!.themeColor == 2) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.pink)
                    )
                ) else if (thisProfile!!.themeColor == 3) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.orange)
                    )
                ) else if (thisProfile!!.themeColor == 4) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.brown)
                    )
                ) else if (thisProfile!!.themeColor == 5) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.gray)
                    )
                ) else if (thisProfile!!.themeColor == 6) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.green)
                    )
                ) else if (thisProfile!!.themeColor == 7) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.cyan)
                    )
                ) else if (thisProfile!!.themeColor == 8) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.red)
                    )
                ) else if (thisProfile!!.themeColor == 9) option!!.add(
                    createItem(
                        getString(R.string.theme),
                        getString(R.string.violet)
                    )
                )
            } else {
                // New profile: every profile and weight caption starts as an empty string. The
                // dialogs read an empty caption as "no value yet" and open on their own defaults.
                // Lifestyle and Theme start on their first choices.
                textView.setText(R.string.new_profile)
                profile = LinkedList()
                profile!!.add(createItem(getString(R.string.name), ""))
                profile!!.add(createItem(getString(R.string.date_of_birth), ""))
                profile!!.add(createItem(getString(R.string.height), ""))
                profile!!.add(createItem(getString(R.string.gender), ""))
                profile!!.add(createItem(getString(R.string.body_frame), ""))
                weight = LinkedList()
                weight!!.add(createItem(getString(R.string.start_weight), ""))
                weight!!.add(createItem(getString(R.string.start_date), ""))
                weight!!.add(createItem(getString(R.string.target_weight), ""))
                weight!!.add(createItem(getString(R.string.target_date), ""))
                option = LinkedList()
                option!!.add(createItem(getString(R.string.Lifestyle), getString(R.string.sedentary)))
                option!!.add(createItem(getString(R.string.theme), getString(R.string.default1)))
            }
            // Each section gets its own SimpleAdapter over a companion list. The pickers replace
            // entries by index and then notify the adapter, so these positions are fixed. In
            // profile: name 0, birth date 1, height 2, gender 3, frame 4. In weight: start weight
            // 0, start date 1, target weight 2, target date 3. In option: lifestyle 0, theme 1.
            adapter!!.addSection(
                getString(R.string.profile_details).uppercase(Locale.getDefault()),
                SimpleAdapter(
                    this, profile, R.layout.list_complex, arrayOf<String>(ITEM_TITLE, ITEM_CAPTION),
                    intArrayOf(R.id.list_item_title, R.id.list_complex_caption)
                )
            )
            adapter!!.addSection(
                getString(R.string.weight_objective).uppercase(Locale.getDefault()),
                SimpleAdapter(
                    this, weight, R.layout.list_complex, arrayOf<String>(ITEM_TITLE, ITEM_CAPTION),
                    intArrayOf(R.id.list_item_title, R.id.list_complex_caption)
                )
            )
            adapter!!.addSection(
                getString(R.string.option).uppercase(Locale.getDefault()),
                SimpleAdapter(
                    this, option, R.layout.list_complex, arrayOf<String>(ITEM_TITLE, ITEM_CAPTION),
                    intArrayOf(R.id.list_item_title, R.id.list_complex_caption)
                )
            )
            // The delete row exists only in edit mode, so position 15 can be tapped only then.
            if (type == 1) adapter!!.addSection(
                "", ArrayAdapter<String>(
                    this,
                    R.layout.button_item, arrayOf(getString(R.string.delete_profile2))
                )
            )
            // button1 leaves without saving and button2 saves. Both reach onClick, which tells
            // them apart by view id.
            val buttonEx1 = findViewById<Button>(R.id.button1)
            buttonEx1.setOnClickListener(this)
            val buttonEx2 = findViewById<Button>(R.id.button2)
            buttonEx2.setOnClickListener(this)
            val lv = findViewById<ListView>(R.id.listView1)
            lv.setAdapter(adapter)

            // Positions count rows across all sections in the order the adapter presents them. The
            // gaps at 0, 6, 11 and 14 line up with one extra row ahead of each section. So 1 to 5
            // are the profile rows, 7 to 10 the weight rows, 12 and 13 the options, and 15 the
            // delete row. Each case passes the code of the dialog to build.
            lv.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val calendar = Calendar.getInstance()
                when (position) {
                    1 -> showMyDialog(3)
                    // The date cases reset mYear, mMonth and mDay to today and set the shared
                    // title before the dialog is created. onCreateDialog then replaces the date
                    // fields with the date read from the row's caption.
                    2 -> {
                        mYear = calendar.get(Calendar.YEAR)
                        mMonth = calendar.get(Calendar.MONTH)
                        mDay = calendar.get(Calendar.DAY_OF_MONTH)
                        NewProfileView.title = getString(R.string.date_of_birth)
                        showMyDialog(0)
                    }
                    3 -> showMyDialog(6)
                    4 -> showMyDialog(1)
                    5 -> showMyDialog(2)
                    7 -> showMyDialog(7)
                    8 -> {
                        mYear = calendar.get(Calendar.YEAR)
                        mMonth = calendar.get(Calendar.MONTH)
                        mDay = calendar.get(Calendar.DAY_OF_MONTH)
                        NewProfileView.title = getString(R.string.start_date)
                        showMyDialog(4)
                    }
                    // Target weight goes through the recalculate prompt (dialog 10) first. That
                    // prompt opens the wheel dialog 8 only when the user answers No.
                    9 -> showMyDialog(10)
                    10 -> {
                        mYear = calendar.get(Calendar.YEAR)
                        mMonth = calendar.get(Calendar.MONTH)
                        mDay = calendar.get(Calendar.DAY_OF_MONTH)
                        NewProfileView.title = getString(R.string.target_date)
                        showMyDialog(5)
                    }
                    12 -> showMyDialog(11)
                    13 -> showMyDialog(12)
                    15 -> showMyDialog(9)
                }
            }
        }
    }

    /**
     * Builds every picker of this screen from one integer argument stored under "title". It reads
     * and writes the companion lists, adapter and thisProfile directly, so it works only while
     * that state is set up by onCreate.
     */
    class MyAlertDialogFragment : DialogFragment() {

        /**
         * Adds the fragment through its own transaction. commit throws IllegalStateException once
         * the host has saved its state; that exception is printed here and the dialog simply does
         * not appear.
         */
        override fun show(manager: FragmentManager, tag: String?) {
            try {
                val ft = manager.beginTransaction()
                ft.add(this, tag)
                ft.commit()
            } catch (e: IllegalStateException) {
                println("ABSDIALOGFRAG Exception$e")
            }
        }

        /**
         * Each branch builds its widgets in code and returns a dialog. A confirm handler follows
         * the same three steps in each case: replace the caption at a fixed index, notify the
         * adapter, then set the matching field of thisProfile.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            requireArguments()
            val title = requireArguments().getInt("title")
            val df = SimpleDateFormat(getString(R.string.date_format), Locale.getDefault())
            // sep is the default locale's decimal separator. The height format below puts it
            // between the whole and part numbers, so a NumberFormat for the same locale can read
            // the label back.
            val sep = (DecimalFormat.getInstance() as DecimalFormat).decimalFormatSymbols.decimalSeparator.toString() + ""
            val scale = requireContext().resources.displayMetrics.density
            // Converts 15 dp of padding to pixels with the display density, for example 45 px at
            // density 3.
            val pad = (15 * scale).toInt()
            when (title) {
                0 -> {
                    val calendar = Calendar.getInstance()
                    // Index 1 of profile is the birth date caption. An empty caption opens the
                    // picker on 1980 with today's month and day. A caption that fails to parse
                    // prints the exception and keeps today's full date.
                    val string: String = checkNotNull(profile!![1]["caption"] as String?)
                    if (string == "") {
                        mYear = 1980
                    } else {
                        try {
                            calendar.time = checkNotNull(df.parse(string))
                        } catch (e1: ParseException) {
                            e1.printStackTrace()
                        }
                        mYear = calendar[Calendar.YEAR]
                    }
                    mMonth = calendar[Calendar.MONTH]
                    mDay = calendar[Calendar.DAY_OF_MONTH]
                    // The date picker's title is set to the date string, replacing the title
                    // chosen when the row was tapped.
                    NewProfileView.title = getString(R.string.date)
                    // mDateSetListener receives the chosen date and writes both the caption and
                    // birthDate.
                    val dateChooser = DatePickerDialog(
                        requireActivity(), R.style.MyAlertDialogStyle, mDateSetListener, mYear,
                        mMonth, mDay
                    )
                    dateChooser.setTitle(NewProfileView.title)
                    return dateChooser
                }
                1 -> {
                    val choices: Array<CharSequence> =
                        arrayOf<CharSequence>(getString(R.string.male), getString(R.string.female))
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.gender))
                    // Preselects by comparing the caption with the localized labels. -1 checks
                    // nothing, as for a new profile whose caption is still empty.
                    val value = checkNotNull(profile!![3]["caption"] as String?)
                    var isChecked = -1
                    if (value == getString(R.string.male)) {
                        isChecked = 0
                    }
                    if (value == getString(R.string.female)) {
                        isChecked = 1
                    }
                    // The tapped index becomes the gender code (0 male, 1 female), the same
                    // mapping onCreate uses to build the caption. The dialog closes on the first
                    // tap.
                    builder.setSingleChoiceItems(
                        choices, isChecked
                    ) { dialog, item ->
                        profile!!.set(3, createItem(getString(R.string.gender), choices[item] as String))
                        adapter!!.notifyDataSetChanged()
                        thisProfile!!.gender = item
                        dialog.dismiss()
                    }
                    return builder.create()
                }
                2 -> {
                    val choices: Array<CharSequence> = arrayOf<CharSequence>(
                        getString(R.string.large),
                        getString(R.string.medium), getString(R.string.small)
                    )
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.body_frame))
                    // Reads the frame caption at index 4 and maps it back to 0 large, 1 medium or
                    // 2 small; any other text leaves nothing checked.
                    val value = checkNotNull(profile!![4]["caption"] as String?)
                    var isChecked = -1
                    if (value == getString(R.string.large)) {
                        isChecked = 0
                    }
                    if (value == getString(R.string.medium)) {
                        isChecked = 1
                    }
                    if (value == getString(R.string.small)) {
                        isChecked = 2
                    }
                    // Choice indices 0, 1 and 2 become bodyFrame large, medium and small, the
                    // codes onCreate and idealWeight read.
                    builder.setSingleChoiceItems(
                        choices, isChecked
                    ) { dialog, item ->
                        profile!!.set(4, createItem(getString(R.string.body_frame), choices[item] as String))
                        adapter!!.notifyDataSetChanged()
                        thisProfile!!.bodyFrame = item
                        dialog.dismiss()
                    }
                    return builder.create()
                }
                3 -> {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(R.string.name)
                    // Prefills the field with the name caption. A new profile starts it with an
                    // empty string.
                    val value = profile!![0]["caption"] as String?
                    val input = EditText(requireActivity())
                    input.setText(value)
                    val text = LinearLayout(requireActivity())
                    text.orientation = LinearLayout.VERTICAL
                    text.setBackgroundColor(resources.getColor(R.color.dialogBack2, requireContext().theme))
                    input.gravity = Gravity.CENTER
                    input.textSize = 22f
                    val hl = LinearLayout(requireActivity())
                    hl.orientation = LinearLayout.HORIZONTAL
                    hl.gravity = Gravity.CENTER_HORIZONTAL
                    text.setPadding(pad, pad, pad, pad)
                    text.setBackgroundColor(resources.getColor(R.color.dialogBack, requireContext().theme))
                    hl.setBackgroundColor(resources.getColor(R.color.dialogBack2, requireContext().theme))
                    input.setBackgroundColor(resources.getColor(R.color.dialogBack2, requireContext().theme))
                    input.setTextColor(resources.getColor(R.color.dialogText, requireContext().theme))
                    hl.addView(input)
                    text.addView(hl)
                    builder.setView(text)
                    // Only OK takes the typed text, into both the caption and thisProfile.name.
                    // Cancel leaves both untouched.
                    builder.setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        val newname = input.text
                        profile!!.set(0, createItem(getString(R.string.name), newname.toString()))
                        adapter!!.notifyDataSetChanged()
                        thisProfile!!.name = (newname.toString())
                    }
                    builder.setNegativeButton(
                        R.string.cancel
                    ) { _, _ -> }
                    val d = builder.create()
                    input.requestFocus()
                    // Asks the dialog window to show the soft keyboard as soon as it opens, with
                    // focus already requested on the field.
                    d.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    return d
                }
                4 -> {
                    val calendar = Calendar.getInstance()
                    // Index 1 of weight is the start date caption. An empty caption opens on
                    // today. A caption that does not parse leaves time null, and checkNotNull then
                    // throws IllegalStateException.
                    val string: String = checkNotNull(weight!![1]["caption"] as String?)
                    val time: Date? = if (string == "") calendar.time else {
                        try {
                            df.parse(string)
                        } catch (e1: ParseException) {
                            e1.printStackTrace()
                            null
                        }
                    }
                    calendar.time = checkNotNull(time)
                    mYear = calendar[Calendar.YEAR]
                    mMonth = calendar[Calendar.MONTH]
                    mDay = calendar[Calendar.DAY_OF_MONTH]
                    // sDateSetListener applies the choice to the start date and may also fill in
                    // the target weight and date.
                    val dateChooser = DatePickerDialog(
                        requireActivity(), R.style.MyAlertDialogStyle, sDateSetListener, mYear,
                        mMonth, mDay
                    )
                    dateChooser.setTitle(NewProfileView.title)
                    return dateChooser
                }
                5 -> {
                    val calendar = Calendar.getInstance()
                    // Target date at index 3 of weight, with the same empty and unparsable cases
                    // as the start date.
                    val string: String = checkNotNull(weight!![3]["caption"] as String?)
                    val time: Date? = if (string == "") calendar.time else {
                        try {
                            df.parse(string)
                        } catch (e1: ParseException) {
                            e1.printStackTrace()
                            null
                        }
                    }
                    calendar.time = checkNotNull(time)
                    mYear = calendar[Calendar.YEAR]
                    mMonth = calendar[Calendar.MONTH]
                    mDay = calendar[Calendar.DAY_OF_MONTH]
                    // tDateSetListener writes the target date caption and targetDate. onClick
                    // later rejects a target date before the start date.
                    val dateChooser = DatePickerDialog(
                        requireActivity(), R.style.MyAlertDialogStyle, tDateSetListener, mYear,
                        mMonth, mDay
                    )
                    dateChooser.setTitle(NewProfileView.title)
                    return dateChooser
                }
                6 -> {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.height))
                    val wholes: Array<String>
                    val parts: Array<String>
                    val format: String
                    // Meters mode offers 0 to 2 whole meters and 0 to 99 centimeters. Feet mode
                    // offers 0 to 9 feet and 0 to 11 inches. In both, item i shows the number i,
                    // so currentItem can be set straight from a value below.
                    if (thisSetting!!.heightUnit == null || thisSetting!!.heightUnit != 0) {
                        wholes = arrayOf("0", "1", "2")
                        parts = Array(100) { "" }
                        for (i in 0..99) {
                            parts[i] = "" + i
                        }
                        // Example with a "." separator: the format applied to 1 and 75 gives
                        // "1.75" and the meters string, the same shape onCreate shows.
                        format = "%d$sep%02d " + getString(R.string.meters2)
                    } else {
                        wholes = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                        parts = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")
                        // Feet format, e.g. 5 and 8 give 5, the feet string, 08 and the inches
                        // string, again matching onCreate's caption.
                        format = "%d " + getString(R.string.feet2) + " %02d " + getString(R.string.inches2)
                    }
                    val wholeWheel = WheelView(requireActivity())
                    val partWheel = WheelView(requireActivity())
                    val text = LinearLayout(requireActivity())
                    text.orientation = LinearLayout.VERTICAL
                    text.setBackgroundColor(resources.getColor(R.color.dialogBack2, requireContext().theme))
                    val textsize = TextView(requireActivity())
                    textsize.gravity = Gravity.CENTER
                    textsize.textSize = 22f
                    text.addView(textsize)
                    val hl = LinearLayout(requireActivity())
                    hl.orientation = LinearLayout.HORIZONTAL
                    hl.gravity = Gravity.CENTER_HORIZONTAL
                    hl.setPadding(pad, pad, pad, pad)
                    text.setPadding(pad, pad, pad, pad)
                    wholeWheel.minimumWidth = (45 * scale).toInt()
                    partWheel.minimumWidth = (60 * scale).toInt()
                    text.setBackgroundColor(resources.getColor(R.color.dialogBack, requireContext().theme))
                    textsize.setBackgroundColor(resources.getColor(R.color.dialogBack2, requireContext().theme))
                    textsize.setTextColor(resources.getColor(R.color.dialogText, requireContext().theme))
                    hl.addView(wholeWheel)
                    hl.addView(partWheel)
                    text.addView(hl)
                    builder.setView(text)
                    val adapter0 =
                        ArrayWheelAdapter(
                            requireActivity(), wholes
                        )
                    val adapter1 =
                        ArrayWheelAdapter(
                            requireActivity(), parts
                        )
                    adapter0.setTextSize(24)
                    wholeWheel.viewAdapter = adapter0
                    partWheel.viewAdapter = adapter1
                    wholeWheel.visibleItems = 5
                    // Index 2 of profile is the height caption. An empty caption opens at 1.60 m,
                    // or at 5 ft 5 in when heightUnit is 0.
                    val na: String = checkNotNull(profile!![2]["caption"] as String?)
                    val wholeValue: Int
                    val partValue: Int
                    if (na == "") {
                        if (thisSetting!!.heightUnit == null || thisSetting!!.heightUnit != 0) {
                            wholeValue = 1
                            partValue = 60
                        } else {
                            wholeValue = 5
                            partValue = 5
                        }
                    } else {
                        // Turns the caption into one decimal number. A feet caption has its feet
                        // string replaced by the separator, so 5 ft 08 in becomes 5.08; a meter
                        // caption just loses its unit, giving 1.75. If parsing fails, v2 stays 0.0
                        // and both wheels start at 0.
                        var nastring = na.replace(" " + getString(R.string.feet2) + " ", sep)
                        nastring = nastring.replace(getString(R.string.inches2), "")
                        nastring = nastring.replace(getString(R.string.meters2), "")
                        nastring = nastring.replace(" ", "")
                        val nformat =
                            NumberFormat.getInstance(Locale.getDefault())
                        var v2 = 0.0
                        try {
                            v2 = nformat.parse(nastring)!!.toDouble()
                        } catch (e1: ParseException) {
                            e1.printStackTrace()
                        }
                        // The part is always two decimal digits, so times 100 separates it: 5.08
                        // gives 5 and 8, 1.75 gives 1 and 75. The tiny addend matters because 1.15
                        // × 100 is 114.99999999999999 in double arithmetic, which would otherwise
                        // truncate to a part of 14.
                        wholeValue = ((v2 * 100 + 0.000001) / 100).toInt()
                        partValue = (v2 * 100 + 0.000001 - wholeValue * 100).toInt()
                    }
                    // The first label uses the same format as the scroll listeners, so it always
                    // reads whole number, separator or feet string, then a two-digit part.
                    textsize.text = String.format(format, wholeValue, partValue)
                    textsize.setTextColor(resources.getColor(R.color.dialogText, requireContext().theme))
                    wholeWheel.currentItem = wholeValue
                    partWheel.currentItem = partValue
                    // Each listener rebuilds the label when scrolling ends, reading the other
                    // wheel's current item. The label, not the wheels, is what OK parses, so it
                    // must always be in step with them.
                    wholeWheel.addScrollingListener(object : OnWheelScrollListener {
                        override fun onScrollingStarted(wheel: WheelView) {}

                        override fun onScrollingFinished(wheel: WheelView) {
                            textsize.text = String.format(
                                format,
                                wholes[wheel.currentItem].toInt(),
                                parts[partWheel.currentItem].toInt()
                            )
                        }
                    })
                    partWheel.addScrollingListener(object : OnWheelScrollListener {
                        override fun onScrollingStarted(wheel: WheelView) {}

                        override fun onScrollingFinished(wheel: WheelView) {
                            textsize.text = String.format(
                                format,
                                wholes[wholeWheel.currentItem].toInt(),
                                parts[wheel.currentItem].toInt()
                            )
                        }
                    })
                    // OK copies the label into the height caption, then parses it back as above.
                    // Meters are rebuilt as (whole*100+part)/100; feet and inches as
                    // (whole*12+part)*2.54/100. Example: 5 ft 08 in is 68 inches, stored as 1.7272
                    // m.
                    builder.setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        profile!!.set(2, createItem(getString(R.string.height), textsize.text.toString()))
                        adapter!!.notifyDataSetChanged()
                        var hstring = textsize.text.toString().replace(
                            " " + getString(R.string.feet2) + " ",
                            sep
                        )
                        hstring = hstring.replace(" " + getString(R.string.inches2), "")
                        hstring = hstring.replace(" " + getString(R.string.meters2), "")
                        hstring = hstring.replace(" ", "")
                        val nformat =
                            NumberFormat.getInstance(Locale.getDefault())
                        var v2 = 0.0
                        try {
                            v2 = nformat.parse(hstring)!!.toDouble()
                        } catch (e1: ParseException) {
                            e1.printStackTrace()
                        }
                        val whole = ((v2 * 100 + 0.000001) / 100).toInt()
                        val part = (v2 * 100 + 0.000001 - whole * 100).toInt()
                        if (thisSetting!!.heightUnit == null || thisSetting!!.heightUnit != 0) v2 =
                            (whole * 100 + part) / 100.0 else v2 = (whole * 12 + part) * 2.54 / 100
                        thisProfile!!.height = v2
                    }
                    builder.setNegativeButton(
                        R.string.cancel
                    ) { _, _ -> }
                    return builder.create()
                }
                7 -> {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.weight))
                    // kilos holds the whole number in the shown unit, pounds the tenth digit, and
                    // stones the stone count. The stones wheel is added to the layout only in
                    // stone mode.
                    val kilos = WheelView(requireActivity())
                    val pounds = WheelView(requireActivity())
                    val stones = WheelView(requireActivity())
                    val text = LinearLayout(requireActivity())
                    text.orientation = LinearLayout.VERTICAL
                    text.setBackgroundColor(resources.getColor(R.color.dialogBack2, requireContext().theme))
                    val textsize = TextView(requireActivity())
                    textsize.gravity = Gravity.CENTER
                    textsize.textSize = 22f
                    text.addView(textsize)
                    val hl = LinearLayout(requireActivity())
                    hl.orientation = LinearLayout.HORIZONTAL
                    hl.gravity = Gravity.CENTER_HORIZONTAL
                    text.setPadding(pad, pad, pad, pad)
                    hl.setPadding(pad, pad, pad, pad)
                    kilos.minimumWidth = (90 * scale).toInt()
                    pounds.minimumWidth = (45 * scale).toInt()
                    val stWidth = (60 * scale).toInt()
                    stones.minimumWidth = stWidth
                    text.setBackgroundColor(resources.getColor(R.color.dialogBack, requireContext().theme))
                    textsize.setBackgroundColor(resources.getColor(R.color.dialogBack2, requireContext().theme))
                    textsize.setTextColor(resources.getColor(R.color.dialogText, requireContext().theme))
                    // kgCount sets how many whole-number items kilos offers: 0 to 999 normally,
                    // and 0 to 13 in stone mode, where it holds the pounds left after whole
                    // stones.
                    var kgCount = 1000
                    val text2: String
                    // weightUnit 1 labels kilograms and 0 pounds. Any other value labels stones
                    // plus pounds and adds the stones wheel first, so it sits leftmost.
                    if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                        if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 0) {
                            kilos.minimumWidth = stWidth
                            text2 =
                                "%d" + getString(R.string.sts) + " %3.01f " + getString(R.string.lbs)
                            hl.addView(stones)
                            kgCount = 14
                        } else {
                            text2 = "%3.01f " + getString(R.string.lbs)
                        }
                    } else {
                        text2 = "%3.01f " + getString(R.string.kgs)
                    }
                    hl.addView(kilos)
                    hl.addView(pounds)
                    text.addView(hl)
                    builder.setView(text)
                    // Item i of kg, st and sts is the string of i, so a wheel's position equals
                    // its value: kg for the whole number, st for the tenth, sts for 0 to 65
                    // stones.
                    val kg = Array(kgCount) { "" }
                    for (i in 0..kg.size - 1) {
                        kg[i] = "" + i
                    }
                    val sts = Array(66) { "" }
                    for (i in 0..sts.size - 1) {
                        sts[i] = "" + i
                    }
                    val st = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                    val adapter0 =
                        ArrayWheelAdapter(requireActivity(), kg)
                    val adapter1 =
                        ArrayWheelAdapter(requireActivity(), st)
                    val adapter2 =
                        ArrayWheelAdapter(requireActivity(), sts)
                    adapter0.setTextSize(24)
                    kilos.viewAdapter = adapter0
                    pounds.viewAdapter = adapter1
                    stones.viewAdapter = adapter2
                    kilos.visibleItems = 5
                    // Index 0 of weight is the start weight caption. When empty, the wheels open
                    // at 175.5 in the pound-based units or 80.5 kg. Otherwise the stored kilograms
                    // are converted to pounds unless the unit is kilograms, then split into a
                    // whole part and a tenth: 80 kg is 176.37 lb, giving 176 and 3.
                    val na: String = checkNotNull(weight!![0]["caption"] as String?)
                    val wghtP: Int
                    val wghtSP: Int
                    if (na == "") {
                        if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                            wghtP = 175
                        } else {
                            wghtP = 80
                        }
                        wghtSP = 5
                    } else {
                        var v2: Double = thisProfile!!.startWeight
                        if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                            v2 = v2 * 2.20462
                        }
                        wghtP = ((v2 * 10.0 + 0.000001) / 10.0).toInt()
                        wghtSP = (v2 * 10.0 + 0.000001 - wghtP * 10).toInt()
                    }
                    // Stone mode (weightUnit 2) splits the whole pounds into stones and leftover
                    // pounds. 176 gives 12 stones and 8, so the label reads 12 stones 8.3 pounds
                    // and the wheels sit at 12, 8 and 3.
                    if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 2) {
                        textsize.text = String.format(text2, wghtP + wghtSP.toDouble() / 10)
                        kilos.currentItem = wghtP
                        pounds.currentItem = wghtSP
                    } else {
                        val stp = wghtP / 14
                        val stsp = wghtP - stp * 14
                        textsize.text = String.format(text2, stp, stsp + wghtSP.toDouble() / 10)
                        kilos.currentItem = stsp
                        pounds.currentItem = wghtSP
                        stones.currentItem = stp
                    }

                    // Builds the label shown above the wheels from the selected items
                    fun weightLabel(stoneItem: Int, kiloItem: Int, decimalItem: Int): String {
                        // Adds the tenth from st to the whole number from kg, e.g. items 8 and 3
                        // give 8.3.
                        val value = kg[kiloItem].toInt() + st[decimalItem].toInt() / 10.0
                        return if (thisSetting!!.weightUnit == 2) String.format(
                            text2,
                            sts[stoneItem].toInt(),
                            value
                        ) else String.format(text2, value)
                    }

                    // The three listeners differ only in which argument comes from the wheel that
                    // just stopped; the others are read from their current items.
                    kilos.addScrollingListener(object : OnWheelScrollListener {
                        override fun onScrollingStarted(wheel: WheelView) {}

                        override fun onScrollingFinished(wheel: WheelView) {
                            textsize.text = weightLabel(stones.currentItem, wheel.currentItem, pounds.currentItem)
                        }
                    })
                    pounds.addScrollingListener(object : OnWheelScrollListener {
                        override fun onScrollingStarted(wheel: WheelView) {}

                        override fun onScrollingFinished(wheel: WheelView) {
                            textsize.text = weightLabel(stones.currentItem, kilos.currentItem, wheel.currentItem)
                        }
                    })
                    stones.addScrollingListener(object : OnWheelScrollListener {
                        override fun onScrollingStarted(wheel: WheelView) {}

                        override fun onScrollingFinished(wheel: WheelView) {
                            textsize.text = weightLabel(wheel.currentItem, kilos.currentItem, pounds.currentItem)
                        }
                    })
                    // OK stores the label as the caption, then turns it back into kilograms.
                    // Kilogram labels are taken as is and pound labels divided by 2.20462. Stone
                    // labels are split around the stones string. A label that fails to parse
                    // leaves 0.0, which onClick counts as missing.
                    builder.setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        weight!!.set(0, createItem(getString(R.string.start_weight), textsize.text.toString()))
                        adapter!!.notifyDataSetChanged()
                        val t = textsize.text.toString().replace(
                            " " + getString(R.string.lbs), ""
                        )
                        val result = t.replace(" " + getString(R.string.kgs), "")
                        val nformat = NumberFormat.getInstance(Locale.getDefault())
                        var v2 = 0.0
                        var v3 = 0.0
                        if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                            if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 0) {
                                if (thisSetting!!.weightUnit != null && thisSetting!!.weightUnit == 2) {
                                    // The pounds part starts one character after the stones
                                    // string, skipping the space the format puts there. Example:
                                    // 12, the stones string, then 8.3 gives (12*14+8.3)/2.20462,
                                    // about 79.97 kg.
                                    val splitIndex =
                                        result.indexOf(getString(R.string.sts))
                                    val split1 = result.substring(0, splitIndex)
                                    val split2 = result.substring(
                                        splitIndex + getString(R.string.sts).length
                                                + 1, result.length
                                    )
                                    try {
                                        v2 = nformat.parse(split1)!!.toDouble()
                                        v3 = nformat.parse(split2)!!.toDouble()
                                    } catch (e1: ParseException) {
                                        e1.printStackTrace()
                                    }
                                    v2 = (v2 * 14 + v3) / 2.20462 + 0.000001
                                }
                            } else {
                                try {
                                    v2 = nformat.parse(result)!!.toDouble() / 2.20462 + 0.000001
                                } catch (e1: ParseException) {
                                    e1.printStackTrace()
                                }
                            }
                        } else {
                            try {
                                v2 = nformat.parse(result)!!.toDouble()
                            } catch (e1: ParseException) {
                                e1.printStackTrace()
                            }
                        }
                        // startWeight is always stored in kilograms, whatever unit the label used.
                        thisProfile!!.startWeight = (v2)
                    }
                    builder.setNegativeButton(
                        R.string.cancel
                    ) { _, _ -> }
                    return builder.create()
                }
                // Same wheel dialog as case 7, for the target weight at caption index 2 and
                // thisProfile.targetWeight. Here kilos always offers 1000 items, in stone mode
                // too.
                8 -> {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.weight))
                    val kilos = WheelView(requireActivity())
                    val pounds = WheelView(requireActivity())
                    val stones = WheelView(requireActivity())
                    val text = LinearLayout(requireActivity())
                    text.orientation = LinearLayout.VERTICAL
                    text.setBackgroundColor(resources.getColor(R.color.dialogBack2, requireContext().theme))
                    val textsize = TextView(requireActivity())
                    textsize.gravity = Gravity.CENTER
                    textsize.textSize = 22f
                    text.addView(textsize)
                    val hl = LinearLayout(requireActivity())
                    hl.orientation = LinearLayout.HORIZONTAL
                    hl.gravity = Gravity.CENTER_HORIZONTAL
                    hl.setPadding(pad, pad, pad, pad)
                    text.setPadding(pad, pad, pad, pad)
                    kilos.minimumWidth = (90 * scale).toInt()
                    pounds.minimumWidth = (45 * scale).toInt()
                    val stWidth = (60 * scale).toInt()
                    stones.minimumWidth = stWidth
                    text.setBackgroundColor(resources.getColor(R.color.dialogBack, requireContext().theme))
                    textsize.setBackgroundColor(resources.getColor(R.color.dialogBack2, requireContext().theme))
                    textsize.setTextColor(resources.getColor(R.color.dialogText, requireContext().theme))
                    val text2: String
                    if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                        if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 0) {
                            kilos.minimumWidth = stWidth
                            text2 =
                                "%d" + getString(R.string.sts) + " %3.01f " + getString(R.string.lbs)
                            hl.addView(stones)
                        } else {
                            text2 = "%3.01f " + getString(R.string.lbs)
                        }
                    } else {
                        text2 = "%3.01f " + getString(R.string.kgs)
                    }
                    hl.addView(kilos)
                    hl.addView(pounds)
                    text.addView(hl)
                    builder.setView(text)
                    val kg = Array(1000) { "" }
                    for (i in 0..kg.size - 1) {
                        kg[i] = "" + i
                    }
                    val sts = Array(66) { "" }
                    for (i in 0..sts.size - 1) {
                        sts[i] = "" + i
                    }
                    val st = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                    val adapter0 =
                        ArrayWheelAdapter(requireActivity(), kg)
                    val adapter1 =
                        ArrayWheelAdapter(requireActivity(), st)
                    val adapter2 =
                        ArrayWheelAdapter(requireActivity(), sts)
                    adapter0.setTextSize(24)
                    kilos.viewAdapter = adapter0
                    pounds.viewAdapter = adapter1
                    stones.viewAdapter = adapter2
                    kilos.visibleItems = 5
                    // An empty target caption opens at the same 175.5 lb or 80.5 kg default.
                    // Otherwise the stored targetWeight is split into whole and tenth as in case
                    // 7.
                    val na: String = checkNotNull(weight!![2]["caption"] as String?)
                    val wghtP: Int
                    val wghtSP: Int
                    if (na == "") {
                        if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                            wghtP = 175
                        } else {
                            wghtP = 80
                        }
                        wghtSP = 5
                    } else {
                        var v2: Double = thisProfile!!.targetWeight
                        if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                            v2 = v2 * 2.20462
                        }
                        wghtP = ((v2 * 10.0 + 0.000001) / 10.0).toInt()
                        wghtSP = (v2 * 10.0 + 0.000001 - wghtP * 10).toInt()
                    }
                    if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 2) {
                        textsize.text = String.format(text2, wghtP + wghtSP.toDouble() / 10)
                        kilos.currentItem = wghtP
                        pounds.currentItem = wghtSP
                    } else {
                        val stp = wghtP / 14
                        val stsp = wghtP - stp * 14
                        textsize.text = String.format(text2, stp, stsp + wghtSP.toDouble() / 10)
                        kilos.currentItem = stsp
                        pounds.currentItem = wghtSP
                        stones.currentItem = stp
                    }

                    // Builds the label shown above the wheels from the selected items
                    fun weightLabel(stoneItem: Int, kiloItem: Int, decimalItem: Int): String {
                        val value = kg[kiloItem].toInt() + st[decimalItem].toInt() / 10.0
                        return if (thisSetting!!.weightUnit == 2) String.format(
                            text2,
                            sts[stoneItem].toInt(),
                            value
                        ) else String.format(text2, value)
                    }

                    // All three listeners read the current item of every wheel, so the label comes
                    // out the same whichever wheel moved.
                    kilos.addScrollingListener(object : OnWheelScrollListener {
                        override fun onScrollingStarted(wheel: WheelView) {}

                        override fun onScrollingFinished(wheel: WheelView) {
                            textsize.text = weightLabel(stones.currentItem, kilos.currentItem, pounds.currentItem)
                        }
                    })
                    pounds.addScrollingListener(object : OnWheelScrollListener {
                        override fun onScrollingStarted(wheel: WheelView) {}

                        override fun onScrollingFinished(wheel: WheelView) {
                            textsize.text = weightLabel(stones.currentItem, kilos.currentItem, pounds.currentItem)
                        }
                    })
                    stones.addScrollingListener(object : OnWheelScrollListener {
                        override fun onScrollingStarted(wheel: WheelView) {}

                        override fun onScrollingFinished(wheel: WheelView) {
                            textsize.text = weightLabel(stones.currentItem, kilos.currentItem, pounds.currentItem)
                        }
                    })
                    // Parsing mirrors case 7 and stores kilograms in targetWeight. The target date
                    // is left as it is.
                    builder.setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        weight!!.set(2, createItem(getString(R.string.target_weight), textsize.text.toString()))
                        adapter!!.notifyDataSetChanged()
                        val t = textsize.text.toString().replace(
                            " " + getString(R.string.lbs), ""
                        )
                        val result = t.replace(" " + getString(R.string.kgs), "")
                        val nformat = NumberFormat.getInstance(Locale.getDefault())
                        var v2 = 0.0
                        var v3 = 0.0
                        if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                            if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 0) {
                                if (thisSetting!!.weightUnit != null && thisSetting!!.weightUnit == 2) {
                                    val splitIndex =
                                        result.indexOf(getString(R.string.sts))
                                    val split1 = result.substring(0, splitIndex)
                                    val split2 = result.substring(
                                        splitIndex + getString(R.string.sts).length
                                                + 1, result.length
                                    )
                                    try {
                                        v2 = nformat.parse(split1)!!.toDouble()
                                        v3 = nformat.parse(split2)!!.toDouble()
                                    } catch (e1: ParseException) {
                                        e1.printStackTrace()
                                    }
                                    v2 = (v2 * 14 + v3) / 2.20462 + 0.000001
                                }
                            } else {
                                try {
                                    v2 = nformat.parse(result)!!.toDouble() / 2.20462 + 0.000001
                                } catch (e1: ParseException) {
                                    e1.printStackTrace()
                                }
                            }
                        } else {
                            try {
                                v2 = nformat.parse(result)!!.toDouble()
                            } catch (e1: ParseException) {
                                e1.printStackTrace()
                            }
                        }
                        thisProfile!!.targetWeight = v2
                    }
                    builder.setNegativeButton(
                        R.string.cancel
                    ) { _, _ -> }
                    return builder.create()
                }
                // Confirms deleting the profile being edited. Cancel does nothing.
                9 -> {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.delete_profile))
                    builder.setMessage(getString(R.string.delete_profile_message))
                    builder.setNegativeButton(
                        R.string.cancel
                    ) { _, _ -> }
                    builder.setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        val mDbHelper = DataBaseHelper.getInstance(requireActivity())
                        synchronized("lockdb") {
                            mDbHelper!!.openDataBase()
                            val values = ContentValues()
                            values.put("isDeleted", 1)
                            values.put("syncStatus", 1)
                            mDbHelper.myDataBase!!.update("profiles", values, "GUID=?", arrayOf(thisProfile!!.GUID))
                            mDbHelper.myDataBase!!.update("history", values, "profileGUID=?", arrayOf(thisProfile!!.GUID))
                            mDbHelper.close()
                        }
                        val g =
                            requireActivity().application as Globals
                        // A positive sync frequency creates a Sync and resets its timer to that
                        // frequency.
                        if (g.settings!![0].syncFreq!! > 0) {
                            val s =
                                Sync(requireActivity(), g)
                            s.changeTimer(g.settings!![0].syncFreq!!.toLong())
                        }
                        // Removes the current profile and its history entries from the in-memory
                        // lists, matched by current_guid.
                        val prof = g.profiles
                        val hist = g.history
                        var count = 0
                        while (count < prof!!.size) {
                            if (g.profiles!![count].GUID == g.current_guid) prof.removeAt(count)
                            count++
                        }
                        count = 0
                        // The history loop advances only when it keeps an entry, so consecutive
                        // matching entries are all removed.
                        while (count < hist!!.size) {
                            if ((g.history!![count]!!.profileGUID != null) && (g.history!![count]!!.profileGUID == g.current_guid)) hist.removeAt(
                                count
                            ) else count++
                        }
                        // The first remaining profile becomes current in both thisSetting and
                        // Globals, at index 0. With none left, current_Profile becomes -1 and
                        // current_guid "0".
                        if (prof.size > 0) {
                            val select = g.profiles!![0]
                            thisSetting!!.currentProfile = select.ID
                            g.current_Profile = select.ID
                            thisSetting!!.currentGUID = select.GUID
                            g.current_guid = select.GUID
                            g.current_Index = 0
                        } else {
                            thisSetting!!.currentProfile = -1
                            g.current_Profile = -1
                            g.current_guid = "0"
                        }
                        // Writes the new current profile ID and GUID through the helper's settings
                        // update.
                        mDbHelper!!.updateSettings("current_profile", "" + g.current_Profile)
                        mDbHelper.updateSettings("currentGUID", g.current_guid)
                        g.history = hist
                        g.profiles = prof
                        // When a pager adapter exists, the static pager references ScrollView
                        // keeps are cleared before this screen finishes.
                        if (ScrollView.mPagerAdapter != null) {
                            ScrollView.hv = null
                            ScrollView.mPagerAdapter = null
                            ScrollView.mPager = null
                        }
                        requireActivity().finish()
                    }
                    return builder.create()
                }
                // Yes replaces target weight and target date with idealWeight's figures. No opens
                // the target weight wheels (dialog 8) to enter the weight by hand.
                10 -> {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.recalculate_ideal_weight))
                    builder.setMessage(getString(R.string.recalculate_ideal_weight_message))
                    builder.setNegativeButton(
                        getString(R.string.no)
                    ) { _, _ -> showMyDialog(8) }
                    builder.setPositiveButton(
                        getString(R.string.yes)
                    ) { _, _ -> idealWeight() }
                    return builder.create()
                }
                11 -> {
                    val options = arrayOf<CharSequence>(
                        getString(R.string.sedentary),
                        getString(R.string.lightly),
                        getString(R.string.moderate),
                        getString(R.string.active),
                        getString(R.string.extra)
                    )
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.Lifestyle))
                    // Preselects the lifestyle whose label matches the caption. The tapped index
                    // becomes lifeStyle, from 0 sedentary to 4 extra, as in onCreate.
                    val value = checkNotNull(option!![0]["caption"] as String?)
                    var selected = -1
                    if (value == getString(R.string.sedentary)) {
                        selected = 0
                    }
                    if (value == getString(R.string.lightly)) {
                        selected = 1
                    }
                    if (value == getString(R.string.moderate)) {
                        selected = 2
                    }
                    if (value == getString(R.string.active)) {
                        selected = 3
                    }
                    if (value == getString(R.string.extra)) {
                        selected = 4
                    }
                    builder.setSingleChoiceItems(
                        options, selected
                    ) { dialog, item ->
                        option!!.set(0, createItem(getString(R.string.Lifestyle), options[item] as String))
                        adapter!!.notifyDataSetChanged()
                        thisProfile!!.lifeStyle = (item)
                        dialog.dismiss()
                    }
                    return builder.create()
                }
                12 -> {
                    val options = arrayOf<CharSequence>(
                        getString(R.string.default1),
                        getString(R.string.blue),
                        getString(R.string.pink),
                        getString(R.string.orange),
                        getString(R.string.brown),
                        getString(R.string.gray),
                        getString(R.string.green),
                        getString(R.string.cyan),
                        getString(R.string.red),
                        getString(R.string.violet)
                    )
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.theme))
                    // Same scheme for the theme: option index 1 holds the caption, and the tapped
                    // index 0 to 9 becomes themeColor.
                    val value = checkNotNull(option!![1]["caption"] as String?)
                    var sel = -1
                    if (value == getString(R.string.default1)) {
                        sel = 0
                    }
                    if (value == getString(R.string.blue)) {
                        sel = 1
                    }
                    if (value == getString(R.string.pink)) {
                        sel = 2
                    }
                    if (value == getString(R.string.orange)) {
                        sel = 3
                    }
                    if (value == getString(R.string.brown)) {
                        sel = 4
                    }
                    if (value == getString(R.string.gray)) {
                        sel = 5
                    }
                    if (value == getString(R.string.green)) {
                        sel = 6
                    }
                    if (value == getString(R.string.cyan)) {
                        sel = 7
                    }
                    if (value == getString(R.string.red)) {
                        sel = 8
                    }
                    if (value == getString(R.string.violet)) {
                        sel = 9
                    }
                    builder.setSingleChoiceItems(
                        options, sel
                    ) { dialog, item ->
                        option!!.set(1, createItem(getString(R.string.theme), options[item] as String))
                        adapter!!.notifyDataSetChanged()
                        thisProfile!!.themeColor = (item)
                        dialog.dismiss()
                    }
                    return builder.create()
                }
                else -> {
                    // An unknown code gets an empty dialog instead of an exception.
                    return AlertDialog.Builder(requireActivity()).create()
                }
            }
        }

        companion object {
            /**
             * Stores the dialog code under "title", the key onCreateDialog reads. Fragment
             * arguments are kept when the fragment is recreated.
             */
            fun newInstance(title: Int): MyAlertDialogFragment {
                val frag = MyAlertDialogFragment()
                val args = Bundle()
                args.putInt("title", title)
                frag.arguments = args
                return frag
            }
        }
    }

    /**
     * Any view other than button1 is treated as Save. A target date before the start date is
     * reported first. Then any required value still unset blocks the save with a toast. Only a
     * complete profile is written, synced and closed.
     */
    override fun onClick(v: View) {
        val globals = application as Globals
        val profiles = globals.profiles
        if (v.id == R.id.button1) finish() else {
            val t = Toast.makeText(this, "", Toast.LENGTH_SHORT)
            var r = 0
            // r counts the required fields still unset: height, birth date, start and target dates
            // and weights at 0.0, or a null name.
            if ((thisProfile!!.height == 0.0)) r++
            if ((thisProfile!!.birthDate == 0.0)) r++
            if ((thisProfile!!.name == null)) r++
            if ((thisProfile!!.startDate == 0.0)) r++
            if ((thisProfile!!.startWeight == 0.0)) r++
            if ((thisProfile!!.targetDate == 0.0)) r++
            if ((thisProfile!!.targetWeight == 0.0)) r++
            if (thisProfile!!.targetDate < thisProfile!!.startDate) {
                // With both dates still 0.0 this check is false, so an incomplete new profile gets
                // the incomplete-profile message instead.
                t.setText("Please modify your Target Date so that it is later than your Start Date")
                t.show()
            } else if (r == 0) {
                // A saved profile is marked live (isDeleted 0) and pending sync (syncStatus 1).
                // Only type 2 gets a random GUID here; that GUID links its history entries to it.
                thisProfile!!.isDeleted = (0)
                thisProfile!!.syncStatus = (1)
                if (type == 2) {
                    val uuid = UUID.randomUUID()
                    thisProfile!!.GUID = uuid.toString()
                }
                val mDbHelper = DataBaseHelper.getInstance(this)
                synchronized("lockdb") {
                    mDbHelper!!.openDataBase()
                    val initialValues = ContentValues()
                    initialValues.put("name", thisProfile!!.name)
                    // Dates are held in milliseconds in memory but written as seconds, e.g. 1.7e12
                    // ms becomes 1.7e9.
                    initialValues.put("birthdate", thisProfile!!.birthDate / 1000.0)
                    initialValues.put("start_weight", thisProfile!!.startWeight)
                    initialValues.put("target_weight", thisProfile!!.targetWeight)
                    initialValues.put("height", thisProfile!!.height)
                    initialValues.put("startdate", thisProfile!!.startDate / 1000.0)
                    initialValues.put("targetdate", thisProfile!!.targetDate / 1000.0)
                    initialValues.put("gender", thisProfile!!.gender)
                    initialValues.put("body_frame", thisProfile!!.bodyFrame)
                    initialValues.put("GUID", thisProfile!!.GUID)
                    initialValues.put("isDeleted", thisProfile!!.isDeleted)
                    initialValues.put("syncStatus", thisProfile!!.syncStatus)
                    initialValues.put("themeColor", thisProfile!!.themeColor)
                    initialValues.put("lifeStyle", thisProfile!!.lifeStyle)
                    // Editing updates the row found by GUID and puts thisProfile at current_Index
                    // in the global list. It then removes the last history entry with ID -1 for
                    // this profile. The add below puts one back, built from the current start
                    // weight and date.
                    if (type == 1) {
                        val hist = globals.history
                        mDbHelper.myDataBase!!.update("profiles", initialValues, "GUID=?", arrayOf(thisProfile!!.GUID))
                        if (profiles != null) profiles.set(globals.current_Index, thisProfile!!)
                        var test = -1
                        // test ends as the index of the last match, so at most one entry is
                        // removed.
                        for (i in 0 until hist!!.size) {
                            val id = hist[i]!!.ID
                            if (id != null && id == -1 && hist[i]!!.profileGUID == thisProfile!!.GUID) {
                                test = i
                            }
                        }
                        if ((test > -1) && (test < hist.size)) hist.removeAt(test)
                    } else {
                        // insert returns the new row ID, or -1 on error, and it is kept as the
                        // profile's ID.
                        thisProfile!!.ID = mDbHelper.myDataBase!!.insert("profiles", null, initialValues).toInt()
                        if (profiles != null) profiles.add(thisProfile!!)
                    }
                    // The wheel and the pager read current_Index in name order
                    if (profiles != null) {
                        profiles.sortWith(ProfilesSortByName())
                        // If current_guid is not in the list, indexOfFirst gives -1 and maxOf
                        // falls back to 0.
                        globals.current_Index = maxOf(0, profiles.indexOfFirst { it.GUID == globals.current_guid })
                    }
                    val hist = globals.history
                    // Each save adds a first-day history entry with ID -1 holding the start weight
                    // and start date under a new random GUID. It goes only into the in-memory
                    // history; this block writes nothing for it to the database.
                    val mhistory = History()
                    val uuid = UUID.randomUUID()
                    mhistory.setID(-1)
                    mhistory.currentWeight = thisProfile!!.startWeight
                    mhistory.currentDate = thisProfile!!.startDate
                    mhistory.comment = getString(R.string.first_day)
                    mhistory.setHGUID(uuid.toString())
                    mhistory.profileGUID = thisProfile!!.GUID
                    mhistory.setIsDeleted(0)
                    mhistory.setSyncStatus(0)
                    mhistory.setStatus(0)
                    if (hist != null) hist.add(mhistory)
                    mDbHelper.close()
                }
                if (globals.settings != null) {
                    // A positive sync frequency resets the sync timer, the same as after a delete.
                    if ((globals.settings)!![0].syncFreq!! > 0) {
                        val s = Sync(this, globals)
                        s.changeTimer((globals.settings)!![0].syncFreq!!.toLong())
                    }
                }
                // If no profile was current, for example when the first profile has just been
                // created, the first profile in the list becomes current, by its row ID.
                if (globals.current_Profile == -1) {
                    val profs = globals.profiles
                    val select = (profs!![0])
                    globals.current_Profile = (select.ID)
                    thisSetting!!.currentProfile = select.ID
                    // Writes the row ID chosen above into the current_profile setting.
                    mDbHelper!!.updateSettings("current_profile", "" + select.ID)
                    thisSetting!!.currentGUID = select.GUID
                    globals.current_guid = (select.GUID)
                    globals.current_Index = (0)
                }
                // currentGUID is written on every save, even when the current profile did not
                // change.
                mDbHelper!!.updateSettings("currentGUID", globals.current_guid)
                // Tells an existing pager adapter that the profile list may have changed.
                if (ScrollView.mPagerAdapter != null) ScrollView.mPagerAdapter!!.notifyDataSetChanged()
                finish()
            } else {
                t.setText(getString(R.string.incomplete_profile_message))
                t.show()
            }
        }
    }

    /**
     * All screen state lives in static fields shared by the activity, the dialog fragment, the
     * date listeners and idealWeight. A later onCreate overwrites whatever an earlier one set.
     */
    companion object {
        /**
         * These keys name the SimpleAdapter columns. The dialogs read captions with the literal
         * "caption", so ITEM_CAPTION must keep that value.
         */
        const val ITEM_TITLE = "title"
        const val ITEM_CAPTION = "caption"
        var adapter: SeparatedListAdapter? = null
        /**
         * The activity from the last onCreate. The date listeners and idealWeight use it for
         * strings, and idealWeight casts it back to Activity to read the intent.
         */
        var c: Context? = null
        /**
         * The FragmentManager used by showMyDialog for every picker.
         */
        var fm: FragmentManager? = null
        /**
         * The last date shown or chosen. mMonth is zero-based, as Calendar months are.
         */
        private var mYear = 0
        private var mMonth = 0
        private var mDay = 0
        /**
         * Row maps for the options section: lifestyle at 0, theme at 1.
         */
        var option: MutableList<Map<String, *>>? = null
        /**
         * Row maps for the profile section: name, birth date, height, gender and frame at 0 to 4.
         */
        var profile: MutableList<Map<String, *>>? = null
        var thisProfile: Profiles? = null
        var thisSetting: Settings? = null
        /**
         * The title given to the start and target date pickers.
         */
        var title: String? = null
        /**
         * 1 edits and 2 creates. Any other value builds the new-profile screen too, but only 2
         * assigns a fresh GUID on save.
         */
        var type = 0
        /**
         * Row maps for the weight section: start weight, start date, target weight and target date
         * at 0 to 3.
         */
        var weight: MutableList<Map<String, *>>? = null

        /**
         * Birth date: Calendar.getInstance starts at now, so the stored milliseconds carry the
         * current time of day on the chosen date. The caption uses date_format, so dialog 0 can
         * parse it again.
         */
        private val mDateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            mYear = year
            mMonth = monthOfYear
            mDay = dayOfMonth
            val calendar = Calendar.getInstance()
            calendar[Calendar.YEAR] = mYear
            calendar[Calendar.MONTH] = mMonth
            calendar[Calendar.DAY_OF_MONTH] = mDay
            val df = SimpleDateFormat(
                c!!.getString(R.string.date_format), Locale.getDefault()
            )
            profile!!.set(1, createItem(c!!.getString(R.string.date_of_birth), df.format(calendar.time)))
            adapter!!.notifyDataSetChanged()
            thisProfile!!.birthDate = ((calendar.time.time.toDouble()))
        }

        /**
         * Start date, built the same way. While the target weight caption is still empty, choosing
         * a start date also fills target weight and target date through idealWeight.
         */
        private val sDateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            mYear = year
            mMonth = monthOfYear
            mDay = dayOfMonth
            val calendar = Calendar.getInstance()
            calendar[Calendar.YEAR] = mYear
            calendar[Calendar.MONTH] = mMonth
            calendar[Calendar.DAY_OF_MONTH] = mDay
            val df = SimpleDateFormat(
                c!!.getString(R.string.date_format), Locale.getDefault()
            )
            weight!!.set(1, createItem(c!!.getString(R.string.start_date), df.format(calendar.time)))
            adapter!!.notifyDataSetChanged()
            thisProfile!!.startDate = (calendar.time.time.toDouble())
            if (weight!![2]["caption"] == "") idealWeight()
        }

        /**
         * Target date, built the same way. It writes only the caption at index 3 and targetDate.
         */
        private val tDateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            mYear = year
            mMonth = monthOfYear
            mDay = dayOfMonth
            val calendar = Calendar.getInstance()
            calendar[Calendar.YEAR] = mYear
            calendar[Calendar.MONTH] = mMonth
            calendar[Calendar.DAY_OF_MONTH] = mDay
            val df = SimpleDateFormat(
                c!!.getString(R.string.date_format), Locale.getDefault()
            )
            weight!!.set(3, createItem(c!!.getString(R.string.target_date), df.format(calendar.time)))
            adapter!!.notifyDataSetChanged()
            thisProfile!!.targetDate = (calendar.time.time.toDouble())
        }

        /**
         * One list row: title and caption under the keys the SimpleAdapters bind to. The caption
         * may be null or empty.
         */
        fun createItem(title: String?, caption: String?): Map<String, *> {
            val item: MutableMap<String, String?> = HashMap()
            item[ITEM_TITLE] = title
            item[ITEM_CAPTION] = caption
            return item
        }

        /**
         * Every picker is added under the tag "dialog" through the FragmentManager saved by the
         * last onCreate.
         */
        private fun showMyDialog(id: Int) {
            val newFragment = MyAlertDialogFragment.newInstance(id)
            newFragment.show(fm!!, "dialog")
        }

        /**
         * Derives a target weight from height, gender and frame and shows it in the current weight
         * unit. It then sets the target date from how far that weight is from the start point.
         */
        fun idealWeight() {
            // Computing the Ideal Weight and the final date
            val systemdate = System.currentTimeMillis()
            // Fallbacks of 1.6 m and 80.5 kg apply while height or start weight is not yet
            // positive.
            var height = 1.6
            var startWeight = 80.5
            if (thisProfile!!.height > 0) height = thisProfile!!.height
            if (thisProfile!!.startWeight > 0) startWeight = thisProfile!!.startWeight
            var tWeight: Double
            // Target is height squared times 23.6 for gender 0 and times 21.4 otherwise, then ×1.1
            // for a large frame (0) and ×0.9 for a small one (2). Example: gender 0, 1.75 m,
            // medium frame gives 3.0625 × 23.6 = 72.28 kg.
            if (thisProfile!!.gender == 0) tWeight =
                height * height * 23.6 else tWeight = height * height * 21.4
            if (thisProfile!!.bodyFrame == 0) tWeight *= 1.1 else if (thisProfile!!.bodyFrame == 2) tWeight *= 0.9
            thisProfile!!.targetWeight = (tWeight)
            // The caption uses the same unit branches as onCreate. Example: 72.28 kg is 159.34 lb,
            // shown as 11 stones 5.3 pounds, or as 159.3 pounds.
            if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 1) {
                if (thisSetting!!.weightUnit == null || thisSetting!!.weightUnit != 0) {
                    val wghtP = ((tWeight * 2.20462 + 0.0001).toInt()) / 14
                    val wghtSP = tWeight * 2.20462 + 0.0001 - wghtP * 14
                    weight!!.set(
                        2, createItem(
                            c!!.getString(R.string.target_weight),
                            String.format(
                                Locale.getDefault(),
                                "%d%s %3.1f%s", wghtP, c!!.getString(R.string.sts), wghtSP,
                                c!!.getString(R.string.lbs)
                            )
                        )
                    )
                } else {
                    weight!!.set(
                        2, createItem(
                            c!!.getString(R.string.target_weight),
                            String.format(
                                Locale.getDefault(),
                                "%3.1f %s", tWeight * 2.20462 + 0.000001, c!!.getString(R.string.lbs)
                            )
                        )
                    )
                }
            } else {
                weight!!.set(
                    2, createItem(
                        c!!.getString(R.string.target_weight),
                        String.format(Locale.getDefault(), "%3.1f %s", tWeight, c!!.getString(R.string.kgs))
                    )
                )
            }
            // Re-reads type from the activity's intent. When editing (1), the start point becomes
            // the current weight of the last history entry for current_guid after sorting a copy
            // of the history. With no match it falls back to history[0], whatever profile that
            // entry belongs to.
            val bundle = checkNotNull((c as Activity).intent.extras)
            type = bundle.getInt("type")
            if (type == 1) {
                val g = c!!.applicationContext as Globals
                val hist = g.history
                val history: MutableList<History?> = ArrayList()
                history.addAll(hist!!)
                Collections.sort(history, HistorySortByDate())
                var th = history[0]
                for (i in 0 until history.size) if ((history[i]!!.profileGUID != null) && (history[i]!!.profileGUID == g.current_guid)) th =
                    history[i]
                startWeight = th!!.currentWeight
            }
            // Allows seven days per pound between target and start weight, counted from now.
            // Example: 80.5 to 72.28 kg is 8.22 kg, or 18.1 lb, so 126.9 days, about 1.1e10 ms.
            val targetDateMillis = (abs(tWeight - startWeight) * 7 * 2.20462 * 86400000 + systemdate).toLong()
            thisProfile!!.targetDate = targetDateMillis.toDouble()
            val df = SimpleDateFormat(
                c!!.getString(R.string.date_format),
                Locale.getDefault()
            )
            // Formats the Long milliseconds directly, so the caption and targetDate name the same
            // instant. The caller sees the change once the adapter is notified.
            weight!!.set(3, createItem(c!!.getString(R.string.target_date), df.format(targetDateMillis)))
            adapter!!.notifyDataSetChanged()
        }
    }
}
