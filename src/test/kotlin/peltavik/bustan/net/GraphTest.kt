/*
 * Checks the chart on the Graph tab: its five series, its title, and the visible ranges for the
 * three view buttons. It also checks selecting a point by tapping it, and that the chart comes
 * back after the fragment's view is rebuilt. The chart and dataset are private to GraphicalView
 * and TimeChart, so they are read by reflection. Chart x values are milliseconds, turned back into
 * whole days before noon today.
 */
package peltavik.bustan.net

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import org.achartengine.GraphicalView
import org.achartengine.chart.TimeChart
import org.achartengine.model.XYMultipleSeriesDataset
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GraphTest : AppTest() {
    /**
     * One day in milliseconds as a double, so divisions of chart x values keep their fractions
     * until rounding.
     */
    private val day = DAY * 1000.0
    /**
     * getDeclaredField finds only fields declared on the receiver's own class, not inherited ones.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    private fun date(daysAgo: Int) = SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(noon(daysAgo))

    /** The Graph tab's chart view. */
    private fun graph(a: PeltaVikActivity) = a.also { tab(it, 2) }.findViewById<LinearLayout>(R.id.chart).getChildAt(0) as GraphicalView

    /** Series [i] of the chart's dataset as (days ago, y) points. */
    private fun TimeChart.series(i: Int) = (field("dataset") as XYMultipleSeriesDataset).getSeriesAt(i).let { s ->
        (0 until s.itemCount).map { Math.round((noon(0) - s.getX(it)) / day).toInt() to Math.round(s.getY(it) * 10) / 10.0 }
    }

    @Test
    fun graphViewsSeriesAndSelectedPoint() {
        // from 90 to 80 kg in 100 days from 60 days ago; the least-squares fit of the weights: 90 at the start, -0.05 a day
        ann(startDaysAgo = 60)
        // With the start point included, the fit of (day 0, 90), (30, 89), (40, 87), (50, 88) has
        // means 30 and 88.5, Sxy −70 and Sxx 1400. That gives a slope of −0.05 and 90 at the
        // start; 100 days on, the line is at 85.
        addWeight("ann", 89.0, noon(30) / 1000, "week 1")
        addWeight("ann", 87.0, noon(20) / 1000)
        addWeight("ann", 88.0, noon(10) / 1000, "party")
        val a = launch()
        val view = graph(a)
        val chart = view.field("chart") as TimeChart
        val r = chart.renderer
        assertEquals(listOf(60 to 90.0, -40 to 80.0, -40 to 80.0), chart.series(0)) // baseline
        assertEquals(listOf(60 to 90.0, -40 to 85.0), chart.series(1)) // trend line
        // distinct() folds repeated weight points, so the same point may appear more than once in
        // the series.
        assertEquals(listOf(60 to 90.0, 30 to 89.0, 20 to 87.0, 10 to 88.0), chart.series(2).distinct()) // weights
        assertEquals(listOf(20 to 87.0), chart.series(3)) // lowest
        assertEquals(listOf(10 to 88.0), chart.series(4)) // selected: the latest
        // its date, weight, BMI, when the trend through it meets the target (210 days from the start), comment
        assertEquals("Ann\n\n${date(10)}: 88.0 kg (BMI: 25.7)\nExpected goal date: ${date(-150)}\nparty", r.chartTitle)

        // current: the start to a day past the latest entry; month: 30 days up to it; full: the start to the target
        assertEquals(listOf(noon(60).toDouble(), noon(10) + day), r.range.take(2))
        a.findViewById<RadioButton>(R.id.button_month).performClick()
        assertEquals(listOf(noon(10) - 30 * day, noon(10) + day), r.range.take(2))
        // The chosen view is stored: month as 1 in the settings table, full as 2 in the in-memory
        // settings.
        assertEquals("1", setting("graphView"))
        a.findViewById<RadioButton>(R.id.button_full).performClick()
        assertEquals(listOf(noon(60).toDouble(), noon(-40).toDouble()), r.range.take(2))
        assertEquals(2, PeltaVikActivity.settings.graphView)

        // a tap on the first entry's point selects it
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        val p = chart.toScreenPoint(doubleArrayOf(noon(30).toDouble(), 89.0), 0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down then an up at the same spot makes a tap; series 4 then holds the tapped
            // point.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0].toFloat(), p[1].toFloat(), 0))
        assertEquals(30 to 89.0, chart.series(4).last())
        assertEquals("Ann\n\n${date(30)}: 89.0 kg (BMI: 26.0)\nExpected goal date: ${date(-150)}\nweek 1", r.chartTitle)

        // trend line and lowest weight switched off
        settings("trend" to 0, "low" to 0)
        // A new launch rereads the settings, so the switched-off series come out empty.
        val off = graph(launch()).field("chart") as TimeChart
        assertEquals(0 to 0, off.series(1).size to off.series(3).size)

        // last weighed 50 days ago: Month shows the 30 days up to then, its weights 85 and 86 kg padded by 4
        addProfile("Old", 90.0, 80.0, 1.85, start = noon(90) / 1000, target = noon(-10) / 1000, guid = "old")
        addWeight("old", 86.0, noon(70) / 1000)
        addWeight("old", 85.0, noon(50) / 1000)
        val old = launch()
        val oldChart = graph(old).field("chart") as TimeChart
        old.findViewById<RadioButton>(R.id.button_month).performClick()
        // range lists x min, x max, y min and y max: 85 − 4 = 81 and 86 + 4 = 90.
        assertEquals(listOf(noon(50) - 30 * day, noon(50) + day, 81.0, 90.0), oldChart.renderer.range.toList())
    }

    @Test
    fun chartBackWhenViewRemade() {
        ann()
        val a = launch()
        tab(a, 2)
        val f = a.supportFragmentManager.findFragmentById(R.id.main_container)!!
        // Detach then attach destroys and recreates the fragment's view while the fragment itself
        // survives.
        a.supportFragmentManager.beginTransaction().detach(f).commitNow()
        a.supportFragmentManager.beginTransaction().attach(f).commitNow()
        // the new layout holds the chart, and its switch turns pan on
        val view = a.findViewById<LinearLayout>(R.id.chart).getChildAt(0) as GraphicalView
        // The switch is looked up afresh, so the listener checked is the one on the new layout.
        a.findViewById<Switch>(R.id.switch1).performClick()
        assertTrue((view.field("chart") as TimeChart).renderer.isPanXEnabled)
    }
}
