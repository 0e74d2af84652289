/*
 * Edits a single weight record. Extras on the incoming intent supply a weight, a date in epoch
 * milliseconds held as a Double, a comment, a GUID and a view string; these fill a three-row list
 * of weight text, formatted date and comment, and set up to three number wheels. Scrolling any
 * wheel recomputes the weight and the first row, and tapping list rows opens date/time or notes
 * dialogs through MyAlertDialogFragment. The activity and fragment share date, comment, items,
 * adapter and the picked date parts through the companion object, so onCreate must fill items and
 * adapter before a dialog writes to them. The OK button returns every value as the activity
 * result.
 */
package peltavik.bustan.net

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Objects

import kankan.wheel.widget.OnWheelScrollListener
import kankan.wheel.widget.WheelView
import kankan.wheel.widget.adapters.ArrayWheelAdapter

/*----------------------------------------------------------------------------------------------*/
class WeightEntry : FragmentActivity(), View.OnClickListener {

    /**
     * Held on the scale that unit setting 1 shows unchanged; units 0 and other values convert from
     * it by 2.20462 per unit.
     */
    var weight = 0.0
    var gUID: String? = ""
    var view: String? = ""

    /*------------------------------------------------------------------------------------------*/
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        val settings = PeltaVikActivity.settings
        val context = this
        // Date pattern from resources plus " HH:mm" on 24-hour devices or ", h:mm a" otherwise;
        // the notes dialog builds the same pattern again when a new date is picked.
        val outFormat = SimpleDateFormat(
            getString(R.string.date_format) + if (DateFormat.is24HourFormat(context)) " HH:mm" else ", h:mm a",
            Locale.getDefault()
        )

        val myIntent = intent

        // Without extras, date and comment keep whatever the companion object held from an earlier
        // instance, and weight stays 0.0.
        if (myIntent.extras != null) {
            val extras = myIntent.extras
            // Bundle getters return 0.0 or null for absent keys, so a missing date shows as the
            // epoch and a missing comment as null.
            weight = extras!!.getDouble("weight")
            date = extras.getDouble("date")
            comment = extras.getString("comment")
            gUID = extras.getString("GUID")
            view = extras.getString("view")
        }

        val weightTenths: Int
        val weightUnits: Int
        var weightStones = 0

        // Unit 1 shows the stored value with one decimal; unit 0 converts to pounds; any other
        // value splits pounds into stones of 14.
        if (settings.weightUnit != null && settings.weightUnit == 1) {
            items = arrayOf(
                String.format(
                    Locale.getDefault(),
                    "%3.1f %s",
                    weight, getString(R.string.kgs)
                ),
                outFormat.format(date),
                comment
            )

            // Digits are truncated, not rounded: 72.36 gives tmp 723.6, units 72 and tenths (723.6
            // - 720) = 3.
            val tmp = weight * 10.0
            weightUnits = (tmp / 10).toInt()
            weightTenths = (tmp - weightUnits * 10).toInt()
        } else if (settings.weightUnit != null && settings.weightUnit == 0) {

            items = arrayOf(
                String.format(
                    Locale.getDefault(),
                    "%3.1f %s",
                    weight * 2.20462,
                    getString(R.string.lbs)
                ),
                outFormat.format(date),
                comment
            )

            // Times 22.0462 is pounds times ten; the extra .01 lifts values that floating point
            // leaves just under a tenth. Example: 70.0 gives 1543.244, so units 154 and tenths 3,
            // shown as 154.3.
            val tmp = weight * 22.0462 + .01
            weightUnits = (tmp / 10).toInt()
            weightTenths = (tmp - weightUnits * 10).toInt()
        } else {
            val tmp = weight * 22.0462 + .01
            val tmp2 = (tmp / 10).toInt()
            // Pounds left after whole stones. With 70.0: tmp2 = 154, stones 154 / 14 = 11, units
            // 154 - 154 = 0, tenths 3, shown as 11 stones 0.3 pounds.
            weightUnits = tmp2 - (tmp2 / 14) * 14
            weightTenths = (tmp - tmp2.toDouble() * 10).toInt()
            weightStones = tmp2 / 14

            items = arrayOf(
                String.format(
                    Locale.getDefault(),
                    "%d%s %3.1f%s",
                    weightStones, getString(R.string.sts),
                    weightUnits + weightTenths / 10.0, getString(R.string.lbs)
                ),
                outFormat.format(date),
                comment
            )
        }

