/*
 * Shows one profile's weight history as a month grid, with a list below it of the entries for the
 * chosen day. displayMonth fills data with one map per grid cell (day number and formatted weight)
 * for the month in newDate, and MyAdapter draws those cells. buttonPressed turns a cell index into
 * a day of that month, fills entry with that day's readings, and stores the cell in pos so the
 * adapter can highlight it. Both read the Globals history filtered by current_guid and format
 * weights by PeltaVikActivity.settings.weightUnit. displayMonth must run before buttonPressed,
 * because buttonPressed reads the first week row of data to find where the month starts.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale
import java.util.Objects

class CalendarView : Activity(), View.OnClickListener {
    /**
     * Rows for the list under the grid, one per history entry on the selected day, keyed title and
     * caption as createItem builds them.
     */
    var entry: MutableList<Map<String, *>>? = null
    var adapter1: SimpleAdapter? = null
    var gridView: GridView? = null
    var adapter: MyAdapter? = null
    /**
     * One map per grid cell, keyed day and weight, in cell order from the Sunday that starts the
     * grid; MyAdapter holds this same list object, so displayMonth refills it in place.
     */
    var data: MutableList<Map<String, String>>? = null

    /**
     * Month being shown; its day of month is only read right after today() sets it, to pick
     * today's cell.
     */
    var newDate: GregorianCalendar? = null
    /**
     * Grid index of the highlighted cell, written by buttonPressed and read by MyAdapter.getView.
     */
    var pos = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calendar_view)

        val globalManager = application as Globals
        val profileList = globalManager.profiles
        val profile: Profiles? = profileList?.get(globalManager.current_Index)

        findViewById<Button>(R.id.button0).setOnClickListener(this)
        findViewById<Button>(R.id.button1).setOnClickListener(this)
        findViewById<Button>(R.id.button2).setOnClickListener(this)
        findViewById<Button>(R.id.button3).setOnClickListener(this)

        val tw = findViewById<TextView>(R.id.textView1)
        tw.text = profile?.name

        val dw10 = findViewById<TextView>(R.id.TextView10)
        val dw9 = findViewById<TextView>(R.id.TextView09)
        val dw8 = findViewById<TextView>(R.id.TextView08)
        val dw7 = findViewById<TextView>(R.id.TextView07)
        val dw6 = findViewById<TextView>(R.id.TextView06)
        val dw5 = findViewById<TextView>(R.id.TextView05)
        val dw4 = findViewById<TextView>(R.id.TextView04)

        // dow numbers days as Calendar does, 1 for Sunday to 7 for Saturday, matching the grid
        // rows that displayMonth starts on a Sunday.
        dw10.text = dow(1)
        dw9.text = dow(2)
        dw8.text = dow(3)
        dw7.text = dow(4)
        dw6.text = dow(5)
        dw5.text = dow(6)
        dw4.text = dow(7)

        val listView = findViewById<ListView>(R.id.listView1)
        entry = LinkedList()

        val from = arrayOf("title", "caption")
        val to = intArrayOf(R.id.list_item_title, R.id.list_complex_caption)

        adapter1 = SimpleAdapter(this, entry, R.layout.list_calendar, from, to)
        listView.adapter = adapter1

        gridView = findViewById<GridView>(R.id.gridView1)

        data = ArrayList()
        adapter = MyAdapter(this, data!!)

        gridView!!.adapter = adapter
        // The clicked grid position goes straight to buttonPressed as a cell index.
        gridView!!.onItemClickListener =
            AdapterView.OnItemClickListener { _, v, position, id -> buttonPressed(position) }

        // Needs both adapters set up above, since it fills data and entry and notifies them.
        today()
    }

    /**
     * sender is a grid index, -2 for today's cell, or any other negative value for the 1st of the
     * month; a cell of the previous or next month returns without changing the selection or the
     * list.
     */
    fun buttonPressed(sender: Int) {
        var firstDayCell = 0
        // Shadows the field, which is only updated at the end once the cell is known to be in this
        // month.
        var pos = sender

        // grid cell of the 1st day of the month within the first week row
        for (j in 0..6) {
            val day = Objects.requireNonNull(data!![j]["day"])?.toInt()

            if (day == 1) {
                firstDayCell = j
            }
        }

        // If the 1st sits in cell 3 and today is the 10th, -2 gives cell 3 - 1 + 10 = 12, and d1
        // below becomes 12 - 3 + 1 = 10.
        if (pos < 0) {
            if (pos == -2) {
                pos = firstDayCell - 1 + newDate!!.get(Calendar.DAY_OF_MONTH)
            } else {
                pos = firstDayCell - 1 + 1
            }
        }

        var d1 = pos - firstDayCell + 1

        // Past the 25th, a cell may hold the next month's days, which show a small number such as
        // a trailing 3 and are ignored; a d1 below 1 is a leading cell of the previous month.
        if (d1 > 25) {
            val day = Objects.requireNonNull(data!![pos]["day"])?.toInt() as Int
            if (day < 10) {
                return
            }
        } else if (d1 < 1) {
            return
        }

        entry!!.clear()

        // d2 and d3 are local midnights of the chosen day and the next; a day past the month's
        // end, such as 32, rolls into the next month, so the last day still gets a full range.
        val d2 = GregorianCalendar(newDate!!.get(Calendar.YEAR), newDate!!.get(Calendar.MONTH), d1)
        d1++
        val d3 = GregorianCalendar(newDate!!.get(Calendar.YEAR), newDate!!.get(Calendar.MONTH), d1)

        val globalManager = application as Globals
        val hi = globalManager.history
        val settings = PeltaVikActivity.settings

        for (i in hi!!.indices) {
            val e = hi[i]

            if (e.profileGUID == null) continue

            if (e.profileGUID == globalManager.current_guid) {
                if (e.currentDate < d2.timeInMillis || e.currentDate >= d3.timeInMillis) continue

                val cws = e.currentWeight

                when (settings.weightUnit) {
                    1 -> {
                        val ds = String.format(
                            Locale.getDefault(), "%3.1f %s",
                            cws,
                            getString(R.string.kgs)
                        )
                        entry!!.add(createItem(ds, e.comment))
                    }
                    0 -> {
                        val ds = String.format(
                            Locale.getDefault(), "%3.1f %s",
                            cws * 2.20462,
                            getString(R.string.lbs)
                        )
                        entry!!.add(createItem(ds, e.comment))
                    }
                    else -> {
                        // For example, 70 kg gives 154.3244 lb, split into 11 st and 0.3 lb. Pounds
                        // are rounded to the tenth shown first, so a value just below a whole stone
                        // shows as that stone, never as 14.0 lb.
                        val lbs: Double = Math.round(cws * 2.20462 * 10) / 10.0
                        val st = (lbs / 14).toInt()
                        val ds = String.format(
                            Locale.getDefault(), "%d%s %3.1f%s",
                            st,
                            getString(R.string.sts),
                            lbs - st * 14,
                            getString(R.string.lbs)
                        )
                        entry!!.add(createItem(ds, e.comment))
                    }
                }
            }
        }

        this.pos = pos

        // The list redraws with the new entries and the grid redraws to move the highlight.
        adapter1!!.notifyDataSetChanged()
        adapter!!.notifyDataSetChanged()

    }

    /**
     * Any number outside 1 to 7 gives null.
     */
    private fun dow(i: Int): String? {
        var r: String? = null
        when (i) {
            1 -> r = getString(R.string.sun)
            2 -> r = getString(R.string.mon)
            3 -> r = getString(R.string.tue)
            4 -> r = getString(R.string.wed)
            5 -> r = getString(R.string.thu)
            6 -> r = getString(R.string.fri)
            7 -> r = getString(R.string.sat)
        }
        return r
    }

    private fun today() {
        newDate = Calendar.getInstance() as GregorianCalendar
        newDate!!.timeInMillis = System.currentTimeMillis()

        // displayMonth first, since buttonPressed(-2) reads the new grid's first row.
        displayMonth(newDate!!)
        buttonPressed(-2)
    }

    private fun displayMonth(d: GregorianCalendar) {
        data?.clear()

        val globalManager = application as Globals
        val hi = globalManager.history

        val c = GregorianCalendar(d.get(Calendar.YEAR), d.get(Calendar.MONTH), 1)
        val ds = StringBuilder()


        ds.append(SimpleDateFormat("MMMM", Locale.getDefault()).format(c.time))
            .append(" ").append(c.get(Calendar.YEAR))
        findViewById<TextView>(R.id.TextView01).text = ds.toString()

        // Moves back to the Sunday on or before the 1st, as DAY_OF_WEEK runs from 1 for Sunday; a
        // month starting on a Wednesday moves back 3 days.
        c.add(Calendar.DAY_OF_YEAR, 1 - c.get(Calendar.DAY_OF_WEEK))

        val last = GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        // last is the 42nd cell of a six-row grid, and its day of month equals 42 minus the cells
        // the month needs (leading days plus its length): a 31-day month starting Wednesday gives
        // 42 - 34 = 8, so 5 rows; a 28-day month starting Sunday gives 14, so 4 rows.
        last.add(Calendar.DAY_OF_YEAR, 41)
        // number of week rows the grid needs for this month
        val weekRows: Int = if (last.get(Calendar.DAY_OF_MONTH) > 13) {
            4
        } else if (last.get(Calendar.DAY_OF_MONTH) > 6) {
            5
        } else {
            6
        }

        // Kept so the day index below can even out a daylight-saving change inside the grid.
        val gridStartDstOffset = c.get(Calendar.DST_OFFSET)

        val st = GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        val end = GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        // end is the midnight after the grid's last cell; entries from st inclusive to end
        // exclusive are placed.
        end.add(Calendar.DAY_OF_YEAR, weekRows * 7)

        // One weight per cell, 0 meaning no entry, sized for the largest grid of 42 cells.
        val w = DoubleArray(42)

        for (j in 0..41)
            w[j] = 0.0

        val st0 = st.timeInMillis
        val end0 = end.timeInMillis

        if (hi != null) {
            for (j in hi.indices) {
                val i = hi[j]

                if (i.profileGUID == null) continue

                if (i.profileGUID == globalManager.current_guid) {
                    val dd = i.currentDate
                    if (dd < st0 || dd >= end0) continue
                    val entryWeight = i.currentWeight
                    // Whole local days since the grid's first midnight, after evening out the
                    // daylight-saving offsets of the entry and that midnight. For example, an entry
                    // 2 days and 5 hours in lands in cell 2. A later history entry for the same day
                    // overwrites an earlier one.
                    val offsetMillis: Double = (dd - st0) + Calendar.getInstance().apply { timeInMillis = dd.toLong() }.get(Calendar.DST_OFFSET) - gridStartDstOffset
                    val day = (offsetMillis.toLong() / 86400000)
                    w[day.toInt()] = entryWeight
                }
            }
        }

        val settings = PeltaVikActivity.settings

        // Builds exactly weekRows * 7 maps and advances c one day per cell, so data index j is the
        // same cell as w[j].
        for (j in 0 until weekRows * 7) {
            val map = HashMap<String, String>(2)

            map["day"] = "" + c.get(Calendar.DAY_OF_MONTH)
            var weightStr = ""

            // Zero or negative weights leave the cell's weight blank.
            if (w[j] > 0.0) {
                when (settings.weightUnit) {
                    1 -> {
                        weightStr = String.format(Locale.getDefault(), "%3.1f", w[j])
                        map["weight"] = weightStr
                    }
                    0 -> {
                        weightStr = String.format(Locale.getDefault(), "%3.1f", w[j] * 2.20462)
                        map["weight"] = weightStr
                    }
                    else -> {
                        val lbs: Double = Math.round(w[j] * 2.20462 * 10) / 10.0
                        val st1 = (lbs / 14).toInt()
                        // Unlike the list, this stone format has no space and no pound unit,
                        // giving a shorter string for the grid cell.
                        weightStr = String.format(Locale.getDefault(), "%d%s%3.1f", st1,
                            getString(R.string.sts), lbs - st1 * 14)
                        map["weight"] = weightStr
                    }
                }
            } else {
                map["weight"] = ""
            }

            data!!.add(map)

            c.add(Calendar.DAY_OF_YEAR, 1)
        }

        adapter!!.notifyDataSetChanged()
    }

    /**
     * Reads the activity's data list directly by position, so refilling that list and calling
     * notifyDataSetChanged is enough to redraw.
     */
    inner class MyAdapter(context: Context, private val data: List<Map<String, String>>) : BaseAdapter() {
        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return data.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var vie = view

            // A recycled view is reused; only when none is given is a new one inflated.
            if (vie == null) {
                vie = layoutInflater.inflate(R.layout.calendar_item, null)
            }

            val day = vie!!.findViewById<TextView>(R.id.text1)
            val weight = vie.findViewById<TextView>(R.id.text2)
            val thisView = vie.findViewById<LinearLayout>(R.id.back)

            day.text = data[position]["day"]
            weight.text = data[position]["weight"]

            val d = Objects.requireNonNull(data[position]["day"])?.toInt() as Int
            // The background is reset on every bind, so a recycled view never keeps an earlier
            // highlight.
            thisView.setBackgroundColor(resources.getColor(R.color.ltGray, this@CalendarView.theme))

            // days of the previous or next month shown in the first or last rows
            if ((d < 15 && position > 20) || (d > 20 && position < 15)) {
                // Exact for every month: a day below 15 of the shown month sits at most in cell 6
                // + 13 = 19, and its 21st at least in cell 20, so a 3 in cell 30 or a 29 in cell 2
                // is from a neighbouring month.
                day.setTextColor(Color.GRAY)
                weight.setTextColor(Color.GRAY)
            } else {
                day.setTextColor(resources.getColor(R.color.textColorSecondary, this@CalendarView.theme))
                weight.setTextColor(resources.getColor(R.color.calendarItem2, this@CalendarView.theme))

                // pos is the activity's field, and only cells of the shown month can match it.
                if (position == pos) {
                    day.setTextColor(Color.WHITE)
                    thisView.setBackgroundColor(Color.LTGRAY)
                }
            }
            return vie
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button0 -> today()
            R.id.button1 -> {
                finish()
                return
            }
            R.id.button2 -> {
                // Calendar.add keeps the day inside the new month, so 31 March minus one month
                // gives the last day of February; only year and month matter here, as -1 selects
                // the 1st.
                newDate!!.add(Calendar.MONTH, -1)
                displayMonth(newDate!!)
                buttonPressed(-1)
                return
            }
            R.id.button3 -> {
                newDate!!.add(Calendar.MONTH, 1)
                displayMonth(newDate!!)
                buttonPressed(-1)
                return
            }
            else -> {
                return
            }
        }
    }

    companion object {
        /**
         * One list row, keyed by the title and caption names that the SimpleAdapter in onCreate
         * binds.
         */
        fun createItem(title: String?, caption: String?): Map<String, *> {
            val item = HashMap<String, String?>()
            item["title"] = title
            item["caption"] = caption
            return item
        }
    }
}
