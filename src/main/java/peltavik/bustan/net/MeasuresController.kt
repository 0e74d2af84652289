/*
 * Lets the user edit one Measures record: its date and time, a note, and each body measurement
 * that the settings enable. onCreate takes the record from saved state or the launching intent. It
 * builds a two-section list of date and note rows followed by one row per enabled measurement, and
 * wires a DialViewPicker to the measurement row last tapped. Dial changes write straight into
 * thisMeasure2, multiplying inch values by 2.54, while the date and note dialogs in
 * MyAlertDialogFragment write only to the companion fields date, comment and items1. Those fields
 * are copied into the record when state is saved or the save button is pressed, and onClick
 * finishes with either a cancel result or the edited record.
 */
package peltavik.bustan.net

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale
import java.util.Objects

/**
 * Silences deprecation warnings for calls such as Bundle.getSerializable(String) and
 * Intent.getSerializableExtra(String) used below.
 */
@Suppress("DEPRECATION")
class MeasuresController : FragmentActivity(), View.OnClickListener {
    /**
     * The dial that edits the selected measurement row; it is bound to the layout view in
     * onCreate, so it is only usable after setContentView.
     */
    var dialView: DialViewPicker? = null
    /**
     * Read from the launching intent and handed back unchanged in the result Intent on save.
     */
    var view: String? = ""
    /**
     * The record being edited. The dial listener changes its fields directly, while comment and
     * date reach it only in onSaveInstanceState and onClick.
     */
    var thisMeasure2: Measures? = null
    /**
     * Index into measurements of the row the dial currently edits. It starts at 0 to match the
     * first row, which onCreate selects at startup.
     */
    var position1 = 0

