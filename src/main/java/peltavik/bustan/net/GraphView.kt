/*
 * Draws the current profile's weight history as an AChartEngine time chart with five series: a
 * dashed baseline from start to target weight, a dashed least-squares trend line, the actual
 * entries, an optional lowest-weight marker and the selected point. onCreate builds the renderer
 * and the series once. The click, drag and selectPoint code finds the series and their renderers
 * by position, so that creation order must not change. onResume clears and refills every series
 * from the Globals profile and history, works out the axis bounds and the trend, and creates the
 * chart view once per inflated layout. The segmented group switches between the current, month and
 * full ranges through changePlot, which also saves the choice. A switch toggles between pan/zoom
 * and a drag mode in which touches and drags move the selection along the actual points, and
 * selectPoint rewrites the chart title for the chosen entry.
 */
package peltavik.bustan.net

import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Switch
import androidx.fragment.app.Fragment
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.achartengine.GraphicalView
import org.achartengine.chart.PointStyle
import org.achartengine.chart.TimeChart
import org.achartengine.model.SeriesSelection
import org.achartengine.model.TimeSeries
import org.achartengine.model.XYMultipleSeriesDataset
import org.achartengine.model.XYSeries
import org.achartengine.renderer.BasicStroke
import org.achartengine.renderer.XYMultipleSeriesRenderer
import org.achartengine.renderer.XYSeriesRenderer

class GraphView : Fragment(), RadioGroup.OnCheckedChangeListener {
    /**
     * Scratch copies of the weight being read in the onResume and lowest-point loops. They are
     * reset on each resume.
     */
    var cw = 0.0
    var cw2 = 0.0
    /**
     * A synthetic start entry built from the profile, followed by the profile's qualifying entries
     * in date order. Each position matches the same position in timeSeries, so index addresses
     * both.
     */
    var history2: MutableList<History>? = null
    /**
     * tw and sw are the profile's target and start weights in stored units, before any pound
     * conversion.
     */
    var tw = 0.0
    var sw = 0.0
    private var mChartView: GraphicalView? = null
    /**
     * onCreate adds the series at positions 0 Baseline, 1 Trendline, 2 Actual, 3 Lowest and 4
     * Selected, and adds the renderers in the same order. The seriesIndex checks against 2 and 3
     * and getSeriesRendererAt(4) depend on this.
     */
    private val mDataset = XYMultipleSeriesDataset()
    private val mRenderer = XYMultipleSeriesRenderer()
    private lateinit var mTrendSeries: XYSeries
    private lateinit var mCurrentSeries: XYSeries
    private lateinit var lowSeries: XYSeries
    private lateinit var timeSeries: TimeSeries
    private lateinit var selectedSeries: XYSeries

    /**
     * Bounds of all plotted entries (no suffix) and of the month view (suffix 2). 0.0 means not
     * yet set, so the first qualifying entry seeds them.
     */
    var xMin = 0.0
    var xMin2 = 0.0
    var xMax = 0.0
    var xMax2 = 0.0
    var yMin = 0.0
    var yMin2 = 0.0
    var yMax = 0.0
    var yMax2 = 0.0
    /**
     * xPlot1 is the date of the entry being added to the trend sums; xPlot2 is the profile start
     * date, which is day zero of the trend line.
     */
    var xPlot1 = 0.0
    var xPlot2 = 0.0
    /**
     * Start and target weights in display units. They are the baseline's end points and the target
     * for the projected date.
     */
    var y1 = 0.0
    var y2 = 0.0
    /**
     * x1 is the start date. x2 is the target date, pushed out to at least x1 and to the latest
     * entry.
     */
    var x1 = 0.0
    var x2 = 0.0
    /**
     * Last y range computed by a setRange method, stored even when the range was not applied.
     */
    var yTop = 0.0
    var yBottom = 0.0
    var minY = 0.0

