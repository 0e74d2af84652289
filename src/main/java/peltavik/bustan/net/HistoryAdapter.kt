/*
 * Binds a list of string maps to ListView rows of two layouts: a weight row with delta, weight and
 * an indicator image, or a measurements row with eleven text fields. getItemViewType picks the
 * layout from the "type" key. getView then inflates or reuses a row of that layout and fills it,
 * and both layouts get the shared date, time and comment fields.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import java.util.ArrayList
import java.util.HashMap
import java.util.Objects

class HistoryAdapter(private val activity: Activity, private val data: ArrayList<HashMap<String, String>>) : BaseAdapter() {

    /**
     * Each adapter keeps its own activity's inflater, so none outlives its activity.
     */
    private var inflater: LayoutInflater? = null

    init {
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return data.size
    }

    /**
     * Returns the position itself rather than the row map, so getItem(3) is 3.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * With two declared types, the list hands getView a recycled view only from a row of the same
     * type.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Only an exact "0" gives the weight layout; any other value, or a missing key, gives the
     * measures layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if(data[position]["type"] != "0") {
            1
        } else {
            0
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var vi: View? = convertView
        val type = getItemViewType(position)
        val item = data[position]

        if (type == 0) {

            if(vi == null)
                // A recycled view is reused as is; the declared view types ensure it is already a
                // weight row here.
                vi = inflater!!.inflate(R.layout.list_row_weights, null)

            val delta = vi!!.findViewById<TextView>(R.id.delta)
            val weight = vi.findViewById<TextView>(R.id.weight)
            val indicator = vi.findViewById<ImageView>(R.id.indicator)

            delta.text = Html.fromHtml(item["delta"])
            weight.text = Html.fromHtml(item["weight"])
            // The indicator is a drawable resource id stored as decimal text; requireNonNull
            // throws if the key is missing and parseInt throws if the text is not a number.
            val indicatorId = Objects.requireNonNull(item["indicator"])
            if(indicatorId != null) {indicator.setImageResource(Integer.parseInt(indicatorId))}
        } else {

            if(vi == null)
                vi = inflater!!.inflate(R.layout.list_row_measures, null)

            val bodyfat = vi!!.findViewById<TextView>(R.id.bodyfat)
            val neck = vi.findViewById<TextView>(R.id.neck)
            val shoulders = vi.findViewById<TextView>(R.id.shoulders)
            val chest = vi.findViewById<TextView>(R.id.chest)
            val waist = vi.findViewById<TextView>(R.id.waist)
            val hips = vi.findViewById<TextView>(R.id.hips)
            val arm = vi.findViewById<TextView>(R.id.arm)
            val forearm = vi.findViewById<TextView>(R.id.forearm)
            val thigh = vi.findViewById<TextView>(R.id.thigh)
            val calf = vi.findViewById<TextView>(R.id.calf)
            val tside = vi.findViewById<TextView>(R.id.right)

            // Each value is parsed as HTML, so tags in the map's strings are rendered rather than
            // shown.
            bodyfat.text = Html.fromHtml(item["bodyfat"],0)
            neck.text = Html.fromHtml(item["neck"],0)
            shoulders.text = Html.fromHtml(item["shoulders"],0)
            chest.text = Html.fromHtml(item["chest"],0)
            waist.text = Html.fromHtml(item["waist"],0)
            hips.text = Html.fromHtml(item["hips"],0)
            arm.text = Html.fromHtml(item["arm"],0)
            forearm.text = Html.fromHtml(item["forearm"],0)
            thigh.text = Html.fromHtml(item["thigh"],0)
            calf.text = Html.fromHtml(item["calf"],0)
            tside.text = Html.fromHtml(item["right"],0)
        }

        // Both layouts must contain date, time and comments views, because these are looked up
        // after either branch.
        val date = vi.findViewById<TextView>(R.id.date)
        val time = vi.findViewById<TextView>(R.id.time)
        val comments = vi.findViewById<TextView>(R.id.comments)
        date.text = Html.fromHtml(item["date"])
        time.text = Html.fromHtml(item["time"])
        // Comments are set as plain text, not HTML; an empty value leaves no text, and the view is
        // then hidden.
        comments.text = item["comments"]
        if(comments.text.length < 1)
            comments.visibility = View.GONE
        else
            comments.visibility = View.VISIBLE

        return vi
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
    }
}