    override fun onStart() {
        super.onStart()
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        val settings = PeltaVikActivity.settings
        // The time part of the pattern follows the device's 12/24-hour setting, e.g. " HH:mm"
        // gives "… 14:05" and ", h:mm a" gives "…, 2:05 PM".
        val timeFormat: String =
            if (DateFormat.is24HourFormat(this)) " HH:mm"
            else ", h:mm a"
        val df = SimpleDateFormat(getString(R.string.date_format)+timeFormat, Locale.getDefault())
        val intent = intent
        // The activity cannot work without the measure being edited, so a missing extra fails here
        // instead of on a later dereference.
        // After a rotation the saved state holds the measure with the edits made so far
        thisMeasure2 = (icicle?.getSerializable("thismeasure") ?: intent.getSerializableExtra("thismeasure")) as Measures?
        checkNotNull(thisMeasure2)
        // Copies date and comment into the shared companion fields, which the dialogs edit from
        // here on.
        date = thisMeasure2!!.currentDate
        comment = thisMeasure2!!.comment
        view = Objects.requireNonNull(intent.extras)?.getString("view")
        // The date section shows these two strings. The date is a Double of epoch milliseconds,
        // which DateFormat.format accepts as a Number.
        items1 = arrayOf(df.format(date), comment)
        // measurements lives in the companion object and outlives this activity instance, so it is
        // emptied first to avoid duplicate rows when the activity is created again.
        measurements.clear()
        // Lengths are shown as stored when heightUnit is not 0; with heightUnit 0 they are divided
        // by 2.54 and shown in inches, e.g. a stored 38.1 shows as "15.00" followed by the inches
        // label.
        var height = 1.0
        var heightUnit: String = getString(R.string.centimeters1)
        var heightString = "%3.1f %s"
        if (settings.heightUnit == 0) {
            heightUnit = getString(R.string.inches1)
            height = 2.54
            heightString = "%3.2f%s"
        }
        // Each setting above 0 adds one row, in this fixed order. Body fat is shown as a plain
        // percentage, e.g. 18.25 gives "18.3%".
        if (settings.bodyfat!! > 0) {
            measurements.add(
                createItem(getString(R.string.body_fat),
                    String.format(
                        Locale.getDefault(), "%3.1f%%",
                        thisMeasure2!!.bodyfat
                    )
                )
            )
        }
        // The row title string is the only key linking a row to its field. The dial listener and
        // selected() rebuild the same titles, so all three places must build each label the same
        // way.
        if (settings.neck!! > 0) measurements.add(
            createItem(getString(R.string.neck),
                String.format(heightString,
                    thisMeasure2!!.neck/height,heightUnit
                )
            ))
        if (settings.shoulders!! > 0) measurements.add(
            createItem(getString(R.string.shoulders),
                String.format(heightString,
                    thisMeasure2!!.shoulders/height,heightUnit
                )
            ))
        if (settings.chest!! > 0) measurements.add(
            createItem(getString(R.string.chest),
                String.format(heightString,
                    thisMeasure2!!.chest/height,heightUnit
            )
        ))
        if (settings.waist!! > 0) measurements.add(
            createItem(getString(R.string.waist),
                String.format(
                    heightString,
                    thisMeasure2!!.waist/height,heightUnit
                )
            ))
        if (settings.hips!! > 0) measurements.add(
            createItem(getString(R.string.hips),
                String.format(
                    heightString,
                    thisMeasure2!!.hips/height,heightUnit
                )
            ))
        // Paired limbs get a side suffix, giving titles such as arm label + " (" + right label +
        // ")".
        if (settings.armR!! > 0) measurements.add(
            createItem(getString(R.string.arm) + " (" + getString(R.string.right) + ")",
                String.format(heightString,
                   thisMeasure2!!.armR/height,heightUnit
                )
            ))
        if (settings.armL!! > 0) measurements.add(
            createItem(getString(R.string.arm) + " (" + getString(R.string.left) + ")",
                String.format(
                    heightString,
                    thisMeasure2!!.armL/height,heightUnit
                )
            ))
        if (settings.forearmR!! > 0) measurements.add(
            createItem(getString(R.string.forearm) + " (" + getString(R.string.right) + ")",
                String.format(
                    heightString,
                    thisMeasure2!!.forearmR/height,heightUnit
                )
            ))
        if (settings.forearmL!! > 0) measurements.add(
            createItem(getString(R.string.forearm) + " (" + getString(R.string.left) + ")",
                String.format(
                    heightString,
                    thisMeasure2!!.forearmL/height,heightUnit
                )
            ))
        if (settings.thighR!! > 0) measurements.add(
            createItem(getString(R.string.thigh) + " (" + getString(R.string.right) + ")",
                String.format(
                    heightString,
                    thisMeasure2!!.thighR/height,heightUnit
                )
            ))
        if (settings.thighL!! > 0) measurements.add(
            createItem(getString(R.string.thigh) + " (" + getString(R.string.left) + ")",
                String.format(
                    heightString,
                    thisMeasure2!!.thighL/height,heightUnit
                )
            ))
        if (settings.calfR!! > 0) measurements.add(
            createItem(getString(R.string.calf) + " (" + getString(R.string.right) + ")",
                String.format(
                    heightString,
                    thisMeasure2!!.calfR/height,heightUnit
                )
            ))
        if (settings.calfL!! > 0) measurements.add(
            createItem(getString(R.string.calf) + " (" + getString(R.string.left) + ")",
                String.format(
                    heightString,
                    thisMeasure2!!.calfL/height,heightUnit
                )
            ))
        // Two sections: an ArrayAdapter over items1, so replacing an element of items1 and
        // notifying shows the new text, and a SimpleAdapter over measurements, which maps each
        // row's "title" and "caption" entries to its two text views.
        adapter = SeparatedListAdapter(this)
        adapter!!.addSection(
            getString(R.string.date).uppercase(
                Locale.getDefault()
            ), ArrayAdapter(
                this,
                R.layout.weight_items, items1
            )
        )
        adapter!!.addSection(
            getString(R.string.measures).uppercase(
                Locale.getDefault()
            ), SimpleAdapter(
                baseContext, measurements,
                R.layout.list_complex, arrayOf("title", "caption"),
                intArrayOf(R.id.list_item_title, R.id.list_complex_caption)
            )
        )
        setContentView(R.layout.measures_controller)
        val button1 = findViewById<View>(R.id.button1) as Button
        button1.setOnClickListener(this)
        val button2 = findViewById<View>(R.id.button2) as Button
        button2.setOnClickListener(this)
        val listView = findViewById<View>(R.id.listView1) as ListView
        listView.adapter = adapter
        // Single choice mode keeps the tapped row marked, showing which measurement the dial is
        // editing.
        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        listView.onItemClickListener =
            OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                if (position > 3) {
                    position1 = position - 4
                    selected(
                        measurements[position1]["title"] as String?
                            ?: error("Required value was null.")
                    )
                } else when (position) {
                    // Seeds the shared date fields from the current date, because the date dialog
                    // reads mYear through mMinute when it builds its pickers.
                    1 -> {
                        val c = Calendar.getInstance()
                        c.timeInMillis = date.toLong()
                        mYear = c[Calendar.YEAR]
                        mMonth = c[Calendar.MONTH]
                        mDay = c[Calendar.DAY_OF_MONTH]
                        mHour = c[Calendar.HOUR_OF_DAY]
                        mMinute = c[Calendar.MINUTE]
                        // The date dialog reads this shared field for its window title.
                        MeasuresController.title = getString(R.string.date)
                        showMyDialog(1)
                    }
                    2 -> {
                        showMyDialog(2)
                    }
                }
            }
        dialView = findViewById<View>(R.id.myScrollingValuePicker) as DialViewPicker

