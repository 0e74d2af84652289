/*
 * Shows one profile's weight dashboard as a page of a view pager. onCreateView inflates the layout
 * into cv; onActivityCreated and every "sync-update" local broadcast call recreate(). recreate()
 * waits until the background image is measured, then places and sizes each widget and calls
 * update(). update() reads profiles, history, measures and settings from the application's
 * Globals, picks the mNum-th profile in name order, and fills the texts, bars, indicator image and
 * background, sending a JSON summary to a watch when enabled. The add button leads to weight or
 * measures entry, whose results come back through onActivityResult, which saves them through
 * PeltaVikActivity and calls update() again.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A Fragment that is also the click listener for its own add button. Each instance serves one
 * pager page, chosen by mNum.
 */
class CurrentView : Fragment(), View.OnClickListener {
    /**
     * Page index into the profiles sorted by ProfilesSortByName. onCreate sets it from the "num"
     * argument, or to 1 when there are no arguments. update() fills nothing when it is not below
     * the profile count.
     */
    var mNum = 0
    /**
     * Root view inflated in onCreateView. Every view lookup in recreate(), update() and addMeasure
     * goes through it, so it must be set before any of them run.
     */
    var cv: View? = null
    /**
     * Current weight of the shown profile as last set by update(). It is in kilograms, since the
     * kg display shows it unconverted and the other units multiply it by 2.20462. addWeight()
     * passes it as the default, and onActivityResult falls back to it when the result has no
     * weight.
     */
    var cw = 0.0
    /**
     * Receiver created in onCreate and unregistered in onDestroy. It is kept in a field so that
     * the same instance can be removed.
     */
    var mMessageReceiver: BroadcastReceiver? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment lifecycle calls onCreateView before this, so cv is already inflated when
        // recreate() looks up views.
        recreate()
    }

    /**
     * Re-lays out the page and then refreshes its contents. The sync-update receiver also calls
     * it, so it can run many times on the same views, setting fresh LayoutParams each time.
     */
    fun recreate() {
        val globals = requireActivity().application as Globals

        // The badge refresh does not depend on this page's layout, so it runs at once rather than
        // inside the posted block.
        PeltaVikActivity.updateBadge(activity, globals)
        val imageView = cv!!.findViewById<View>(R.id.image_view) as ImageView
        val addbutton = cv!!.findViewById<View>(R.id.button1) as Button
        // The fragment handles the click itself; onClick then chooses between the popup menu and
        // direct weight entry.
        addbutton.setOnClickListener(this)
        // Widgets are placed once the background image is measured; the layout is scaled from a 320x450 design
        imageView.post {
            // post() delays this block until after layout. Without it, measuredWidth and
            // measuredHeight could still be 0, and every size and margin below would collapse to
            // zero.
            val height = imageView.measuredHeight
            val width = imageView.measuredWidth
            val mult1 = width / 320f
            val mult2 = height / 450f
            // The smaller factor wins so the whole 320x450 design fits inside the image. Example:
            // a 720x900 image gives factors 2.25 and 2.0, so mult is 2.0 and the design is
            // 640x900, centred with 40 px on each side.
            val mult = if (mult1 < mult2) mult1 else mult2
            val iheight = 450 * mult
            // i is the row unit: the scaled design height split into 13.2 rows. ih and cp are a
            // fifth and a tenth of it, and all three are truncated to Int. At mult 2.0, iheight is
            // 900, i = 68, ih = 13 and cp = 6.
            val i = (iheight / 13.2).toInt()
            val ih = i / 5
            val cp = i / 10
            val iwidth = 320 * mult
            // col is a third of the scaled width and p a fifth of a column. At iwidth 640, col =
            // 213 and p = 42.
            val col = (iwidth / 3).toInt()
            val p = col / 5
            val x = ((width - iwidth) / 2).toInt()
            // x centres the design horizontally. y centres it vertically and then moves everything
            // up by three ih and two cp. For a 640x900 image at mult 2.0, x = 0 and y = 0 - 39 -
            // 12 = -51, so y can be negative.
            val y = ((height - iheight) / 2).toInt() - ih * 3 - cp * 2
            val iw = iwidth.toInt()
            // Fixed width, 90 design units, for the side-column texts that set params.width
            // explicitly.
            val colWidth = (90 * mult).toInt()
            val left1 = x + p / 2
            val left3 = x + col * 2
            val left4 = left3 + p
            // leftBack is x minus two columns and can be negative. Views placed there keep
            // MATCH_PARENT width, so the box runs from leftBack to x short of the right edge, and
            // its centred text sits one column left of the middle.
            val leftBack = x - col * 2
            // Row tops are multiples of i plus small steps of ih and cp, shifted by y. With i =
            // 68, ih = 13, cp = 6 and y = -51, row3 = 153, row4 = 208 and row6 = 289.
            val row3 = i * 3 + y
            val row4 = i * 4 - ih + y
            val row5 = i * 4 + ih * 2 + y
            val row6 = i * 5 + y
            val row7 = i * 6 + ih * 2 + cp + y
            val row8 = i * 7 - cp + y
            val row10 = i * 9 - ih + y
            val row11 = i * 11 + ih + cp + y
            val iv = cv!!.findViewById<View>(R.id.imageView2) as ImageView
            // Each widget gets a fresh LayoutParams object. Assigning one object to several views
            // and then mutating it would move all of those views together.
            var params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // The overlay image takes the full measured size of the background image, not just the
            // scaled design area.
            params.width = width
            params.height = height
            iv.layoutParams = params
            val headline = cv!!.findViewById<View>(R.id.textView1) as TextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // setMargins takes left, top, right and bottom. Left and top place the view; right is
            // usually x, which keeps full-width views symmetric, and y is passed as the bottom
            // margin for every widget.
            params.setMargins(x, i - ih + y, x, y)
            headline.layoutParams = params
            headline.gravity = Gravity.CENTER_HORIZONTAL
            // Text sizes are in raw pixels scaled by mult, so a design size of 28 becomes 56 px at
            // mult 2.0. The text therefore grows with the background image rather than with the
            // system font scale.
            headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * mult)
            val initial = cv!!.findViewById<View>(R.id.CheckedTextView03) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            // left1 starts half a p inside the design's left edge; together with colWidth this
            // forms the left column of start values.
            params.setMargins(left1, row3, x, y)
            initial.layoutParams = params
            initial.gravity = Gravity.CENTER_HORIZONTAL
            initial.setTextSize(TypedValue.COMPLEX_UNIT_PX, (14 * mult))
            val start_weight_text = cv!!.findViewById<View>(R.id.CheckedTextView04) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            params.setMargins(left1, row4, x, y)
            start_weight_text.layoutParams = params
            start_weight_text.gravity = Gravity.CENTER_HORIZONTAL
            start_weight_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            val start_bmi_text = cv!!.findViewById<View>(R.id.CheckedTextView06) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            params.setMargins(left1, row5, x, y)
            start_bmi_text.layoutParams = params
            start_bmi_text.gravity = Gravity.CENTER_HORIZONTAL
            start_bmi_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            val initial_date = cv!!.findViewById<View>(R.id.CheckedTextView05) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            params.setMargins(left1, row6, x, y)
            initial_date.layoutParams = params
            initial_date.gravity = Gravity.CENTER_HORIZONTAL
            initial_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            val target = cv!!.findViewById<View>(R.id.CheckedTextView01) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // No explicit width here, so with left and right margins of x the view spans the
            // design width, and CENTER_HORIZONTAL puts its text in the middle column.
            params.setMargins(x, row3, x, y)
            target.layoutParams = params
            target.gravity = Gravity.CENTER_HORIZONTAL
            target.setTextSize(TypedValue.COMPLEX_UNIT_PX, (14 * mult))
            val current = cv!!.findViewById<View>(R.id.CheckedTextView10) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(x, i * 3 + ih * 3 + cp * 2 + y, x, y)
            current.layoutParams = params
            current.gravity = Gravity.CENTER_HORIZONTAL
            current.setTextSize(TypedValue.COMPLEX_UNIT_PX, (18 * mult))
            val progress_bar = cv!!.findViewById<View>(R.id.progressBar) as ProgressBar
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // The round progress bar is square, 145 design units wide. (iw - width) / 2 + x
            // centres it inside the design, whatever the letterbox offset.
            params.width = (145 * mult).toInt()
            params.height = params.width
            params.setMargins((iw - params.width) / 2 + x, i * 2 + ih + y, x, y)
            progress_bar.layoutParams = params
            val emoticon = cv!!.findViewById<View>(R.id.imageView1) as ImageView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = (50 * mult).toInt()
            params.height = (12 * mult).toInt()
            // The indicator image is 50 by 12 design units, centred like the round bar and placed
            // on row6 between the start and target columns.
            params.setMargins((iw - params.width) / 2 + x, row6, x, y)
            emoticon.layoutParams = params
            val target_start = cv!!.findViewById<View>(R.id.checkedTextView1) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            // left3 is two columns in from the design edge, so colWidth views here form the right
            // column that mirrors left1.
            params.setMargins(left3, row3, x, y)
            target_start.layoutParams = params
            target_start.gravity = Gravity.CENTER_HORIZONTAL
            target_start.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * mult))
            val target_weight_text = cv!!.findViewById<View>(R.id.CheckedTextView07) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            params.setMargins(left3, row4, x, y)
            target_weight_text.layoutParams = params
            target_weight_text.gravity = Gravity.CENTER_HORIZONTAL
            target_weight_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            val expected = cv!!.findViewById<View>(R.id.CheckedTextView09) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            params.setMargins(left3, row5, x, y)
            expected.layoutParams = params
            expected.gravity = Gravity.CENTER_HORIZONTAL
            expected.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            val target_day = cv!!.findViewById<View>(R.id.CheckedTextView08) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            params.setMargins(left3, row6, x, y)
            target_day.layoutParams = params
            target_day.gravity = Gravity.CENTER_HORIZONTAL
            target_day.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            val progress = cv!!.findViewById<View>(R.id.CheckedTextView15) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            params.setMargins(x, row7, x, y)
            progress.layoutParams = params
            progress.gravity = Gravity.CENTER_HORIZONTAL
            progress.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            val time = cv!!.findViewById<View>(R.id.CheckedTextView16) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            params.setMargins(x, row8, x, y)
            time.layoutParams = params
            time.gravity = Gravity.CENTER_HORIZONTAL
            time.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            var loss_progress = cv!!.findViewById<View>(R.id.progressBar2) as ProgressBar
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = (170 * mult).toInt()
            // The first thin bar's width and height are kept in pw and ph so the second bar,
            // progressBar1, gets exactly the same size.
            val pw = params.width
            params.height = (3 * mult).toInt()
            val ph = params.height
            params.setMargins((iw - params.width) / 2 + x, i * 6 + ih * 3 + cp + y, x, y)
            loss_progress.layoutParams = params
            // loss_progress is reused for progressBar1, which update() treats as the time bar
            // (time_bar); progressBar2 is the loss bar.
            loss_progress = cv!!.findViewById<View>(R.id.progressBar1) as ProgressBar
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = pw
            params.height = ph
            params.setMargins((iw - params.width) / 2 + x, i * 7 + ih - cp + y, x, y)
            loss_progress.layoutParams = params
            val progress_progress = cv!!.findViewById<View>(R.id.CheckedTextView17) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            // left4 is p further right than left3, so the percentage texts sit slightly right of
            // the right-column values above them.
            params.setMargins(left4, row7, x, y)
            progress_progress.layoutParams = params
            progress_progress.gravity = Gravity.CENTER_HORIZONTAL
            progress_progress.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            val time_progress = cv!!.findViewById<View>(R.id.CheckedTextView18) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = colWidth
            params.setMargins(left4, row8, x, y)
            time_progress.layoutParams = params
            time_progress.gravity = Gravity.CENTER_HORIZONTAL
            time_progress.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * mult))
            val goal = cv!!.findViewById<View>(R.id.CheckedTextView11) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(x, i * 8 - ih + y, x, y)
            goal.layoutParams = params
            goal.gravity = Gravity.CENTER_HORIZONTAL
            goal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (16 * mult))
            val body_fat_text = cv!!.findViewById<View>(R.id.CheckedTextView20) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // With MATCH_PARENT width, leftBack centres this text one column left of the middle.
            // left3, used for maintain and weekly, centres it one column right. Together with the
            // x-margined views, these rows form three columns.
            params.setMargins(leftBack, row10, x, y)
            body_fat_text.layoutParams = params
            body_fat_text.gravity = Gravity.CENTER_HORIZONTAL
            body_fat_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * mult))
            val caption = cv!!.findViewById<View>(R.id.CheckedTextView12) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(x, row10, x, y)
            // update() also writes to CheckedTextView12, which it calls IMI and fills with the
            // amount lost or gained. It replaces this text, and the one on CheckedTextView14
            // below, in both its no-profile branch and its profile branch.
            caption.text = "Height pad= " + y + "  Width pad= " + x
            caption.layoutParams = params
            caption.gravity = Gravity.CENTER_HORIZONTAL
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * mult))
            val maintain = cv!!.findViewById<View>(R.id.CheckedTextView19) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(left3, row10, x, y)
            maintain.layoutParams = params
            maintain.gravity = Gravity.CENTER_HORIZONTAL
            maintain.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * mult))
            val bmi = cv!!.findViewById<View>(R.id.CheckedTextView02) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(x, i * 10 + ih + cp + y, x, y)
            bmi.layoutParams = params
            bmi.gravity = Gravity.CENTER_HORIZONTAL
            bmi.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * mult))
            val DailyCal = cv!!.findViewById<View>(R.id.CheckedTextView13) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(x, row11, x, y)
            DailyCal.layoutParams = params
            DailyCal.gravity = Gravity.CENTER_HORIZONTAL
            DailyCal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * mult))
            val daily_rate = cv!!.findViewById<View>(R.id.CheckedTextView14) as CheckedTextView
            daily_rate.text = "Height: " + height + " Width: " + width + " i: " + i + " mult: " + mult
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(leftBack, row11, x, y)
            daily_rate.layoutParams = params
            daily_rate.gravity = Gravity.CENTER_HORIZONTAL
            daily_rate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * mult))
            val weekly = cv!!.findViewById<View>(R.id.CheckedTextView21) as CheckedTextView
            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(left3, row11, x, y)
            weekly.layoutParams = params
            weekly.gravity = Gravity.CENTER_HORIZONTAL
            weekly.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * mult))

            // The same view as addbutton at the top of recreate(), looked up again inside the
            // posted block.
            val button = cv!!.findViewById<View>(R.id.button1) as Button

            params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.width = (160 * mult).toInt()
            params.height = (45 * mult).toInt()
            params.setMargins((iw - params.width) / 2 + x, i * 12 + ih * 2 + cp + y, x, y)
            button.layoutParams = params
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (15 * mult))
            // With no transformation method, the label shows exactly as update() sets it, for
            // example "+", with no case change from the theme.
            button.transformationMethod = null

            // Contents are filled only after the views are positioned. Each pass of recreate()
            // therefore ends in update(), including those triggered by sync broadcasts.
            update()
        }
    }

    /**
     * Classifies a BMI by the profile's age in months between the birth date and now. Above 240
     * months, fixed adult cut-offs apply; from 24 to 240 months, age-dependent curves for boys and
     * girls; below 24 months, the normal string is returned unchanged.
     */
    fun BMIDesc(BMI: Double, thisProfile: Profiles): String {
        var BMI_desc = getString(R.string.normal)

        val cal_b = GregorianCalendar()
        cal_b.setTime(Date(thisProfile.birthDate.toLong()))
        val cal_e = GregorianCalendar()
        cal_e.setTime(Date(System.currentTimeMillis()))
        // Only the year and month fields are compared and the day of month is ignored, so this
        // count can be one higher than the number of completed months.
        val nmonth = ((cal_e.get(Calendar.YEAR) - cal_b.get(Calendar.YEAR)) * 12 +
                cal_e.get(Calendar.MONTH) - cal_b.get(Calendar.MONTH)).toDouble()
        // Each later test overrides the earlier ones, so their order sets precedence. BMI 42
        // passes every upper test and ends as obese_3; BMI 15 passes both lower tests and ends as
        // severely rather than underweight.
        if (nmonth > 20.0 * 12.0) { //adults
            if (BMI < 18.5) BMI_desc = getString(R.string.underweight)
            if (BMI < 16.0) BMI_desc = getString(R.string.severely)
            if (BMI > 25.0) BMI_desc = getString(R.string.overweight)
            if (BMI > 30.0) BMI_desc = getString(R.string.obese_1)
            if (BMI > 35.0) BMI_desc = getString(R.string.obese_2)
            if (BMI > 40.0) BMI_desc = getString(R.string.obese_3)
        } else if (nmonth >= 24.0) {
            // age dependent limits for children from two years on
            val m2: Double
            val m3: Double
            val m5: Double
            // gender 0 uses the first set of curves and any other value uses the second. Example:
            // a boy at 120 months gets m5 ≈ 14.2, m3 ≈ 18.7 and m2 ≈ 21.8, so a BMI of 20 is
            // overweight and 22 is obese_1.
            if (thisProfile.gender == 0) {
                //boys
                m5 = Math.sqrt(200 + Math.pow((nmonth / 12) - 7, 2.0) * 0.8) - Math.sin(3.1415 * 2 * (nmonth - 24) / 216) * 0.5
                m3 = Math.sqrt(290 + Math.pow((nmonth / 12) - 5, 2.0) * 1.9) + 0.6 - Math.sin(3.1415 * 2 * (nmonth - 24) / 216) * 0.8
                m2 = Math.sqrt(310 + Math.pow((nmonth / 12) - 4, 2.0) * 1.9) + 2.3 - Math.sin(3.1415 * 2 * (nmonth) / 236) * 1.7
            } else {
                //girls
                m5 = Math.sqrt(200 + Math.pow((nmonth / 12) - 7, 2.0) * 0.8) - Math.sin(3.1415 * 2 * (nmonth - 24) / 216) * 0.5 - 0.44
                m3 = Math.sqrt(310 + Math.pow((nmonth / 12) - 4.4, 2.0) * 1.9) + 0.2 - Math.sin(3.1415 * 2 * (nmonth) / 188)
                m2 = Math.sqrt(310 + Math.pow((nmonth / 12) - 4.4, 2.0) * 1.9) + 2.8 - Math.cos(3.1415 * 2 * (nmonth) / 400) * 2.3
            }
            // Here too the last matching test wins: above m2 the result is obese_1 even though the
            // m3 test also matched.
            if (BMI < m5) BMI_desc = getString(R.string.underweight)
            if (BMI > m3) BMI_desc = getString(R.string.overweight)
            if (BMI > m2) BMI_desc = getString(R.string.obese_1)
        }
        return BMI_desc
    }

    /**
     * Fills every text, bar and image for the profile at mNum. Nothing is filled while the
     * fragment is detached or cv is not inflated, but the pager adapter is always notified at the
     * end.
     */
    fun update() {
        if (activity != null && cv != null) {
            // Only the page the pager currently shows publishes its root view to the shared
            // ScrollView.cv.
            if (ScrollView.mPager != null && mNum == ScrollView.mPager!!.currentItem) {
                ScrollView.cv = cv
            }
            val globals = requireActivity().application as Globals
            // Several IDs from recreate() are looked up here under other names: CheckedTextView12
            // is IMI (lost or gained), 13 is GD (diet calories), 14 is daily_rate and 02 is
            // caption (the BMI line).
            var daily_rate = cv!!.findViewById<View>(R.id.CheckedTextView14) as CheckedTextView
            var GD = cv!!.findViewById<View>(R.id.CheckedTextView13) as CheckedTextView
            var IMI = cv!!.findViewById<View>(R.id.CheckedTextView12) as CheckedTextView
            var caption = cv!!.findViewById<View>(R.id.CheckedTextView02) as CheckedTextView
            var stats_title = cv!!.findViewById<View>(R.id.CheckedTextView11) as CheckedTextView
            var CW = cv!!.findViewById<View>(R.id.CheckedTextView10) as CheckedTextView
            var HB = cv!!.findViewById<View>(R.id.textView1) as TextView
            var progress_bar = cv!!.findViewById<View>(R.id.progressBar) as ProgressBar
            var loss_bar = cv!!.findViewById<View>(R.id.progressBar2) as ProgressBar
            var time_bar = cv!!.findViewById<View>(R.id.progressBar1) as ProgressBar
            var emoticon = cv!!.findViewById<View>(R.id.imageView1) as ImageView
            var start_weight_text = cv!!.findViewById<View>(R.id.CheckedTextView04) as CheckedTextView
            var start_date_text = cv!!.findViewById<View>(R.id.CheckedTextView05) as CheckedTextView
            var start_bmi_text = cv!!.findViewById<View>(R.id.CheckedTextView06) as CheckedTextView
            var target_weight_text = cv!!.findViewById<View>(R.id.CheckedTextView07) as CheckedTextView
            var target_date_text = cv!!.findViewById<View>(R.id.CheckedTextView08) as CheckedTextView
            var target_bmi_text = cv!!.findViewById<View>(R.id.CheckedTextView09) as CheckedTextView
            var progress_label = cv!!.findViewById<View>(R.id.CheckedTextView15) as CheckedTextView
            var time_label = cv!!.findViewById<View>(R.id.CheckedTextView16) as CheckedTextView
            var progress_progress = cv!!.findViewById<View>(R.id.CheckedTextView17) as CheckedTextView
            var time_progress = cv!!.findViewById<View>(R.id.CheckedTextView18) as CheckedTextView
            var remaining_view = cv!!.findViewById<View>(R.id.CheckedTextView19) as CheckedTextView
            var body_fat_text = cv!!.findViewById<View>(R.id.CheckedTextView20) as CheckedTextView
            var weekly_loss = cv!!.findViewById<View>(R.id.CheckedTextView21) as CheckedTextView
            var addbutton = cv!!.findViewById<View>(R.id.button1) as Button

            val profiles = globals.profiles

            val currentProfile: Int = globals.current_Profile
            // A current_Profile of -1 means no profile is set up. Every value text is blanked, the
            // bars are zeroed, the add button is hidden and the level0 image is shown.
            if (currentProfile == -1) {
                HB.text = getString(R.string.new_setup)
                target_weight_text.text = ""
                target_date_text.text = ""
                CW.text = ""
                start_weight_text.text = ""
                start_date_text.text = ""
                progress_label.text = ""
                time_label.text = ""
                progress_progress.text = ""
                time_progress.text = ""
                daily_rate.text = ""
                GD.text = ""
                IMI.text = ""
                stats_title.text = getString(R.string.no_user)
                caption.text = getString(R.string.setup_new)
                start_bmi_text.text = ""
                target_bmi_text.text = ""
                progress_bar.progress = 0
                loss_bar.progress = 0
                time_bar.progress = 0
                addbutton.visibility = View.GONE
                emoticon.setImageResource(R.drawable.level0)
            } else if (mNum < profiles!!.size) {
                val history = globals.history
                val hlist: MutableList<History> =
                    CopyOnWriteArrayList()

                val settings = PeltaVikActivity.settings

                addbutton.visibility = View.VISIBLE
                // With measures enabled, the button shows "+" and opens the popup through onClick.
                // Otherwise it shows the enter-weight label and goes straight to weight entry.
                if (settings.measures!! > 0)
                    addbutton.text = "+"
                else
                    addbutton.text = getString(R.string.enter_weight)

                stats_title.text = getString(R.string.current_statistics)

                // Sorting copies leaves the shared Globals lists in their own order. The profiles
                // must be sorted the same way as in getImage(), which indexes the name-ordered
                // list by the same page number.
                val temp: MutableList<History> =
                    ArrayList<History>()
                temp.addAll(history!!)
                Collections.sort(temp, HistorySortByDate())
                val pro: MutableList<Profiles> =
                    ArrayList<Profiles>()
                pro.addAll(profiles)
                Collections.sort(pro, ProfilesSortByName())

                // mNum indexes the name-sorted copy, so adding or renaming profiles can change
                // which profile a page shows.
                val p: Profiles = pro.get(mNum)
                synchronized(temp) {
                    val size = temp.size
                    for (i in 0..<size) {
                        val th = temp[i]
                        // GUIDs are compared as strings, and entries with a null profileGUID are
                        // skipped. Because temp is sorted by date, hlist ends with this profile's
                        // latest entry.
                        if (th.profileGUID != null) if (th.profileGUID == "" + p.GUID) {
                            hlist.add(th)
                        }
                    }
                }

                // Until the profile has history, an entry built from the start weight and date is
                // used, so a new profile shows 0 lost and 0 % progress.
                val h: History = if (hlist.size > 0) hlist[hlist.size - 1] else {
                    val his = History()
                    his.currentWeight = p.startWeight
                    his.currentDate = p.startDate
                    his.profileGUID = p.GUID
                    his.status = 0
                    his.comment = getString(R.string.reedit)
                    his
                }

                val dt = SimpleDateFormat(getString(R.string.date_format),
                    Locale.getDefault())
                HB.text = p.name
                start_date_text.text = dt.format(p.startDate)
                target_date_text.text = dt.format(p.targetDate)
                // Whole days since the start date, truncated by integer division. The daily and
                // weekly rates below divide by this count, taken as one on the start day itself.
                val days = ((System.currentTimeMillis() - p.startDate).toLong()) / 86400000L
                val rateDays = if (days == 0L) 1.0 else days.toDouble()

                val H = p.height
                cw = h.currentWeight
                // cw minus the target, in kilograms. It is positive while losing towards a lower
                // target and negative while gaining towards a higher one, and it is displayed
                // through Math.abs. Example: start 90, target 80 and current 85 give 5; a current
                // weight of 79 gives 0 after the check below.
                var target_remain = cw - p.targetWeight

                // nothing remains once the target has been reached
                if (p.targetWeight < p.startWeight) {
                    if (cw <= p.targetWeight) {
                        target_remain = 0.0
                    }
                } else {
                    if (cw >= p.targetWeight) {
                        target_remain = 0.0
                    }
                }
                // Fractional days left until the target date. It becomes negative once that date
                // has passed, which the diet check and time progress below both depend on.
                val remdays = (p.targetDate - System.currentTimeMillis()) / 86400000.0
                // weightUnit 0 shows pounds, 1 kilograms, and any other value stones and pounds.
                // Stored weights are kilograms, and 2.20462 converts them to pounds.
                when (settings.weightUnit) {
                    0 -> {
                        start_weight_text.text = String.format(Locale.getDefault(), "%3.1f %s", p.startWeight * 2.20462, getString(R.string.lbs))
                        target_weight_text.text = String.format(Locale.getDefault(), "%3.1f %s", p.targetWeight * 2.20462, getString(R.string.lbs))
                        CW.text = Html.fromHtml("<strong><big>" + String.format(Locale.getDefault(), "%3.1f", cw * 2.20462) + "</big></strong> " +
                                "<small>" + getString(R.string.lbs) + "</small>", 0)
                        // The sign of lost chooses the wording. Zero or more uses the lost,
                        // daily_loss and weekly_loss strings; below zero uses the gain strings
                        // with the amount negated, so every shown number is non-negative.
                        val lost = (p.startWeight - cw) * 2.20462
                        if (lost >= 0.0) {
                            IMI.text = Html.fromHtml(
                                "<small>" + getString(R.string.you_lost) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", lost) + " </big>"
                                        + "<small>" + getString(R.string.lbs) + "</small>", 0)
                            remaining_view.text = Html.fromHtml(
                                "<small>" + getString(R.string.remaining) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", Math.abs(target_remain) * 2.20462) + " </big>"
                                        + "<small>" + getString(R.string.lbs) + "</small>", 0)
                            daily_rate.text = Html.fromHtml(
                                "<small>" + getString(R.string.daily_loss) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", lost / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.lbs)
                                        + "</small>", 0)
                            weekly_loss.text = Html.fromHtml(
                                "<small>" + getString(R.string.weekly_loss) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", lost * 7 / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.lbs)
                                        + "</small>", 0)
                        } else {
                            IMI.text = Html.fromHtml(
                                "<small>" + getString(R.string.gained) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", -lost) + " </big>"
                                        + "<small>" + getString(R.string.lbs) + "</small>", 0)
                            remaining_view.text = Html.fromHtml(
                                "<small>" + getString(R.string.remaining) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", Math.abs(target_remain) * 2.20462) + " </big>"
                                        + "<small>" + getString(R.string.lbs) + "</small>", 0)
                            daily_rate.text = Html.fromHtml(
                                "<small>" + getString(R.string.daily_gain) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", -lost / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.lbs)
                                        + "</small>", 0)
                            weekly_loss.text = Html.fromHtml(
                                "<small>" + getString(R.string.weekly_gain) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", -lost * 7 / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.lbs)
                                        + "</small>", 0)
                        }
                    }

                    1 -> {
                        start_weight_text.text = String.format(Locale.getDefault(), "%3.1f %s", p.startWeight, getString(R.string.kgs))
                        target_weight_text.text = String.format(Locale.getDefault(), "%3.1f %s", p.targetWeight, getString(R.string.kgs))
                        CW.text = Html.fromHtml("<strong><big>" + String.format(Locale.getDefault(), "%3.1f", cw) + "</big></strong> " +
                                "<small>" + getString(R.string.kgs) + "</small>")
                        // In this branch lost stays in kilograms, so the daily and weekly rates
                        // are also in kilograms.
                        val lost = p.startWeight - cw
                        if (lost >= 0.0) {
                            IMI.text = Html.fromHtml(
                                "<small>" + getString(R.string.you_lost) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", lost) + " </big>"
                                        + "<small>" + getString(R.string.kgs) + "</small>", 0)
                            remaining_view.text = Html.fromHtml(
                                "<small>" + getString(R.string.remaining) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", Math.abs(target_remain)) + " </big>"
                                        + "<small>" + getString(R.string.kgs) + "</small>", 0)
                            daily_rate.text = Html.fromHtml(
                                "<small>" + getString(R.string.daily_loss) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", lost / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.kgs)
                                        + "</small>", 0)
                            weekly_loss.text = Html.fromHtml(
                                "<small>" + getString(R.string.weekly_loss) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", lost * 7 / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.kgs)
                                        + "</small>", 0)
                        } else {
                            IMI.text = Html.fromHtml(
                                "<small>" + getString(R.string.gained) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", -lost) + " </big>"
                                        + "<small>" + getString(R.string.kgs) + "</small>", 0)
                            remaining_view.text = Html.fromHtml(
                                "<small>" + getString(R.string.remaining) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", Math.abs(target_remain)) + " </big>"
                                        + "<small>" + getString(R.string.kgs) + "</small>", 0)
                            daily_rate.text = Html.fromHtml(
                                "<small>" + getString(R.string.daily_gain) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", -lost / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.kgs)
                                        + "</small>", 0)
                            weekly_loss.text = Html.fromHtml(
                                "<small>" + getString(R.string.weekly_gain) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", -lost * 7 / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.kgs)
                                        + "</small>", 0)
                        }
                    }

                    else -> {
                        // stones and pounds, 14 lbs to the stone
                        val target_lbs = p.targetWeight * 2.20462 + 0.001
                        val target_st = (target_lbs / 14).toInt()
                        val start_lbs = p.startWeight * 2.20462 + 0.001
                        val start_st = (start_lbs / 14).toInt()
                        val cw_st = ((cw * 2.20462 + 0.001) / 14).toInt()
                        // Example: 70 kg is 154.32 lb, which /14 truncates to 11 st, leaving 0.3
                        // lb. The 0.001 added before truncation lets a value a hair below a whole
                        // stone count as that stone.
                        val cw_lbs = cw * 2.20462 + 0.001 - cw_st * 14
                        start_weight_text.text = String.format(Locale.getDefault(), "%d%s %3.1f%s",
                            start_st, getString(R.string.sts), start_lbs - start_st * 14, getString(R.string.lbs))
                        target_weight_text.text = String.format(Locale.getDefault(), "%d%s %3.1f%s",
                            target_st, getString(R.string.sts), target_lbs - target_st * 14, getString(R.string.lbs))
                        CW.text = Html.fromHtml("<strong><big>" + cw_st + "</big></strong><small>" + getString(R.string.sts)
                                + "</small><strong><big>" + String.format(Locale.getDefault(), "%3.1f", cw_lbs)
                                + "</big></strong> <small>" + getString(R.string.lbs) + "</small>", 0)
                        val lost = (p.startWeight - cw) * 2.20462
                        // The lost amount is already in pounds and is split by its absolute value.
                        // The remaining amount starts in kilograms and is converted inside the
                        // remain_st and remain_lbs expressions.
                        val lost_st = ((Math.abs(lost) + 0.001) / 14).toInt()
                        val lost_lbs = Math.abs(lost) + 0.001 - lost_st * 14
                        val remain_st = ((Math.abs(target_remain) + 0.001) * 2.20462 / 14).toInt()
                        val remain_lbs = (Math.abs(target_remain) + 0.001) * 2.20462 - remain_st * 14
                        if (lost >= 0.0) {
                            IMI.text = Html.fromHtml(
                                "<small>" + getString(R.string.you_lost) + "</small><br/><big>"
                                        + lost_st + "</big><small>" + getString(R.string.sts) + "</small><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", lost_lbs) + "</big> "
                                        + "<small>" + getString(R.string.lbs) + "</small>", 0)
                            remaining_view.text = Html.fromHtml(
                                "<small>" + getString(R.string.remaining) + "</small><br/><big>"
                                        + remain_st + "</big><small>" + getString(R.string.sts) + "</small><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", remain_lbs) + "</big>"
                                        + "<small>" + getString(R.string.lbs) + "</small>", 0)
                            // In stones mode the daily and weekly rates are plain pounds, not
                            // split into stones.
                            daily_rate.text = Html.fromHtml(
                                "<small>" + getString(R.string.daily_loss) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", lost / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.lbs)
                                        + "</small>", 0)
                            weekly_loss.text = Html.fromHtml(
                                "<small>" + getString(R.string.weekly_loss) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", lost * 7 / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.lbs)
                                        + "</small>", 0)
                        } else {
                            IMI.text = Html.fromHtml(
                                "<small>" + getString(R.string.gained) + "</small><br/><big>"
                                        + lost_st + "</big><small>" + getString(R.string.sts) + "</small><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", lost_lbs) + "</big> "
                                        + "<small>" + getString(R.string.lbs) + "</small>", 0)
                            remaining_view.text = Html.fromHtml(
                                "<small>" + getString(R.string.remaining) + "</small><br/><big>"
                                        + remain_st + "</big><small>" + getString(R.string.sts) + "</small><big>"
                                        + String.format(Locale.getDefault(), "%3.1f", remain_lbs) + "</big>"
                                        + "<small>" + getString(R.string.lbs) + "</small>", 0)
                            daily_rate.text = Html.fromHtml(
                                "<small>" + getString(R.string.daily_gain) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", -lost / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.lbs)
                                        + "</small>", 0)
                            weekly_loss.text = Html.fromHtml(
                                "<small>" + getString(R.string.weekly_gain) + "</small><br/><big>"
                                        + String.format(Locale.getDefault(), "%3.2f", -lost * 7 / rateDays)
                                        + " </big>" + "<small>" + getString(R.string.lbs)
                                        + "</small>", 0)
                        }
                    }
                }
                // BMI from the current and target weights over H squared. Example: cw 85 with H
                // 1.80 gives 26.2.
                val bi = cw / (H * H)
                val target_BMI = p.targetWeight / (H * H)

                // BMIDesc uses the current BMI and p's birth date and gender, so its wording
                // follows the shown profile, not the current_guid profile.
                val BMI_desc = BMIDesc(bi, p)

                // Share of the planned change achieved. It works for both loss and gain goals,
                // because both differences change sign together. Example: start 90, target 80 and
                // current 85 give 0.5, shown as 50.0 %. Overshooting the target gives more than 1;
                // moving away from it gives a negative value.
                val loss = (p.startWeight - cw) / (p.startWeight - p.targetWeight)
                time_label.text = getString(R.string.time_)
                progress_label.text = getString(R.string.progress_)
                val init_BMI = p.startWeight / (H * H)
                val loss_progress_value = loss * 100
                loss_bar.progress = loss_progress_value.toInt()
                loss_bar.max = 100
                progress_bar.progress = loss_progress_value.toInt()
                progress_bar.max = 100
                progress_progress.text = Html.fromHtml("<big>" + String.format(Locale.getDefault(), "%3.1f", loss_progress_value)
                        + "</big><small>%</small>", 0)
                // Once the target is essentially reached, the headline changes from the profile
                // name to a congratulation.
                if (loss > 0.999)
                    HB.text = String.format("%s! %s", getString(R.string.congrats), p.name)

                // Elapsed share of the planned period. Example: 30 days in with 90 days left gives
                // 30 / 120 = 25 %.
                val time_progress_value = days.toDouble() / (days.toDouble() + remdays) * 100
                time_bar.max = 100
                time_bar.progress = time_progress_value.toInt()
                time_progress.text = Html.fromHtml("<big>" + String.format(Locale.getDefault(), "%3.1f", time_progress_value)
                        + "</big><small>%</small>", 0)
                caption.text = Html.fromHtml("<small>" + getString(R.string.bmi1) + ":</small> <big>"
                        + String.format(Locale.getDefault(), "%3.1f", bi)
                        + "&nbsp;&nbsp;&nbsp;&nbsp;</big><font color='#f0d69f'>" + BMI_desc + "</font>", 0)
                start_bmi_text.text = String.format(Locale.getDefault(), "%s: %3.1f", getString(R.string.bmi1), init_BMI)
                target_bmi_text.text = String.format(Locale.getDefault(), "%s: %3.1f", getString(R.string.bmi1), target_BMI)

                // age in years
                val age = ((System.currentTimeMillis() - p.birthDate) / 86400000.0 / 365.25).toFloat()
                val bfat: Double
                val day_of_TEE: Double
                if (p.gender == 0) {
                    // Body fat is estimated from BMI and age, with one formula under 16 years and
                    // another above, and gender 0 using the first pair of constants.
                    bfat = if (age < 16.0f) 1.51 * bi - age * 0.7 - 2.2 else bi * 1.2 + age * 0.23 - 16.2
                    // day_of_TEE is an energy estimate from the current weight, H and age, with
                    // 500 * H as the height term. It is multiplied by activityLevel below.
                    day_of_TEE = 66 + cw * 13.7 + 500 * H - age * 6.8
                } else {
                    bfat = if (age < 16.0f) 1.51 * bi - age * 0.7 + 1.4 else bi * 1.2 + age * 0.23 - 5.4
                    day_of_TEE = 665 + cw * 9.6 + 180 * H - age * 4.7
                }

                // the last entered body fat measure replaces the estimate when available
                var bodyfat = bfat
                // The estimate is replaced only when measures setting is exactly 1 and body fat is
                // enabled. The shown profile's latest measure by date is then used.
                if (settings.measures == 1) {
                    if (settings.bodyfat!! > 0) {
                        val hlist1: MutableList<Measures> = CopyOnWriteArrayList<Measures>()
                        val msr = globals.measures
                        val pro1: MutableList<Measures> = ArrayList<Measures>()

                        pro1.addAll(msr!!)
                        // Measures are sorted by date, so the last match for p's GUID is its
                        // latest measure. With no match, the estimate stays.
                        Collections.sort(pro1, MeasuresSortByDate())

                        for (th1 in pro1) {
                            if (th1.profileGUID == p.GUID) {
                                hlist1.add(th1)
                            }
                        }
                        if (hlist1.size > 0) bodyfat = hlist1[hlist1.size - 1].bodyfat
                    }
                }
                var activityLevel = 1.2
                // lifeStyle values 1 to 4 raise the multiplier step by step; 0 or any other value
                // keeps 1.2.
                when (p.lifeStyle) {
                    1 -> {
                        activityLevel = 1.375
                    }
                    2 -> {
                        activityLevel = 1.55
                    }
                    3 -> {
                        activityLevel = 1.725
                    }
                    4 -> {
                        activityLevel = 1.9
                    }
                }

                val maint = day_of_TEE * activityLevel

                // daily intake that reaches the target weight by the target date
                val newcal = (maint - target_remain * 2.20462 * 3500 / remdays).toInt()
                // A daily figure under 500, or a target date already passed, shows "---". Any
                // energyUnit other than 0 multiplies by 4.184 and truncates, so 2114 becomes 8844.
                if ((newcal >= 500) && (remdays > 0)) {
                    if (settings.energyUnit == 0)
                        GD.text = Html.fromHtml(
                            "<small>" + getString(R.string.diet) + "</small><br/><big>"
                                    + String.format(Locale.getDefault(), "%d", newcal)
                                    + " </big>" + "<small>" + getString(R.string.cals)
                                    + "</small>", 0
                        )
                    else
                        GD.text = Html.fromHtml(
                            "<small>" + getString(R.string.diet) + "</small><br/><big>"
                                    + String.format(Locale.getDefault(), "%d", (newcal * 4.184).toInt())
                                    + " </big>" + "<small>" + getString(R.string.joules2)
                                    + "</small>", 0
                        )
                    // The body fat text is the same in both branches; only the diet line differs.
                    body_fat_text.text = Html.fromHtml(
                        "<small>" + getString(R.string.body_fat) + "</small><br/><big>"
                                + String.format(Locale.getDefault(), "%3.1f", bodyfat)
                                + " </big>" + "<small>%</small>", 0)
                } else {
                    if (settings.energyUnit == 0)
                        GD.text = Html.fromHtml(
                            "<small>" + getString(R.string.diet) + "</small><br/><big>---"
                                    + " </big>" + "<small>" + getString(R.string.cals)
                                    + "</small>", 0
                        )
                    else
                        GD.text = Html.fromHtml(
                            "<small>" + getString(R.string.diet) + "</small><br/><big>---"
                                    + " </big>" + "<small>" + getString(R.string.joules2)
                                    + "</small>", 0
                        )
                    body_fat_text.text = Html.fromHtml(
                        "<small>" + getString(R.string.body_fat) + "</small><br/><big>"
                                + String.format(Locale.getDefault(), "%3.1f", bodyfat)
                                + " </big>" + "<small>%</small>", 0)
                }
                // When huawei_wearable is 1, the texts already shown are split on whitespace and
                // pieced into a JSON string for sendMsgToWatch.
                if (PeltaVikActivity.huawei_wearable == 1) {
                    try {
                        Thread.sleep(500)
                        // The indexes below assume CW has at least two words, IMI at least four
                        // and GD at least three. A shorter text throws, the catch prints the
                        // exception, and nothing is sent.
                        val currentWeightParts = CW.text.toString().split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val info1 = IMI.text.toString().split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val diet = GD.text.toString().split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val str1 = getString(R.string.progress_)
                        val str2 = progress_progress.text
                        val str3 = getString(R.string.time_)
                        val str4 = time_progress.text
                        val str5 = getString(R.string.bmi1)
                        val bmiValue = String.format(Locale.getDefault(), "%3.1f", bi)

                        // summary sent to the watch as JSON
                        val lostdata = "{\"data\": " +
                                "{\"currentWeightLabel\": \"" + currentWeightParts[1] + "\"," +
                                "\"currentWeight\": " + currentWeightParts[0] + "," +
                                "\"Progress\": \"" + str1 + "\", \"progressValue\": \"" + str2 + "\"," +
                                "\"Time\": \"" + str3 + "\",\"timeValue\": \"" + str4 + "\"," +
                                "\"BMI\": \"" + str5 + "\",\"bmiValue\": " + bmiValue + "," +
                                "\"YouLost\": \"" + info1[0] + " " + info1[1] + "\",\"youLostValue\": \"" + info1[2] + " " + info1[3] + "\"," +
                                "\"Diet\": \"" + diet[0] + "\", \"dietValue\": \"" + diet[1] + " " + diet[2] + "\"," +
                                "\"isOverweight\": \"" + BMI_desc + "\"," +
                                "\"buttonWeight\": \"" + getString(R.string.enter_weight) + "\" " +
                                "}" + "}"
                        // The message is logged under the Synci tag before it is sent.
                        Log.d("Synci", lostdata)

                        PeltaVikActivity.sendMsgToWatch(lostdata)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // progress indicator: BMI range, unchanged weight, expected weight for today and trend
                var BMIicon = 0
                // The indicator needs an earlier history entry to compare against. With one entry
                // or none, it stays at level0.
                if (hlist.size > 1) {
                    val oldWeight = hlist[hlist.size - 2].currentWeight
                    // The base is 2 for a BMI strictly between 18.5 and 25, otherwise 1. An
                    // unchanged weight adds 1, which rules out the +2 for moving in the planned
                    // direction.
                    BMIicon = if ((bi < 25.0) && (bi > 18.5)) 2 else 1
                    if (cw == oldWeight)
                        BMIicon = BMIicon + 1
                    // Dweight is the straight-line weight expected today between the start and the
                    // target. margin is a tenth of the planned change, and it is negative for a
                    // gain goal, so the comparisons in the second branch flip direction.
                    val Dweight = (p.targetWeight - p.startWeight) / ((p.targetDate - p.startDate) / 86400000.0) * days.toDouble() + p.startWeight
                    val margin = (p.startWeight - p.targetWeight) * 0.1
                    if (margin > 0) {
                        // Example for a loss plan: BMI 22, weight down from 81 to 80, expected 82
                        // and margin 1 give 2 + 1 + 1 + 2 = 6.
                        if (cw < (Dweight + margin)) BMIicon = BMIicon + 1
                        if (cw < Dweight) BMIicon = BMIicon + 1
                        if (cw < oldWeight) BMIicon = BMIicon + 2
                    } else {
                        if (cw > (Dweight + margin)) BMIicon = BMIicon + 1
                        if (cw > Dweight) BMIicon = BMIicon + 1
                        if (cw > oldWeight) BMIicon = BMIicon + 2
                    }
                }
                // The top score of 6 shares image level5, so levels run from 0 to 5. An indicators
                // setting of 0 forces level0.
                if (BMIicon == 6) BMIicon = 5
                if (settings.indicators == 0) BMIicon = 0
                // The drawable is looked up by name at run time, so level0 to level5 must exist as
                // drawables.
                emoticon.setImageResource(resources.getIdentifier("drawable/level" + BMIicon, "drawable",
                    requireActivity().packageName))
                (cv!!.findViewById<View>(R.id.image_view) as ImageView).setImageResource(getImage(mNum))
            }
        }
        // This runs even when the checks above skipped the page, so the pager re-queries its pages
        // after every update() call.
        if (ScrollView.hv != null) {
            val adapter = (ScrollView.hv!!.findViewById<View>(R.id.pager) as ViewPager).adapter
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns the id of the drawable named bkg plus a number, for the profile at page in name
     * order. Example: themeColor 3 gives bkg3; themeColor 0 with gender 1 gives bkg2.
     * getIdentifier returns 0 when no such drawable exists.
     */
    private fun getImage(page: Int): Int {
        val globals = requireActivity().application as Globals
        val profile = globals.profiles!!.sortedWith(ProfilesSortByName())[page]
        // A positive themeColor picks the background. Otherwise gender 0 maps to bkg1 and other
        // genders map upward from there. Pages follow the profiles in name order.
        val name = "bkg" + (if (profile.themeColor > 0) profile.themeColor else profile.gender + 1)
        return resources.getIdentifier(name, "drawable", requireActivity().packageName)
    }

    /**
     * Item titles are set by position, so current_menu must keep the weight item first and the
     * measures item second. Clicks are then dispatched by item id.
     */
    fun showPopupMenu(button: View) {
        val popup = PopupMenu(activity, button)

        val inflater = popup.getMenuInflater()
        inflater.inflate(R.menu.current_menu, popup.getMenu())
        popup.getMenu().getItem(0).setTitle(
            getString(R.string.enter) + " " + getString(R.string.weight))
        popup.getMenu().getItem(1).setTitle(
            getString(R.string.enter) + " " + getString(R.string.measures))

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // true marks the click as handled; any other id returns false.
                when (item.getItemId()) {
                    R.id.addmeasure -> {
                        addMeasure()
                        return true
                    }
                    R.id.addweight -> {
                        addWeight()
                        return true
                    }
                    else -> return false
                }
            }
        })

        popup.show()
    }

    /**
     * Opens MeasuresController with a new entry based on a stored measure of the current_guid
     * profile. With no such measure, the template is an empty Measures that carries only that
     * GUID.
     */
    fun addMeasure() {
        if (activity == null) return
        if (cv == null) return
        val globals = requireActivity().application as Globals
        val msrs = globals.measures

        var msr = Measures()
        msr.profileGUID = globals.current_guid

        if (msrs!!.size > 0) {
            val tmp = msrs.size
            for (i in 0..<tmp) {
                val mea: Measures = msrs.get(i)
                // Later matches overwrite earlier ones, so the last match in list order becomes
                // the template, whatever its date.
                if (mea.profileGUID == globals.current_guid) msr = mea
            }
        }

        val m = Measures()
        m.copy(msr)

        // The new entry gets the current time, a null GUID and an empty comment, plus the status
        // flags below; every other value comes from the template.
        m.currentDate = System.currentTimeMillis().toDouble()
        m.GUID = null
        m.comment = ""
        m.status = 1
        m.isDeleted = 0
        m.syncStatus = 1

        val intent = Intent(activity, MeasuresController::class.java)
        intent.putExtra("thismeasure", m)
        intent.putExtra("view", view.toString())

        // Request code 17 identifies this result in onActivityResult.
        startActivityForResult(intent, 17)
    }

    /**
     * Starts WeightEntry with cw, the current time and an empty comment as starting values.
     * Request code 1 brings the result back to onActivityResult.
     */
    fun addWeight() {
        val weightEntry = Intent(activity, WeightEntry::class.java)
        weightEntry.putExtra("weight", cw)
        weightEntry.putExtra("date", System.currentTimeMillis().toDouble())
        weightEntry.putExtra("comment", "")
        weightEntry.putExtra("view", view.toString())
        startActivityForResult(weightEntry, 1)
    }

    /**
     * measures!! assumes the setting is loaded. Any positive value offers the popup for weight or
     * measures; 0 goes straight to weight entry.
     */
    override fun onClick(v: View) {
        val sett = PeltaVikActivity.settings
        if (sett.measures!! > 0) {
            showPopupMenu(v)
        } else {
            addWeight()
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled screen saves nothing and does not redraw the page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Missing extras fall back to cw and the current time, so a result without a
                // weight re-saves the weight already shown.
                val weight = data!!.getDoubleExtra("weight", cw)
                val date = data.getDoubleExtra("date", System.currentTimeMillis().toDouble())
                val nt = data.getStringExtra("comment")
                val globals = requireActivity().application as Globals
                // The weight is saved for globals.current_guid, and then update() redraws this
                // page with it.
                PeltaVikActivity.saveWeight(weight, date, nt, null, 1, globals.current_guid, 1, 0)
                update()
            }
            if (requestCode == 17) {
                // A missing measure is not saved, but the page is still refreshed.
                val msrs = data!!.getSerializableExtra("thismeasure") as Measures?
                if (msrs != null)
                    PeltaVikActivity.saveMeasures(msrs)
                update()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the page index defaults to 1.
        mNum = if (arguments != null) requireArguments().getInt("num") else 1

        // Rebuild the page whenever a sync update is broadcast.
        mMessageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                recreate()
            }
        }

        // Each fragment instance registers its own receiver, and each "sync-update" broadcast
        // calls recreate(), which re-lays out and re-fills this page.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mMessageReceiver!!,
            IntentFilter("sync-update")
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The view is not attached to the container here because the fragment manager attaches the
        // returned view itself. cv must be set here before onActivityCreated runs recreate().
        cv = inflater.inflate(R.layout.current_view, container, false)
        return cv
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removes the receiver registered in onCreate, so later broadcasts no longer call
        // recreate() on this fragment.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mMessageReceiver!!)
    }
}