        // One section with an empty header over items; later writes into items appear only after
        // notifyDataSetChanged.
        adapter = SeparatedListAdapter(context)
        adapter!!.addSection(
            "", ArrayAdapter(
                context, R.layout.weight_items,
                items
            )
        )

        setContentView(R.layout.weight_entry)

        findViewById<Button>(R.id.button1).setOnClickListener(this)
        findViewById<Button>(R.id.button2).setOnClickListener(this)

        val lv1 = findViewById<ListView>(R.id.listView1)
        lv1.adapter = adapter

        val entry = this
        // Position 2 opens the date/time dialog and position 3 the notes dialog; other positions
        // do nothing.
        lv1.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val cal: Calendar = Calendar.getInstance()
            cal.timeInMillis = date.toLong()

            when (position) {
                2 -> {
                    // The picked parts are copied into the companion fields because the dialog
                    // fragment reads them there; mMonth is zero-based as in Calendar.
                    mYear = cal.get(Calendar.YEAR)
                    mMonth = cal.get(Calendar.MONTH)
                    mDay = cal.get(Calendar.DAY_OF_MONTH)
                    mHour = cal.get(Calendar.HOUR_OF_DAY)
                    mMinute = cal.get(Calendar.MINUTE)

                    // Set before showing because dialog 1 reads this companion field as its window
                    // title.
                    WeightEntry.title = getString(R.string.date)
                    entry.showMyDialog(1)
                }
                3 -> {
                    entry.showMyDialog(2)
                }
            }
        }

        val stones = findViewById<WheelView>(R.id.wheel0)
        val pounds = findViewById<WheelView>(R.id.wheel1)
        val tenths = findViewById<WheelView>(R.id.wheel2)

        val numRange: Int
        // Only unit 2 shows the stones wheel, and then the pounds wheel runs 0 to 13 so it never
        // holds a whole stone; otherwise it runs 0 to 999.
        if (settings.weightUnit != null && settings.weightUnit == 2) {
            stones.visibility = View.VISIBLE
            numRange = 14
        } else {
            stones.visibility = View.GONE
            numRange = 1000
        }

        // Stones wheel values 0 to 65.
        val stonesArray = Array<String?>(66) { "" }
        for (value in 0 until 66) {
            stonesArray[value] = "" + value
        }

        // Wheel labels are the index as text, so the selected index equals its value, which the
        // listeners rely on when they use currentItem directly.
        val poundsArray = arrayOfNulls<String>(numRange)
        for (value in 0 until numRange) {
            poundsArray[value] = "" + value
        }

        val tenthsArray = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")

        val sAdapter = ArrayWheelAdapter(context, stonesArray)
        val pAdapter = ArrayWheelAdapter(context, poundsArray)
        val tAdapter = ArrayWheelAdapter(context, tenthsArray)

        pounds.setVisibleItems(5)
        stones.viewAdapter = sAdapter
        pounds.viewAdapter = pAdapter
        tenths.viewAdapter = tAdapter

        // Starts the wheels at the values split out above; weightStones stays 0 outside stones
        // mode.
        stones.currentItem = weightStones
        pounds.currentItem = weightUnits
        tenths.currentItem = weightTenths

        // The three scroll listeners are identical: whichever wheel stops, all three wheels are
        // read again, so weight and row 0 always reflect the full current selection.
        stones.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingFinished(wheel: WheelView) {
                val fstr: String
                if (settings.weightUnit != null && settings.weightUnit == 1) {
                    fstr = String.format(
                        Locale.getDefault(),
                        "%3.1f %s",
                        poundsArray[pounds.currentItem]!!.toInt() + tenthsArray[tenths.currentItem].toInt() / 10.0,
                        getString(R.string.kgs)
                    )

                    // Unit 1 stores the wheel value directly, with no conversion.
                    weight =
                        pounds.currentItem + tenths.currentItem / 10.0
                } else if (settings.weightUnit != null && settings.weightUnit == 0) {
                    fstr = String.format(
                        Locale.getDefault(),
                        "%3.1f %s",
                        poundsArray[pounds.currentItem]!!.toInt() + tenthsArray[tenths.currentItem].toInt() / 10.0,
                        getString(R.string.lbs)
                    )

                    // Back to the stored scale; the tiny addend keeps a later truncation from
                    // dropping a tenth. 154.3 pounds gives about 69.9894, which the onCreate
                    // formula turns back into 154 and 3.
                    weight =
                        (pounds.currentItem + tenths.currentItem / 10.0) / 2.20462 + .000001
                } else {
                    fstr = String.format(
                        Locale.getDefault(), "%d%s %3.1f%s",
                        stonesArray[stones.currentItem]!!.toInt(),
                        getString(R.string.sts),
                        poundsArray[pounds.currentItem]!!.toInt() + tenthsArray[tenths.currentItem].toInt() / 10.0,
                        getString(R.string.lbs)
                    )

                    // Stones fold back to pounds first: 11 stones, 0, 3 gives 154.3 pounds, then
                    // the same division as unit 0.
                    weight = (stones.currentItem * 14.0 +
                            pounds.currentItem +
                            tenths.currentItem / 10.0) /
                            2.20462 + .000001
                }

                // Only the weight row changes here; the date and comment rows are updated by the
                // dialogs.
                items[0] = fstr
                adapter!!.notifyDataSetChanged()
            }

            override fun onScrollingStarted(wheel: WheelView) {}
        })

        // Same recomputation as the stones listener.
        pounds.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingFinished(wheel: WheelView) {
                val fstr: String
                if (settings.weightUnit != null && settings.weightUnit == 1) {
                    fstr = String.format(
                        Locale.getDefault(),
                        "%3.1f %s",
                        poundsArray[pounds.currentItem]!!.toInt() + tenthsArray[tenths.currentItem].toInt() / 10.0,
                        getString(R.string.kgs)
                    )

                    weight =
                        pounds.currentItem + tenths.currentItem / 10.0
                } else if (settings.weightUnit != null && settings.weightUnit == 0) {
                    fstr = String.format(
                        Locale.getDefault(),
                        "%3.1f %s",
                        poundsArray[pounds.currentItem]!!.toInt() + tenthsArray[tenths.currentItem].toInt() / 10.0,
                        getString(R.string.lbs)
                    )

                    weight =
                        (pounds.currentItem + tenths.currentItem / 10.0) / 2.20462 + .000001
                } else {
                    fstr = String.format(
                        Locale.getDefault(), "%d%s %3.1f%s",
                        stonesArray[stones.currentItem]!!.toInt(),
                        getString(R.string.sts),
                        poundsArray[pounds.currentItem]!!.toInt() + tenthsArray[tenths.currentItem].toInt() / 10.0,
                        getString(R.string.lbs)
                    )

                    weight = (stones.currentItem * 14.0 +
                            pounds.currentItem +
                            tenths.currentItem / 10.0) /
                            2.20462 + .000001
                }

                items[0] = fstr
                adapter!!.notifyDataSetChanged()
            }

            override fun onScrollingStarted(wheel: WheelView) {}
        })

        // Same recomputation as the stones listener.
        tenths.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingFinished(wheel: WheelView) {
                val fstr: String
                if (settings.weightUnit != null && settings.weightUnit == 1) {
                    fstr = String.format(
                        Locale.getDefault(),
                        "%3.1f %s",
                        poundsArray[pounds.currentItem]!!.toInt() + tenthsArray[tenths.currentItem].toInt() / 10.0,
                        getString(R.string.kgs)
                    )

                    weight =
                        pounds.currentItem + tenths.currentItem / 10.0
                } else if (settings.weightUnit != null && settings.weightUnit == 0) {
                    fstr = String.format(
                        Locale.getDefault(),
                        "%3.1f %s",
                        poundsArray[pounds.currentItem]!!.toInt() + tenthsArray[tenths.currentItem].toInt() / 10.0,
                        getString(R.string.lbs)
                    )

                    weight =
                        (pounds.currentItem + tenths.currentItem / 10.0) / 2.20462 + .000001
                } else {
                    fstr = String.format(
                        Locale.getDefault(), "%d%s %3.1f%s",
                        stonesArray[stones.currentItem]!!.toInt(),
                        getString(R.string.sts),
                        poundsArray[pounds.currentItem]!!.toInt() + tenthsArray[tenths.currentItem].toInt() / 10.0,
                        getString(R.string.lbs)
                    )

                    weight = (stones.currentItem * 14.0 +
                            pounds.currentItem +
                            tenths.currentItem / 10.0) /
                            2.20462 + .000001
                }

                items[0] = fstr
                adapter!!.notifyDataSetChanged()
            }

            override fun onScrollingStarted(wheel: WheelView) {}
        })
    }

    /*------------------------------------------------------------------------------------------*/
    fun showMyDialog(id: Int) {
        // The id goes into the fragment arguments and picks which dialog is built; the fixed tag
        // "dialog" is shared by both.
        MyAlertDialogFragment.newInstance(id).show(supportFragmentManager, "dialog")
    }

    /*------------------------------------------------------------------------------------------*/
    override fun onClick(v: View) {
        // button1 cancels with an empty result; any other clicked view returns RESULT_OK.
        if (v.id == R.id.button1) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        } else {
            val myIntent = Intent()

            // Keys match the ones read in onCreate, so the caller gets the record back in the same
            // shape it sent.
            myIntent.putExtra("weight", weight)
            myIntent.putExtra("date", date)
            myIntent.putExtra("comment", comment)
            myIntent.putExtra("GUID", gUID)
            myIntent.putExtra("view", view)

            setResult(Activity.RESULT_OK, myIntent)
            finish()
        }
    }

    /*------------------------------------------------------------------------------------------*/
    class MyAlertDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The argument stored as "title" is the dialog id: 1 for date and time, 2 for notes,
            // anything else an empty Dialog.
            return when (requireArguments().getInt("title")) {
                1 -> {
                    val dialog = Dialog(requireActivity())

                    dialog.setContentView(R.layout.date_time_layout)
                    val timePicker = dialog.findViewById<TimePicker>(
                        R.id.timePicker1
                    )
                    val datePicker = dialog.findViewById<DatePicker>(
                        R.id.datePicker1
                    )
                    // Pre-filled from the companion fields the list click set just before showing.
                    datePicker.updateDate(mYear, mMonth, mDay)
                    timePicker.hour = mHour
                    timePicker.minute = mMinute
                    timePicker.setIs24HourView(DateFormat.is24HourFormat(activity))

                    val cancel = dialog
                        .findViewById<Button>(R.id.Button01)

                    cancel.setOnClickListener { dialog.cancel() }

                    val ok = dialog
                        .findViewById<Button>(R.id.Button02)

                    val frag = this
                    // Writes the picked values back to the companion fields, so the next opening
                    // starts from them.
                    ok.setOnClickListener {
                        mYear = datePicker.year
                        mMonth = datePicker.month
                        mDay = datePicker.dayOfMonth
                        mHour = timePicker.hour
                        mMinute = timePicker.minute
                        // Starts from the current time and overwrites only year to minute, so
                        // seconds and milliseconds of the stored date come from the moment OK is
                        // pressed.
                        val cal = Calendar.getInstance()
                        cal[Calendar.YEAR] = mYear
                        cal[Calendar.MONTH] = mMonth
                        cal[Calendar.DAY_OF_MONTH] = mDay
                        cal[Calendar.HOUR_OF_DAY] = mHour
                        cal[Calendar.MINUTE] = mMinute
                        // Stored as Double milliseconds, the same form read from and returned in
                        // the intent extras.
                        date = cal.timeInMillis.toDouble()
                        val outFormat = SimpleDateFormat(
                            getString(R.string.date_format) + if (DateFormat.is24HourFormat(frag.activity)) " HH:mm" else ", h:mm a",
                            Locale.getDefault()
                        )
                        // Refreshes only the date row of the shared list.
                        items[1] = outFormat.format(cal.time)
                        adapter!!.notifyDataSetChanged()
                        dialog.dismiss()
                    }

                    // Uses the companion title set by the list click; the notes dialog sets its
                    // own title instead.
                    dialog.setTitle(title)
                    return dialog
                }
                2 -> {
                    val alert =
                        AlertDialog.Builder(
                            activity
                        )
                    // Converts 15 density-independent units to pixels, for example 30 pixels at
                    // density 2.0.
                    val dens = this.resources.displayMetrics.density
                    val paddingS = (15 * dens).toInt() // pixels

                    alert.setTitle(getString(R.string.notes))

                    val input = EditText(activity)
                    // Opens with the current shared comment, which may be null when the intent had
                    // none.
                    input.setText(comment)

                    val layout = LinearLayout(activity)
                    layout.orientation = LinearLayout.VERTICAL
                    layout.setBackgroundColor(Color.WHITE)

                    input.gravity = Gravity.CENTER
                    input.textSize = 22f

                    val linear = LinearLayout(activity)
                    linear.orientation = LinearLayout.HORIZONTAL
                    linear.gravity = Gravity.CENTER_HORIZONTAL

                    layout.setPadding(paddingS, paddingS, paddingS, paddingS)
                    // Replaces the white background set a few lines above, so the layout ends up
                    // with dialogBack.
                    layout.setBackgroundColor(
                        resources.getColor(
                            R.color.dialogBack,
                            requireContext().theme
                        )
                    )
                    linear.setBackgroundColor(
                        resources.getColor(
                            R.color.dialogBack2,
                            requireContext().theme
                        )
                    )
                    input.setBackgroundColor(
                        resources.getColor(
                            R.color.dialogBack2,
                            requireContext().theme
                        )
                    )
                    input.setTextColor(
                        resources.getColor(
                            R.color.dialogText,
                            requireContext().theme
                        )
                    )
                    linear.addView(input)
                    layout.addView(linear)
                    alert.setView(layout)

                    // OK writes the text both to the shared comment, returned by the activity, and
                    // to the comment row.
                    alert.setPositiveButton(getString(R.string.ok)) { _, _ ->
                        val value = input.text
                        comment = value.toString()
                        items[2] = value.toString()
                        adapter!!.notifyDataSetChanged()
                    }

                    alert.setNegativeButton(R.string.cancel) { _, _ ->
                        // Do nothing
                    }

                    // The dialog is created here so its window can be set to keep the soft
                    // keyboard open for the text field.
                    val dialog = alert.create()
                    input.requestFocus()
                    // requireNonNull throws if the created dialog has no window yet.
                    Objects.requireNonNull(dialog.window)
                        .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        )
                    return dialog
                }
                else -> return Dialog(requireActivity())
            }

        }

        /*--------------------------------------------------------------------------------------*/
        companion object {
            /**
             * Wraps the id in a Bundle so it is read again through requireArguments when the
             * dialog is built, including after the fragment is recreated.
             */
            fun newInstance(title: Int): MyAlertDialogFragment {
                val frag =
                    MyAlertDialogFragment()
                val args = Bundle()
                args.putInt("title", title)
                frag.arguments = args

                return frag
            }
        }
    }

    /*------------------------------------------------------------------------------------------*/
    companion object {
        /**
         * Companion fields outlive each activity instance and are shared with
         * MyAlertDialogFragment.
         */
        private var mYear = 0
        private var mMonth = 0
        private var mDay = 0
        private var mHour = 0
        private var mMinute = 0
        /**
         * Read by dialog 1 as its title.
         */
        var title: String? = null

        /**
         * Returned in the result and edited by the notes dialog.
         */
        var comment: String? = ""
        /**
         * Epoch milliseconds as a Double; the list click turns it back into a Calendar with
         * toLong.
         */
        var date = 0.0
        /**
         * Rows 0, 1 and 2 hold weight, date and comment; reading it before onCreate assigns it
         * throws UninitializedPropertyAccessException.
         */
        lateinit var items: Array<String?>
        /**
         * Assigned in onCreate; the wheel listeners and both dialogs call notifyDataSetChanged on
         * it after changing items.
         */
        var adapter: SeparatedListAdapter? = null
    }
}