        // With no enabled measurements the dial is hidden, and no listener is attached and
        // selected() is never called.
        if (measurements.isEmpty())
        {
            dialView!!.visibility = View.GONE
        }
        else
        {
            dialView!!.visibility = View.VISIBLE
            // Sets up the dial for the first row, matching position1's initial value of 0. This
            // runs before the change listener is attached.
            selected(measurements[0]["title"] as String? ?: error("Required value was null."))
            dialView!!.setOnDialChangedListener {

                // The row being edited is found through position1, which the item click handler
                // updates.
                val title= Objects.requireNonNull(measurements[position1]["title"]).toString()
                val i= dialView!!.currentValue
                var height1: Double
                var heightUnit1: String
                var heightString1: String
                height1 = 1.0
                heightUnit1 = getString(R.string.centimeters1)
                heightString1 = "%3.1f %s"
                // Repeats the unit choice made in onCreate, so dial values are read in the same
                // unit the rows display.
                if (settings.heightUnit == 0) {
                    heightUnit1 = getString(R.string.inches1)
                    height1 = 2.54
                    heightString1 = "%3.2f%s"
                }
                // Body fat is stored exactly as dialled. Lengths are stored as dial value ×
                // height1, e.g. 15.0 on an inch dial stores 38.1.
                if (title== baseContext.getString(R.string.body_fat))  {
                    measurements[position1] = createItem(
                        title,
                        String.format(Locale.getDefault(), "%3.1f%%", i)
                    )
                    thisMeasure2!!.bodyfat=i
                } else{
                // Replaces the row's map with a new one, since createItem builds a fresh map
                // rather than changing the old one.
                measurements[position1] = createItem(
                    title,
                    String.format(heightString1, i ,heightUnit1))
                if (title == baseContext.getString(R.string.neck)) thisMeasure2!!.neck = i *  height1
                if (title == baseContext.getString(R.string.shoulders)) thisMeasure2!!.shoulders = i * height1
                if (title == baseContext.getString(R.string.chest)) thisMeasure2!!.chest = i *  height1
                if (title == baseContext.getString(R.string.waist)) thisMeasure2!!.waist = i *  height1
                if (title == baseContext.getString(R.string.hips)) thisMeasure2!!.hips = i *  height1
                if (title == baseContext.getString(R.string.arm)+ " ("+ getString(R.string.right)+")") thisMeasure2!!.armR = i *  height1
                if (title == baseContext.getString(R.string.arm)+ " ("+ getString(R.string.left)+")") thisMeasure2!!.armL = i *  height1
                if (title == baseContext.getString(R.string.forearm)+ " ("+ getString(R.string.right)+")") thisMeasure2!!.forearmR = i *  height1
                if (title == baseContext.getString(R.string.forearm)+ " ("+ getString(R.string.left)+")") thisMeasure2!!.forearmL = i * height1
                if (title == baseContext.getString(R.string.thigh)+ " ("+ getString(R.string.right)+")") thisMeasure2!!.thighR = i * height1
                if (title == baseContext.getString(R.string.thigh)+ " ("+ getString(R.string.left)+")") thisMeasure2!!.thighL = i *  height1
                if (title == baseContext.getString(R.string.calf)+ " ("+ getString(R.string.right)+")") thisMeasure2!!.calfR = i * height1
                if (title == baseContext.getString(R.string.calf)+ " ("+ getString(R.string.left)+")") thisMeasure2!!.calfL = i *  height1
                }
                // Refreshes the list so the new caption appears.
                adapter!!.notifyDataSetChanged()

            }
        }

    }

    /**
     * Dialog edits to comment and date live only in companion fields, so they are copied into the
     * record before it is serialized. onCreate then restores it from the "thismeasure" key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        thisMeasure2!!.comment = comment
        thisMeasure2!!.currentDate = date
        outState.putSerializable("thismeasure", thisMeasure2)
    }

    /**
     * Sets up the dial for the measurement whose row title is type: tick spacing and range, then
     * the current value in display units.
     */
    fun selected(type: String){
        var i=0.0
        var height=1.0
        val settings = PeltaVikActivity.settings
        // Body fat uses a 0–100 range. Lengths use 0–100 inches when heightUnit is 0 and 0–200
        // when heightUnit is 1. For any other heightUnit the dial keeps its previous setup.
        if (type==baseContext.getString(R.string.body_fat)){
            dialView!!.minorTickDistance=16
            dialView!!.minorTicksPerMajorTicks=10
            dialView!!.setDialRange(0,100)
            i=thisMeasure2!!.bodyfat
        } else if (settings.heightUnit == 0) {
            dialView!!.minorTickDistance=30
            dialView!!.minorTicksPerMajorTicks=4
            dialView!!.setDialRange(0,100)
            height=2.54
        } else if (settings.heightUnit == 1) {
            dialView!!.minorTickDistance=50
            dialView!!.minorTicksPerMajorTicks=2
            dialView!!.setDialRange(0,200)
        }
        // Each length is divided by height to convert from the stored value to the dial's unit,
        // e.g. a stored waist of 81.28 shows as 32.0 on an inch dial. A title that matches no
        // field leaves i at 0.0.
        if (type== baseContext.getString(R.string.neck)) i = thisMeasure2!!.neck/height
        if (type== baseContext.getString(R.string.shoulders)) i = thisMeasure2!!.shoulders/height
        if (type== baseContext.getString(R.string.chest)) i = thisMeasure2!!.chest/height
        if (type== baseContext.getString(R.string.waist)) i = thisMeasure2!!.waist/height
        if (type== baseContext.getString(R.string.hips)) i = thisMeasure2!!.hips/height
        if (type== baseContext.getString(R.string.arm)+ " ("+ getString(R.string.right)+")") i = thisMeasure2!!.armR/height
        if (type== baseContext.getString(R.string.arm)+ " ("+ getString(R.string.left)+")") i = thisMeasure2!!.armL/height
        if (type== baseContext.getString(R.string.forearm)+ " ("+ getString(R.string.right)+")") i = thisMeasure2!!.forearmR/height
        if (type== baseContext.getString(R.string.forearm)+ " ("+ getString(R.string.left)+")") i = thisMeasure2!!.forearmL/height
        if (type== baseContext.getString(R.string.thigh)+ " ("+ getString(R.string.right)+")") i = thisMeasure2!!.thighR/height
        if (type== baseContext.getString(R.string.thigh)+ " ("+ getString(R.string.left)+")") i = thisMeasure2!!.thighL/height
        if (type== baseContext.getString(R.string.calf)+ " ("+ getString(R.string.right)+")") i = thisMeasure2!!.calfR/height
        if (type== baseContext.getString(R.string.calf)+ " ("+ getString(R.string.left)+")") i = thisMeasure2!!.calfL/height
        dialView!!.currentValue =i
    }


    /**
     * The id picks the dialog kind in MyAlertDialogFragment: 1 for date and time, 2 for the note.
     */
    fun showMyDialog(id: Int) {
        val ft = supportFragmentManager
        val newFragment = MyAlertDialogFragment.newInstance(id)
        newFragment.show(ft, "dialog")
    }

    override fun onClick(v: View) {
        // button1 discards all edits. Any other button returns the edited Measures, with the
        // dialog's comment and date copied into it.
        if (v.id == R.id.button1) {
            // A cancelled result carries an empty Intent, so the caller gets no measure back.
            setResult(RESULT_CANCELED, Intent())
            finish()
        } else {
            val it = Intent()
            thisMeasure2!!.comment= comment
            thisMeasure2!!.currentDate= date
            // The record goes back as a Serializable extra under the same key it arrived with.
            it.putExtra("thismeasure",thisMeasure2)
            it.putExtra("view",view)
            setResult(RESULT_OK, it)
            finish()
        }
    }

    /**
     * Builds the date/time or note dialog and writes the user's choice into the activity's
     * companion fields, because a nested fragment class has no reference to the activity's
     * instance fields.
     */
    class MyAlertDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The "title" argument is the dialog kind set by newInstance, not display text.
            val title = requireArguments().getInt("title")
            when (title) {
                1 -> {
                    val dialog = Dialog(requireActivity())
                    dialog.setContentView(R.layout.date_time_layout)
                    val timePic = dialog.findViewById<View>(R.id.timePicker1) as TimePicker
                    val datePic = dialog.findViewById<View>(R.id.datePicker1) as DatePicker
                    // The pickers start from the shared fields that the list click handler filled
                    // from the current date.
                    datePic.updateDate(mYear, mMonth, mDay)
                    timePic.setHour(mHour)
                    timePic.setMinute(mMinute)
                    timePic.setIs24HourView(DateFormat.is24HourFormat(activity))
                    val buttonO1 = dialog.findViewById<View>(R.id.Button01) as Button
                    // Cancelling closes the dialog and leaves date and items1 unchanged.
                    buttonO1.setOnClickListener { dialog.cancel() }
                    val button02 = dialog.findViewById<View>(R.id.Button02) as Button
                    button02.setOnClickListener {
                        // The shared fields are updated first, so a later opening of the dialog
                        // starts from this choice.
                        mYear = datePic.year
                        mMonth = datePic.month
                        mDay = datePic.dayOfMonth
                        mHour = timePic.hour
                        mMinute = timePic.minute

                        val c = Calendar.getInstance()
                        c[Calendar.YEAR] = mYear
                        c[Calendar.MONTH] = mMonth
                        c[Calendar.DAY_OF_MONTH] = mDay
                        c[Calendar.HOUR_OF_DAY] = mHour
                        c[Calendar.MINUTE] = mMinute

                        // Only the static date changes here. thisMeasure2 gets it when the save
                        // button is pressed or the state is saved.
                        date = c.timeInMillis.toDouble()
                        // Uses the same pattern rule as onCreate, so the new date text matches the
                        // original formatting.
                        val timeFormat2: String =
                            if (DateFormat.is24HourFormat(activity)) " HH:mm"
                            else ", h:mm a"
                        val df = SimpleDateFormat(getString(R.string.date_format)+timeFormat2, Locale.getDefault())
                        // Replaces only the date row's text; the adapter call below redraws it.
                        items1[0] = df.format(c.time)
                        adapter!!.notifyDataSetChanged()
                        dialog.dismiss()
                    }
                    dialog.setTitle(MeasuresController.title)
                    return dialog
                }
                2 -> {
                    // The note dialog starts with the current shared comment and stores the edited
                    // text only when OK is pressed.
                    val alert = AlertDialog.Builder(activity)
                    val padding =
                        (15 * resources.displayMetrics.density).toInt() // 15dp in pixels
                    alert.setTitle(getString(R.string.notes))
                    val noteEdit = EditText(activity)
                    // A null comment leaves the field empty.
                    noteEdit.setText(comment)
                    val linearLayout = LinearLayout(activity)
                    linearLayout.orientation = LinearLayout.VERTICAL
                    linearLayout.setBackgroundColor(Color.WHITE)
                    noteEdit.gravity = Gravity.CENTER
                    noteEdit.textSize = 22f
                    val linearLayoutN = LinearLayout(activity)
                    linearLayoutN.orientation = LinearLayout.HORIZONTAL
                    linearLayoutN.gravity = Gravity.CENTER_HORIZONTAL
                    linearLayout.setPadding(padding, padding, padding, padding)
                    linearLayout.setBackgroundColor(resources.getColor(R.color.dialogBack,
                        requireContext().theme))
                    linearLayoutN.setBackgroundColor(resources.getColor(R.color.dialogBack2,
                        requireContext().theme))
                    noteEdit.setBackgroundColor(resources.getColor(R.color.dialogBack2,
                        requireContext().theme))
                    noteEdit.setTextColor(resources.getColor(R.color.dialogText, 
                        requireContext().theme))
                    linearLayoutN.addView(noteEdit)
                    linearLayout.addView(linearLayoutN)
                    alert.setView(linearLayout)
                    alert.setPositiveButton(getString(R.string.ok)) { _: DialogInterface?, _: Int ->
                        comment = noteEdit.text.toString()
                        // The note row reads items1[1]. As with the date, comment reaches
                        // thisMeasure2 on save or when the state is saved.
                        items1[1] = comment
                        adapter!!.notifyDataSetChanged()
                    } //end onClick method
                    // Cancel has an empty handler, so the dialog closes and comment stays as it
                    // was.
                    alert
                        .setNegativeButton(
                            R.string.cancel
                        ) { _: DialogInterface?, _: Int -> } //end onClick
                    val alertToShow = alert.create()
                    // Focus plus SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard on the note
                    // field as the dialog appears.
                    noteEdit.requestFocus()
                    Objects.requireNonNull(alertToShow.window)?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    return alertToShow
                }
                else -> {
                    // Any other id gives an empty AlertDialog.
                    return AlertDialog.Builder(activity).create()
                }
            }
        }

        companion object {
            /**
             * Stores the dialog kind in the arguments Bundle, which the fragment reads back in
             * onCreateDialog.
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
     * Static state shared by the activity and its dialog fragment. It is tied to no activity
     * instance, which is why onCreate resets measurements and reassigns items1.
     */
    companion object {
        /**
         * One map per visible measurement row, holding ITEM_TITLE and ITEM_CAPTION strings. The
         * order follows the settings checks in onCreate.
         */
        var measurements: MutableList<Map<String,*>> = LinkedList()
        var adapter: SeparatedListAdapter? = null
        /**
         * Epoch milliseconds of the record being edited, stored as a Double and converted with
         * toLong() where a Calendar needs it.
         */
        var date = 0.0
        var comment: String? = ""
        const val ITEM_TITLE = "title"
        const val ITEM_CAPTION = "caption"
        /**
         * Date and time parts passed between the list click handler and the date dialog. The month
         * is zero-based, as Calendar and DatePicker use it.
         */
        private var mYear = 0
        private var mMonth = 0
        private var mDay = 0
        private var mHour = 0
        private var mMinute = 0
        var title: String? = null
        /**
         * Holds the formatted date at index 0 and the note at index 1. It is assigned in onCreate
         * before any dialog can read it.
         */
        lateinit var items1: Array<String?>
        /**
         * Builds one list row; the keys must match the from array given to the SimpleAdapter in
         * onCreate.
         */
        fun createItem(title: String, caption: String): Map<String,*> {
            val item= HashMap<String,String>()
            item[ITEM_TITLE] = title
            item[ITEM_CAPTION] = caption
            return item
        }
    }
}
