/*
 * Adapter that merges several child adapters into one list, with a header row before each. Every
 * position-based call goes through locate, which walks the sections in the order addSection added
 * them. The observer forwards each child's change notices so the list redraws.
 */
package peltavik.bustan.net

import android.content.Context
import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.ArrayAdapter
import android.widget.BaseAdapter

/**
 * Each section is a header row (its title) followed by its adapter's rows, so position 0 is the
 * first header and the first row of a section sits one past its header.
 */
class SeparatedListAdapter(context: Context) : BaseAdapter() {
    private val headers = ArrayAdapter<String>(context, R.layout.list_header)
    private val sections = ArrayList<Adapter>()
    private val observer = object : DataSetObserver() {
        override fun onChanged() = notifyDataSetChanged()
        override fun onInvalidated() = notifyDataSetInvalidated()
    }

    fun addSection(section: String, adapter: Adapter) {
        headers.add(section)
        sections.add(adapter)
        // Registering here is what makes a change in any section refresh the combined list.
        adapter.registerDataSetObserver(observer)
    }

    /** Calls [row] with the section index and the position inside it (-1 for the header). */
    private fun <T> locate(position: Int, row: (Int, Int) -> T): T {
        var p = position
        for (i in sections.indices) {
            // With sections of 2 and 3 rows, position 3 lands on section 1 with p 0, its header,
            // and position 5 gives section 1, row 1.
            val size = sections[i].count + 1
            if (p < size) return row(i, p - 1)
            p -= size
        }
        // Reached for a position at or past getCount.
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getCount(): Int = sections.sumOf { it.count + 1 }

    override fun getItem(position: Int): Any? =
        locate(position) { s, p -> if (p < 0) headers.getItem(s) else sections[s].getItem(p) }

    /**
     * Ids are just positions, so they change when rows before them are added or removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    // Type 0 is the header; each section's own types follow those of the sections before it.
    override fun getViewTypeCount(): Int = 1 + sections.sumOf { it.viewTypeCount }

    override fun getItemViewType(position: Int): Int = locate(position) { s, p ->
        if (p < 0) TYPE_SECTION_HEADER else {
            val type = sections[s].getItemViewType(p)
            // A negative type such as IGNORE_ITEM_VIEW_TYPE passes through unchanged; otherwise,
            // if section 0 has 2 types, section 1's type 0 becomes 3.
            if (type < 0) type else 1 + (0 until s).sumOf { sections[it].viewTypeCount } + type
        }
    }

    override fun areAllItemsEnabled(): Boolean = false

    /**
     * This works because every section type is shifted above 0, so only headers report 0 and stay
     * unclickable.
     */
    override fun isEnabled(position: Int): Boolean = getItemViewType(position) != TYPE_SECTION_HEADER

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        locate(position) { s, p ->
            if (p < 0) headers.getView(s, convertView, parent)
            else sections[s].getView(p, convertView, parent)
        }

    companion object {
        const val TYPE_SECTION_HEADER = 0
    }
}