    /**
     * Trend intercept at the start date and slope per day, both in display units. Both stay 0 when
     * there are no entries or every entry has the same day offset.
     */
    var trendm = 0.0
    var trendb = 0.0
    /**
     * Set when a drag enters the chart, so ACTION_DRAG_ENDED can tell a drag from a tap.
     */
    var drag = false
    /**
     * Position of the selected point in timeSeries, or -1 before the first resume that has a
     * profile.
     */
    var index = -1
    /**
     * 86,400,000 ms. Chart x values are epoch milliseconds, so dividing a date difference by this
     * gives days.
     */
    var oneDay = (24 * 3600 * 1000).toLong()
    private lateinit var chart: TimeChart
    var gv: View? = null
    /**
     * Restores the segment from settings.graphView (0 current, 1 month, 2 full) before the
     * listener is attached, so restoring neither fires changePlot nor saves anything. The range
     * itself is applied in onResume.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        gv = inflater.inflate(R.layout.graph_view, container, false)
        // A new layout needs its own chart view and switch listener, made on the next resume
        mChartView = null

        val segmentedGroup = gv!!.findViewById<SegmentedRadioGroup>(R.id.segment_text)

        val settings = PeltaVikActivity.settings
        if (settings.graphView == 0)
            segmentedGroup.check(R.id.button_current)
        else if (settings.graphView == 1)
            segmentedGroup.check(R.id.button_month)
        else if (settings.graphView == 2)
            segmentedGroup.check(R.id.button_full)
        segmentedGroup.setOnCheckedChangeListener(this)
        return gv
    }

    /**
     * Styles the renderer and creates all five series and their renderers once for the fragment's
     * life. onResume only clears and refills them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRenderer.apply {
            setApplyBackgroundColor(true)
            setBackgroundColor(
                resources.getColor(
                    R.color.graphBack,
                    requireContext().theme
                )
            )
            setAxisTitleTextSize(16f)
            setChartTitleTextSize(20f)
            setLabelsTextSize(15f)
            setLegendTextSize(15f)
            // The margins are top, left, bottom and right; the 80 on the left gives the y labels
            // room.
            margins = intArrayOf(4, 80, 4, 4)
            isZoomButtonsVisible = false
            setPanEnabled(true, true)
            setZoomEnabled(true, true) // Globally Enabled
            isShowLegend = false
            pointSize = 5f
            axesColor =
                resources.getColor(R.color.graphAxes, requireContext().theme)
            gridColor =
                resources.getColor(R.color.graphGrid, requireContext().theme)
            setXLabelsColor(resources.getColor(R.color.graphText, requireContext().theme))
            setYLabelsColor(
                0,
                resources.getColor(R.color.graphText, requireContext().theme)
            )
            setLabelsColor(
                resources.getColor(R.color.graphText, requireContext().theme)
            )
        }
        // Label size depends on screen density: 160 gives 18, 240 gives 20, 320 gives 24 and any
        // other density 13. fontSize2 then uses 32 for anything above 320, so 480 dpi gets 32
        // while 213 dpi stays at 13. These sizes replace the fixed ones set above.
        val fontSize = when (resources.displayMetrics.densityDpi) {
            160 -> 18
            240 -> 20
            320 -> 24
            else -> 13
        }
        val fontSize2 = (if (resources.displayMetrics.densityDpi > 320) 32 else fontSize).toFloat()
        mRenderer.apply {
            setAxisTitleTextSize(fontSize2)
            setChartTitleTextSize(fontSize2)
            setLabelsTextSize(fontSize2)
            setLegendTextSize(fontSize2)
        }


        // The baseline is a straight dashed line from start weight to target weight, with its
        // points added in onResume.
        val mTCurrentSeries = XYSeries("Baseline")
        mDataset.addSeries(mTCurrentSeries)
        mCurrentSeries = mTCurrentSeries
        val currentRenderer = XYSeriesRenderer().apply {
            setFillPoints(true)
            color = resources.getColor(R.color.graphBase, requireContext().theme)
            stroke = BasicStroke.DASHED
            lineWidth = 2f
        }
        mRenderer.addSeriesRenderer(currentRenderer)

        // The trend line comes from the least-squares fit in onResume and gets points only when
        // the trend setting is 1.
        mTrendSeries = XYSeries("Trendline")
        mDataset.addSeries(mTrendSeries)
        val mTrendRenderer: XYSeriesRenderer = XYSeriesRenderer().apply {
            setFillPoints(true)
            color = resources.getColor(R.color.graphTrend, requireContext().theme)
            stroke = BasicStroke.DASHED
            lineWidth = 2f
        }
        mRenderer.addSeriesRenderer(mTrendRenderer)

        // Actual gets no renderer of its own here. mRenderer2, added next, lands at position 2 and
        // draws it as a solid line with filled circles and the area below shaded.
        timeSeries = TimeSeries("Actual")
        mDataset.addSeries(timeSeries)

        val mRenderer2 = XYSeriesRenderer()
        val mFillOutsideLine =
            XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW)
        mFillOutsideLine.color = resources.getColor(R.color.graphFill, requireContext().theme)
        mRenderer2.addFillOutsideLine(mFillOutsideLine)
        mRenderer2.apply {
            color = resources.getColor(R.color.graphLine, requireContext().theme)
            pointStyle = PointStyle.CIRCLE
            pointStrokeWidth = 1f
            isFillPoints = true
            setStroke(BasicStroke.SOLID)
            lineWidth = 1.5f
        }
        mRenderer.addSeriesRenderer(mRenderer2)
        // Replaces the point size of 5 set above.
        mRenderer.pointSize = 7f

        // Lowest holds at most one point, the lightest entry, added only when the low setting is
        // 1.
        lowSeries = XYSeries("Lowest")
        mDataset.addSeries(lowSeries)
        val lowRenderer = XYSeriesRenderer().apply {
            color = Color.YELLOW
            isFillPoints = true
            pointStyle = PointStyle.CIRCLE
        }
        mRenderer.addSeriesRenderer(lowRenderer)

        // Selected holds the chosen point and, while dragging, a tall marker. selectPoint rewrites
        // it and recolors its renderer at position 4.
        selectedSeries = XYSeries("Selected")
        mDataset.addSeries(selectedSeries)
        val selectedRenderer = XYSeriesRenderer().apply {
            color = resources.getColor(R.color.graphSelect, requireContext().theme)
            isFillPoints = true
            pointStyle = PointStyle.CIRCLE
            annotationsColor = Color.BLUE
            annotationsTextSize = (fontSize2 - 4)
            lineWidth = 2f
        }
        mRenderer.addSeriesRenderer(selectedRenderer)
        mRenderer.apply {
            xLabelsAngle = -15f
            isShowGrid = true
            marginsColor =
                resources.getColor(R.color.graphMargin, requireContext().theme)
            setYLabelsAlign(Paint.Align.CENTER)
        }
    }

    /**
     * Rebuilds the whole chart for the current profile. It resets the bounds, filters and sorts
     * the history, accumulates the trend sums and the per-view bounds, sets the ranges, fills each
     * series, selects the latest point, and finally creates the chart view or repaints it.
     */
    override fun onResume() {
        super.onResume()
        cw = 0.0
        cw2 = 0.0
        yTop = 0.0
        yBottom = 0.0
        y1 = 0.0
        y2 = 0.0
        minY = 0.0
        trendb = 0.0
        trendm = 0.0
        xPlot1 = 0.0
        xPlot2 = 0.0
        xMin = 0.0
        xMax = 0.0
        xMin2 = 0.0
        xMax2 = 0.0
        x1 = 0.0
        x2 = 0.0

        val cs = requireActivity().application as Globals
        if (gv != null) {

            val segmentedGroup = gv!!.findViewById<SegmentedRadioGroup>(R.id.segment_text)

            // The series are cleared first so repeated resumes do not stack points.
            timeSeries.clear()
            mCurrentSeries.clear()
            mTrendSeries.clear()
            lowSeries.clear()
            selectedSeries.clear()
            mRenderer.chartTitle = ""

            // Display a plot only if a current profile is selected
            if ((cs.current_guid == null) || (cs.current_Profile == -1)) {
                // With no profile, the series stay empty and the chart is not repainted here.
                segmentedGroup.visibility = View.GONE

             } else {
                segmentedGroup.visibility = View.VISIBLE

                // The list is rebuilt on every resume. Its first element is a synthetic entry at
                // the profile's start date and weight, so timeSeries always has at least one point
                // for the selection below.
                history2 = CopyOnWriteArrayList()
                 val profileList = cs.profiles
                 val historyList = cs.history

                // profiles and history are dereferenced with !!, so both must be non-null once a
                // profile is selected.
                val profile = profileList!![cs.current_Index]

                val settings = PeltaVikActivity.settings

                val startWeight = profile.startWeight
                val targetWeight = profile.targetWeight
                val startDate = profile.startDate
                val targetDate = profile.targetDate

                val entries =
                    ArrayList<History>()
                entries.addAll(historyList!!)

                // Sorting a copy by date puts history2 and timeSeries in ascending date order. The
                // drag code relies on this when it steps to neighbouring points.
                Collections.sort(entries, HistorySortByDate())

                val history = History()
                history.profileGUID = profile.GUID
                history.currentDate = profile.startDate
                history.currentWeight = profile.startWeight
                history2!!.add((history))
                var i = 0
                sw = profile.startWeight
                tw = profile.targetWeight
                xMax = 0.0
                xMin = 0.0
                xMax2 = 0.0
                xMin2 = 0.0
                yMax = 0.0
                yMin = 0.0
                yMax2 = 0.0
                yMin2 = 0.0

                // Least-squares sums for the trend line (days since start against weight)
                var sx = 0.0
                // The names are swapped from the usual notation: sx sums weights and sy sums day
                // offsets, while sxy and sx2 use the day offset as x.
                var sxy = 0.0
                var sx2 = 0.0
                var sy = 0.0

                // Date of the latest entry for this profile that is on or after the start date and
                // heavier than 1, or 0 when there is none.
                val last = entries.lastOrNull { it.profileGUID == cs.current_guid && it.currentWeight > 1 &&
                        it.currentDate >= profile.startDate }?.currentDate ?: 0.0
                // The month counts back from now, or from the latest entry when none is that recent
                val monthEnd = if (last > System.currentTimeMillis() - 30 * oneDay) System.currentTimeMillis().toDouble() else last
                // Only entries of the current profile that weigh more than 1 and are not before
                // the start date are plotted and used. Other entries still set cw and cw2 but are
                // skipped.
                for (j in entries.indices) {
                    val history1: History = entries[j]
                    cw = history1.currentWeight
                    cw2 = cw
                    if ((history1.profileGUID != null) && (history1.profileGUID == cs.current_guid) &&
                        (cw > 1) &&
                        (history1.currentDate >= profile.startDate)
                    ) {
                        xPlot1 = history1.currentDate
                        xPlot2 = profile.startDate
                        history2!!.add((history1))
                        val t = history1.currentDate
                        val a = cw2
                        if (xMax == 0.0) {
                            xMax = t
                        }
                        if (xMin == 0.0) {
                            xMin = t
                        }
                        if (yMax == 0.0) {
                            yMax = cw2
                        }
                        if (yMin == 0.0) {
                            yMin = cw2
                        }
                        // i counts qualifying entries. The synthetic start entry is not part of
                        // the sums.
                        i++
                        sx += a
                        // The day offset is (entry date − start date) / oneDay, kept fractional.
                        sxy += (xPlot1 / oneDay - xPlot2 / oneDay) * a
                        sx2 += (xPlot1 / oneDay - xPlot2 / oneDay) * (xPlot1 / oneDay - xPlot2 / oneDay)
                        sy += (xPlot1 / oneDay - xPlot2 / oneDay)
                        if (t < xMin) {
                            xMin = t
                        }
                        if (t > xMax) {
                            xMax = t
                        }
                        if (a < yMin) {
                            yMin = a
                        }
                        if (a > yMax) {
                            yMax = a
                        }

                        // Entries from the last 30 days (counted from monthEnd) also feed the
                        // separate month-view bounds.
                        if (xPlot1 > monthEnd - 30 * oneDay) {
                            // Seeding works as above. The current and month bounds are tracked
                            // separately because each view is ranged on its own.
                            if (xMax2 == 0.0) {
                                xMax2 = t
                            }
                            if (xMin2 == 0.0) {
                                xMin2 = t
                            }
                            if (yMax2 == 0.0) {
                                yMax2 = cw2
                            }
                            if (yMin2 == 0.0) {
                                yMin2 = cw2
                            }
                            if (t < xMin2) {
                                xMin2 = t
                            }
                            if (t > xMax2) {
                                xMax2 = t
                            }
                            if (a < yMin2) {
                                yMin2 = a
                            }
                            if (a > yMax2) {
                                yMax2 = a
                            }
                        }
                    }
                }

                // This is a least-squares fit with n = i, X in days and Y as weight. Example:
                // entries at day 0 weighing 80 and at day 10 weighing 78 give n=2, ΣY=158, ΣX=10,
                // ΣX²=100 and ΣXY=780, so sum=100, intercept (100·158 − 10·780)/100 = 80 and slope
                // (2·780 − 10·158)/100 = −0.2 per day.
                val sum = i * sx2 - sy * sy
                if (sum != 0.toDouble()) {
                    trendb = (sx2 * sx - sy * sxy) / sum
                    trendm = (i.toDouble() * sxy - sy * sx) / sum
                    // weightUnit 1 keeps stored values, which selectPoint labels as kilograms.
                    // Null or any other value converts to pounds with 2.20462.
                    if ((settings.weightUnit == null) ||
                        (settings.weightUnit!! != 1)
                    ) {
                        trendb *= 2.20462
                        trendm *= 2.20462
                    }
                }

                x1 = profile.startDate
                x2 = targetDate.toDouble()

                // With no entries, xMax falls back to the start date so the ranges stay anchored.
                if (xMax == 0.0) {
                    xMax = x1
                }
                // Pushing the target date out to at least the start and the latest entry keeps
                // every entry inside the full and global ranges.
                if (x2 < x1) {
                    x2 = x1
                }
                if (x2 < xMax) {
                    x2 = xMax
                }
                if ((settings.weightUnit == null) ||
                    (settings.weightUnit!! != 1)
                ) {
                    y1 = sw * 2.20462
                    y2 = tw * 2.20462
                    yMin *= 2.20462
                    yMax *= 2.20462
                    yMin2 *= 2.20462
                    yMax2 *= 2.20462
                } else {
                    y1 = sw
                    y2 = tw
                }

                // minY keeps the data minimum from before the baseline adjustment below.
                minY = yMin
                // A zero span means start, target and latest entry share one date. xMax − x1 is
                // then 0, so the baseline value below is just y1 instead of a division by zero.
                var xSpan = x2 - x1
                if (xSpan == 0.0) {
                    xSpan = -1.0
                }
                // Baseline weight at the latest entry. It lowers yMin so the dashed line stays in
                // view. Example: a baseline from 200 to 180 over 100 days with the latest entry at
                // day 50 gives 190, so a data minimum of 192 becomes 190.
                val yTargetAtLastRecord = (y2 - y1) / xSpan * (xMax - x1) + y1
                if (yTargetAtLastRecord < minY) {
                    yMin = yTargetAtLastRecord
                }

                val yTargetAtLastRecord2 = (y2 - y1) / xSpan * (xMax2 - x1) + y1
                if (yTargetAtLastRecord2 < yMin2) {
                    yMin2 = yTargetAtLastRecord2
                }
                // The month view shows 30 days ending at the latest entry.
                xMin2 = if (xMax2 - 30 * oneDay < 0.0) 0.0 else xMax2 - 30 * oneDay

                // Pan and zoom limits are set first, then the visible range for the checked view.
                setGlobalRange()
                changePlot()

                // The lowest stored weight is found across history2, including the synthetic start
                // entry. The strict < keeps the earliest of equal lows.
                var xLowest = xMax
                var yLowest = Double.MAX_VALUE
                for (ix in history2!!.indices) {
                    val history1 = history2!![ix]
                    cw = history1.currentWeight
                    val x = history1.currentDate
                    if (cw < yLowest) {
                        xLowest = x
                        yLowest = cw
                    }
                    if ((settings.weightUnit == null) ||
                        (settings.weightUnit!! != 1)
                    ) {
                        timeSeries.add(x, 2.20462 * cw)
                    } else {
                        timeSeries.add(x, cw)
                    }
                }
                // index is set to the count and the last point is selected, which also fills the
                // title. index stays one past the last point until a click or drag changes it.
                index = timeSeries.itemCount

                selectPoint(timeSeries.getX(index - 1), timeSeries.getY(index - 1), false)

                if ((settings.low != null) && (settings.low!! == 1)) {
                    if ((settings.weightUnit == null) ||
                        (settings.weightUnit!! != 1)
                    ) {
                        lowSeries.add(xLowest, yLowest * 2.20462)
                    } else {
                        lowSeries.add(xLowest, yLowest)
                    }
                }

                // The baseline runs from the start point to the target weight 1 ms after the
                // target date, then stays flat to x2 + 2 ms. This keeps it level when entries run
                // past the target date.
                if ((settings.weightUnit == null) ||
                    (settings.weightUnit!! != 1)
                ) {
                    mCurrentSeries.add(startDate, startWeight * 2.20462)
                    mCurrentSeries.add(targetDate + 1, targetWeight * 2.20462)
                    mCurrentSeries.add(x2 + 2, targetWeight * 2.20462)
                } else {
                    mCurrentSeries.add(startDate, startWeight)
                    mCurrentSeries.add(targetDate + 1, targetWeight)
                    mCurrentSeries.add(x2 + 2, targetWeight)
                }

                // Y labels use StoneFormat only when weightUnit is 2.
                if ((settings.weightUnit == null) ||
                    (settings.weightUnit!! != 2)
                ) {
                    mRenderer.setYLabelFormat(NumberFormat.getNumberInstance(), 0)
                } else {
                    mRenderer.setYLabelFormat(StoneFormat(), 0)
                }

                if ((settings.trend != null) &&
                    (settings.trend!! == 1)
                ) {
                    // The trend line starts at the intercept on the start date and ends at x2 with
                    // intercept + slope × days. A zero slope adds only the first point.
                    mTrendSeries.add(xPlot2, trendb)
                    if (trendm != 0.0) {
                        mTrendSeries.add(x2, trendb + ((trendm * (x2 - xPlot2)) / oneDay))
                    }
                }

                // The chart view is created and attached once per inflated layout. Later resumes
                // refill the same dataset and just repaint.
                if (mChartView == null) {
                    val layout: LinearLayout = gv!!.findViewById(R.id.chart)
                    chart = TimeChart(mDataset, mRenderer)
                    chart.setDateFormat(getString(R.string.date_format2))
                    mChartView = GraphicalView(getActivity(), chart)
                    // Makes points respond to clicks, with a selection buffer of 20 around each
                    // point.
                    mRenderer.isClickEnabled = true
                    mRenderer.setSelectableBuffer(20)
                    // Switch off means drag mode, with touch and drag listeners and pan/zoom off.
                    // Switch on removes those listeners and turns pan/zoom back on.
                    val checkSwitch = gv!!.findViewById<Switch>(R.id.switch1)
                    if (!checkSwitch.isChecked) {
                        draggable()
                        mRenderer.setPanEnabled(false, false)
                        mRenderer.setZoomEnabled(false, false) // Globally Disabled
                    } else {
                        mRenderer.setPanEnabled(true, true)
                        mRenderer.setZoomEnabled(true, true) // Globally Enabled
                    }
                    checkSwitch.setOnCheckedChangeListener { _, isChecked ->
                        if (!isChecked) {
                            mRenderer.setPanEnabled(false, false)
                            mRenderer.setZoomEnabled(false, false) // Globally Disabled
                            draggable()
                        } else {
                            mChartView!!.setOnTouchListener(null)
                            mChartView!!.setOnDragListener(null)
                            mRenderer.setPanEnabled(true, true)
                            mRenderer.setZoomEnabled(true, true) // Globally Enabled
                        }
                    }
                    // currentSeriesAndPoint can throw NullPointerException, which is caught and
                    // treated as no hit. Only Actual (2) and Lowest (3) points change the
                    // selection.
                    mChartView!!.setOnClickListener {
                        var seriesSelection: SeriesSelection? = null
                        try {
                            seriesSelection = mChartView!!.currentSeriesAndPoint
                        } catch (e: NullPointerException) {

                        }
                        if (seriesSelection != null &&
                            (((seriesSelection.seriesIndex == 2) or
                                    (seriesSelection.seriesIndex == 3)))) {
                            // index counts Actual points: the lowest marker's is that of its entry
                            index = if (seriesSelection.seriesIndex == 3) history2!!.indexOfFirst {
                                it.currentDate == seriesSelection.xValue } else seriesSelection.pointIndex
                            selectPoint(
                                seriesSelection.xValue,
                                seriesSelection.value,
                                false
                            )
                        }

                    }
                    // The chart view fills the chart container from the layout.
                    layout.addView(
                        mChartView,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )

                } else {
                    mChartView!!.repaint()
                }
            }
        }
    }

    /**
     * Installs drag mode. Touches select the Actual or Lowest point under the finger. Drag events
     * then step the selection one neighbour at a time toward the finger. A drag that never entered
     * the view falls back to a click.
     */
    fun draggable() {
        val devicesdk = Build.VERSION.SDK_INT
        mChartView!!.setOnTouchListener(
            View.OnTouchListener { _, event ->
                var r = true

                // Returning false on ACTION_DOWN lets the chart view's own touch handling run.
                // Below Android P it also starts a platform drag with an empty shadow, so later
                // motion arrives as DragEvents. Other actions are consumed and highlight any point
                // hit.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    r = false
                    val shadowBuilder = View.DragShadowBuilder()
                    if (devicesdk < Build.VERSION_CODES.P) {
                        mChartView!!.startDrag(
                            null, shadowBuilder,
                            null, 0
                        )
                    }
                } else {
                    var seriesSelection: SeriesSelection? = null
                    try {
                        seriesSelection = mChartView!!.currentSeriesAndPoint
                    } catch (e: NullPointerException) {

                    }
                    if (seriesSelection != null) {
                        if ((((seriesSelection.seriesIndex == 2) or
                                    (seriesSelection.seriesIndex == 3)))
                        ) {
                            // index counts Actual points: the lowest marker's is that of its entry
                            index = if (seriesSelection.seriesIndex == 3) history2!!.indexOfFirst {
                                it.currentDate == seriesSelection.xValue } else seriesSelection.pointIndex
                            selectPoint(
                                seriesSelection.xValue,
                                seriesSelection.value,
                                true
                            )
                        }
                    }
                }
                r
            }
        )

        // Each ACTION_DRAG_LOCATION event moves the selection by at most one point.
        mChartView!!.setOnDragListener { view, dragEvent ->

            if (dragEvent.action == DragEvent.ACTION_DRAG_LOCATION) {

                // Both neighbours are clamped into the series, so at either end the point itself
                // is used.
                var indexM = index - 1
                var indexP = index + 1
                if (indexM < 0) {
                    indexM = 0
                }
                if (indexP > (timeSeries.itemCount - 1)) {
                    indexP = timeSeries.itemCount - 1
                }
                // Screen positions of the next point (p1) and the previous point (p2), mapped with
                // scale 0.
                val p1 = chart.toScreenPoint(
                    doubleArrayOf(
                        timeSeries.getX(indexP),
                        timeSeries.getY(indexP)
                    ),
                    0
                )
                val p2 = chart.toScreenPoint(
                    doubleArrayOf(
                        timeSeries.getX(indexM),
                        timeSeries.getY(indexM)
                    ),
                    0
                )

                // Example: with index 4, a drag x at or right of point 5 moves to 5, and at or
                // left of point 3 moves to 3. If both hold, the previous point wins because it is
                // checked last.
                if (dragEvent.x >= p1[0]) {
                    index = indexP
                }
                if (dragEvent.x <= p2[0]) {
                    index = indexM
                }

                selectPoint(timeSeries.getX(index), timeSeries.getY(index), true)
            } else if (dragEvent.action == DragEvent.ACTION_DRAG_ENDED) {
                // A finished drag clamps index back into the series and redraws without the white
                // marker. Otherwise the gesture is passed to performClick, so the click listener
                // selects the point.
                if (drag) {
                    if ((index >= timeSeries.itemCount) and (timeSeries.itemCount > 0)) {
                        index = timeSeries.itemCount - 1
                    }
                    selectPoint(timeSeries.getX(index), timeSeries.getY(index), false)
                } else {
                    view.performClick()
                }
                drag = false
            } else if (dragEvent.action == DragEvent.ACTION_DRAG_ENTERED) {
                drag = true
            }
            true
        }
    }

    /**
     * Marks (x, y) in the Selected series and rewrites the chart title with that entry's date,
     * weight, BMI, projected target date and comment. history2 and the current profile must
     * already be set by onResume.
     */
    fun selectPoint(x: Double, y: Double, highlight: Boolean) {
        val cs = requireActivity().application as Globals
        val profilesList = cs.profiles
        val profile: Profiles = profilesList!![cs.current_Index]
        val settings = PeltaVikActivity.settings

        selectedSeries.clear()
        val tempRenderer: XYSeriesRenderer = mRenderer.getSeriesRendererAt(4) as XYSeriesRenderer
        if (highlight) {
            // Two extra points, 10 seconds either side of x and spanning −20 to 2000, draw a
            // near-vertical white bar while dragging.
            selectedSeries.add(x - 10000, -20.0)
            selectedSeries.add(x + 10000, 2000.0)
            tempRenderer.color = Color.WHITE
        } else {
            tempRenderer.color =
                resources.getColor(R.color.graphSelect, requireContext().theme)
        }
        selectedSeries.add(
            x,
            y
        )

        val entries = history2!!

        var comment = ""
        // Finds the comment of the entry whose converted weight and date both equal the selection.
        // It converts with the same factor as timeSeries so exact equality holds. The last match
        // wins, and no match leaves the comment empty.
        for (ix in entries.indices) {
            val entry = entries[ix]
            var yy = entry.currentWeight
            if ((settings.weightUnit == null) ||
                (settings.weightUnit!! != 1)
            ) {
                yy *= 2.20462
            }
            val x2 = entry.currentDate

            if ((y == yy) and (x2 == x)) {
                comment = "" + entry.comment
            }
        }

        val height = profile.height
        // Date at which the trend line through the selected point reaches the target weight
        val xTarget: Double =
            (y2 - (y - (x - xPlot2) * trendm / oneDay)) / trendm * oneDay + xPlot2
        // Shown only when the projected date is finite (the trend is not flat) and falls after
        // the start date. Otherwise "---".
        val xText =
            if (xTarget > x1 && xTarget.isFinite()) SimpleDateFormat(
                getString(R.string.date_format),
                Locale.getDefault()
            ).format(xTarget) else "---"

        // Multiplying height² by 2.20462 turns a pound value back into stored units. The kilogram
        // branch multiplies the result back, so there the BMI is y / height².
        var bmi = y / (height * height * 2.20462)
        val yText: String = if ((settings.weightUnit == null) ||
            ((settings.weightUnit != 1))
        ) {
            // Null, or any value other than 0 and 1, shows stones and pounds; 0 shows pounds only.
            if ((settings.weightUnit == null) ||
                (settings.weightUnit!! != 0)
            ) {
                // Example: y = 190 gives 13 stones and 8.0 pounds. The 0.0001 stops a value just
                // under a multiple of 14, such as 195.99999, from printing as 13 stones 14.0
                // pounds.
                val st = (y + 0.0001) / 14
                val lb = y + 0.0001 - st.toInt() * 14
                String.format(
                    Locale.getDefault(),
                    "%d%s %3.1f%s",
                    st.toInt(),
                    getString(R.string.sts),
                    lb,
                    getString(R.string.lbs)
                )
            } else {
                String.format(Locale.getDefault(), "%3.1f %s", y, getString(R.string.lbs))
            }
        } else {
            bmi *= 2.20462
            String.format(Locale.getDefault(), "%3.1f %s", y, getString(R.string.kgs))
        }
        // The title lines are the profile name, a blank line, the date with weight and BMI, the
        // expected date, and the entry comment.
        mRenderer.chartTitle =
            profile.name + "\n\n" + SimpleDateFormat(
                getString(R.string.date_format),
                Locale.getDefault()
            ).format(x) + ": " +
                    yText + " (" + String.format(
                Locale.getDefault(),
                "%s: %3.1f",
                getString(R.string.bmi1),
                bmi
            ) + ")" +
                    "\n" + String.format(
                Locale.getDefault(),
                "%s: %s",
                getString(R.string.expected),
                xText
            ) + "\n" +
                    comment

        if (mChartView != null) mChartView!!.repaint()
    }

    /**
     * Applies the range for the checked segment, saves the choice to the database and to settings,
     * then repaints. onResume and the segment listener both call it. If no button matches, 0 is
     * saved and the range is left unchanged.
     */
    fun changePlot() {
        if (gv != null) {
            val segmentedGroup = gv!!.findViewById<SegmentedRadioGroup>(R.id.segment_text)
            val checked = segmentedGroup.checkedRadioButtonId
            val dataBaseHelper = DataBaseHelper.getInstance(requireActivity())

            val settings = PeltaVikActivity.settings
            var setting = 0

            when (checked) {
                R.id.button_current -> {
                    setting = 0
                    setRangeCurrent()
                }
                R.id.button_month -> {
                    setting = 1
                    setRangeMonth()
                }
                R.id.button_full -> {
                    setting = 2
                    setRangeFull()
                }
            }
            dataBaseHelper!!.updateSettings("graphView", setting.toString())
            settings.graphView = setting
            if (mChartView != null) mChartView!!.repaint()
        }
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        changePlot()
    }

    /**
     * Sets pan and zoom limits from the start date to x2 + 2 ms, with a y span covering start,
     * target and data. Example for a loss: start 200 and target 180 with data 178 to 205 gives 178
     * to 205. With data 185 to 205 the swap gives 180 to 205. Empty spans are not applied.
     */
    fun setGlobalRange() {
        var r1 = y1
        var r2 = y2
        if (r1 > r2) {
            if (yMax > r1) {
                r1 = yMax
            }
            if (yMin < r2) {
                r2 = r1
                r1 = yMin
            } else {
                val t = r1
                r1 = r2
                r2 = t
            }
        } else {
            if (yMax > r2) {
                r2 = yMax
            }
            if (yMin < r1) {
                r1 = yMin
            }
        }

        val v = doubleArrayOf(x1, x2 + 2, r1, r2)
        if (((x2 + 2) > x1) and (r2 > r1)) {
            mRenderer.setPanLimits(v)
            mRenderer.setZoomLimits(v)
        }
    }

    /**
     * The current view runs from the start date to one day after the latest entry, padded 1 below
     * and 0.8 above the data.
     */
    fun setRangeCurrent() {
        val r1 = x1
        val r2 = xMax + oneDay

        val r3 = yMin - 1
        val r4 = yMax + 0.8
        if ((r2 >= r1) and (r4 >= r3)) {
            mRenderer.setRange(doubleArrayOf(r1, r2, r3, r4))
        }
        yBottom = r3
        yTop = r4
    }

    /**
     * The month view starts at xMin2, set in onResume to 30 days before the latest month entry,
     * and is padded by 4 either side.
     */
    fun setRangeMonth() {
        val r1 = xMin2
        val r2 = xMax2 + oneDay

        val r3 = yMin2 - 4
        val r4 = yMax2 + 4
        if ((r2 >= r1) and (r4 >= r3)) {
            mRenderer.setRange(doubleArrayOf(r1, r2, r3, r4))
        }
        yBottom = r3
        yTop = r4
    }

    /**
     * Uses the same y span logic as setGlobalRange plus 0.5 at the top, with x running from the
     * start date to x2.
     */
    fun setRangeFull() {
        var r1 = y1
        var r2 = y2
        if (r1 > r2) {
            if (yMax > r1) {
                r1 = yMax
            }
            if (yMin < r2) {
                r2 = r1
                r1 = yMin
            } else {
                val t = r1
                r1 = r2
                r2 = t
            }
        } else {
            if (yMax > r2) {
                r2 = yMax
            }
            if (yMin < r1) {
                r1 = yMin
            }
        }

        if ((x2 >= x1) and (r2 + 0.5 >= r1)) {
            mRenderer.setRange(doubleArrayOf(x1, x2, r1, r2 + 0.5))
        }
        yBottom = r1
        yTop = r2 + 0.5
    }
}
