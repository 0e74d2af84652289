package peltavik.bustan.net

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SimpleAdapter
import android.widget.TextView

import java.util.HashMap
import java.util.LinkedList

/**
 * Measures activity
 */
@Suppress("DEPRECATION", "UNUSED_PARAMETER", "HasPlatformType", "UNNECESSARY_NOT_NULL_ASSERTION", "UNNECESSARY_SAFE_CALL", "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class MeasuresView : Activity(), RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    var segmentText: SegmentedRadioGroup? = null

    companion object {
        const val ITEM_TITLE = "title"
        const val ITEM_CAPTION = "caption"
        var adapter: SeparatedListAdapter? = null
        var label: TextView? = null
        var context: Context? = null
        var measures: List<Map<String, *>>? = null
        /**
         * The keys must match the from array given to SimpleAdapter, which binds the title and
         * caption to their TextViews.
         */
        fun createItem(title: String, caption: String): Map<String, *> {
            val item: MutableMap<String, String> = HashMap()
            item[ITEM_TITLE] = title
            item[ITEM_CAPTION] = caption
            return item
        }
    }

    /*******************************************************************************************************
     * OnCreate
     * Called on building the activity. Binds the layout and initializes the activity.
     * @param savedInstanceState Instance state for storage
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // This is kept in the companion until onDestroy releases it.
        context = this
        super.onCreate(savedInstanceState)
        setContentView(R.layout.measures_view)
        val settings = PeltaVikActivity.settings
        label = findViewById(R.id.textView2) as TextView
        val finish = findViewById(R.id.button1) as Button
        finish.setOnClickListener(this)
        // The initial check below happens before the listener is attached, so opening the screen
        // does not write the measures setting back to the database.
        segmentText = findViewById(R.id.segment_text1) as SegmentedRadioGroup
        val listView = findViewById(R.id.listView1) as ListView
        // Show the measures list only when measures are enabled
        if (settings.measures == 0) {
            // Only 0 and 1 are handled; any other value leaves both buttons unchecked and the list
            // as the layout defines it.
            segmentText!!.check(R.id.button_disabled)
            listView.visibility = View.GONE
        } else if (settings.measures == 1) {
            segmentText!!.check(R.id.button_enabled)
            listView.visibility = View.VISIBLE
        }
        // Add event to switch the measures on and off
        segmentText!!.setOnCheckedChangeListener(this)
        // This local adapter is captured by the click listener, which calls notifyDataSetChanged
        // on it after replacing a row.
        val adapter = SeparatedListAdapter(this)
        // Row order here fixes the click mapping: list position n edits data[n - 1], so bodyfat is
        // position 1 and calfL is position 14.
        val data: MutableList<Map<String, *>> = LinkedList()
        // Every measure setting must be non-null here, or opening the screen throws.
        data.add(createItem(getString(R.string.body_fat), getStr(settings.bodyfat!!)))
        data.add(createItem(getString(R.string.neck), getStr(settings.neck!!)))
        data.add(createItem(getString(R.string.shoulders), getStr(settings.shoulders!!)))
        data.add(createItem(getString(R.string.chest), getStr(settings.chest!!)))
        data.add(createItem(getString(R.string.waist), getStr(settings.waist!!)))
        data.add(createItem(getString(R.string.hips), getStr(settings.hips!!)))
        data.add(createItem(getString(R.string.arm) + " (" + getString(R.string.right) + ")", getStr(settings.armR!!)))
        data.add(createItem(getString(R.string.arm) + " (" + getString(R.string.left) + ")", getStr(settings.armL!!)))
        data.add(createItem(getString(R.string.forearm) + " (" + getString(R.string.right) + ")", getStr(settings.forearmR!!)))
        data.add(createItem(getString(R.string.forearm) + " (" + getString(R.string.left) + ")", getStr(settings.forearmL!!)))
        data.add(createItem(getString(R.string.thigh) + " (" + getString(R.string.right) + ")", getStr(settings.thighR!!)))
        data.add(createItem(getString(R.string.thigh) + " (" + getString(R.string.left) + ")", getStr(settings.thighL!!)))
        data.add(createItem(getString(R.string.calf) + " (" + getString(R.string.right) + ")", getStr(settings.calfR!!)))
        data.add(createItem(getString(R.string.calf) + " (" + getString(R.string.left) + ")", getStr(settings.calfL!!)))
        // There is a single section with an empty title. SimpleAdapter keeps a reference to data,
        // so the data.set calls below show after notifyDataSetChanged.
        adapter.addSection("", SimpleAdapter(this, data, R.layout.list_complex, arrayOf(ITEM_TITLE, ITEM_CAPTION), intArrayOf(R.id.list_item_title, R.id.list_complex_caption)))
        listView.adapter = adapter
        // db is looked up once and captured by the click listener; a null result throws on the
        // first click.
        val db = DataBaseHelper.getInstance(this)
        // c lets the anonymous listener reach this activity's private getStr and flip.
        val c = this
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            // Position 0 matches no branch and changes nothing, and neither do positions above 14.
            public override fun onItemClick(listView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val s = PeltaVikActivity.settings
                var current: Int
                // Each branch flips the flag, stores it as a string under the setting's key,
                // mirrors it in the shared settings, then rebuilds the row, so database, memory
                // and display agree. The literal index 0 equals position - 1.
                if (position == 1) {
                    current = s.bodyfat!!
                    current = c.flip(current)
                    db!!.updateSettings("bodyfat", "" + current)
                    s.bodyfat = current
                    // Set the value of the item in the ListView
                    data.set(0, createItem(c.getString(R.string.body_fat), c.getStr(current)))
                }
                if (position == 2) {
                    current = s.neck!!
                    current = c.flip(current)
                    db!!.updateSettings("neck", "" + current)
                    s.neck = current
                    // Set the value of the item in the ListView
                    data.set(position - 1, createItem(c.getString(R.string.neck), c.getStr(current)))
                }
                if (position == 3) {
                    current = s.shoulders!!
                    current = c.flip(current)
                    db!!.updateSettings("shoulders", "" + current)
                    s.shoulders = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.shoulders), c.getStr(current)))
                }
                if (position == 4) {
                    current = s.chest!!
                    current = c.flip(current)
                    db!!.updateSettings("chest", "" + current)
                    s.chest = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.chest), c.getStr(current)))
                }
                if (position == 5) {
                    current = s.waist!!
                    current = c.flip(current)
                    db!!.updateSettings("waist", "" + current)
                    s.waist = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.waist), c.getStr(current)))
                }
                if (position == 6) {
                    current = s.hips!!
                    current = c.flip(current)
                    db!!.updateSettings("hips", "" + current)
                    s.hips = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.hips), c.getStr(current)))
                }
                if (position == 7) {
                    current = s.armR!!
                    current = c.flip(current)
                    db!!.updateSettings("armR", "" + current)
                    s.armR = current
                    // Set the value of the item in the ListView
                    data.set(position - 1, createItem(c.getString(R.string.arm) + " (" + c.getString(R.string.right) + ")", c.getStr(current)))
                }
                if (position == 8) {
                    current = s.armL!!
                    current = c.flip(current)
                    db!!.updateSettings("armL", "" + current)
                    s.armL = current
                    // Set the value of the item in the ListView
                    data.set(position - 1, createItem(c.getString(R.string.arm) + " (" + c.getString(R.string.left) + ")", c.getStr(current)))
                }
                if (position == 9) {
                    current = s.forearmR!!
                    current = c.flip(current)
                    db!!.updateSettings("forearmR", "" + current)
                    s.forearmR = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.forearm) + " (" + c.getString(R.string.right) + ")", c.getStr(current)))
                }
                if (position == 10) {
                    current = s.forearmL!!
                    current = c.flip(current)
                    db!!.updateSettings("forearmL", "" + current)
                    s.forearmL = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.forearm) + " (" + c.getString(R.string.left) + ")", c.getStr(current)))
                }
                if (position == 11) {
                    current = s.thighR!!
                    current = c.flip(current)
                    db!!.updateSettings("thighR", "" + current)
                    s.thighR = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.thigh) + " (" + c.getString(R.string.right) + ")", c.getStr(current)))
                }
                if (position == 12) {
                    current = s.thighL!!
                    current = c.flip(current)
                    db!!.updateSettings("thighL", "" + current)
                    s.thighL = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.thigh) + " (" + c.getString(R.string.left) + ")", c.getStr(current)))
                }
                if (position == 13) {
                    current = s.calfR!!
                    current = c.flip(current)
                    db!!.updateSettings("calfR", "" + current)
                    s.calfR = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.calf) + " (" + c.getString(R.string.right) + ")", c.getStr(current)))
                }
                if (position == 14) {
                    current = s.calfL!!
                    current = c.flip(current)
                    db!!.updateSettings("calfL", "" + current)
                    s.calfL = current
                    // Set the value of the item in the ListView
                        data.set(position - 1, createItem(c.getString(R.string.calf) + " (" + c.getString(R.string.left) + ")", c.getStr(current)))
                }
                // This runs on every click, including positions that matched no branch.
                adapter.notifyDataSetChanged()
            }
        }
    }

    /*******************************************************************************************************
     * Reads the value of the indicated measure
     * @param value The value of the measure, 0 = disabled, 1 = enabled
     * @return The value of the measure, disabled/enabled.
     */
    private fun getStr(value: Int): String {
        // Set default value
        var text: String = getString(R.string.disabled)
        // Any positive value reads as enabled; zero and negatives read as disabled.
        if (value > 0) {
            // Set the value
            text = getString(R.string.enabled)
        }
        return text
    }

    override fun onDestroy() {
        context = null
        label = null
        super.onDestroy()
    }

    /*******************************************************************************************************
     * Action for button presses
     * @param v View pressed
     */
    public override fun onClick(v: View) {
        // Only button1 registers this listener in this class; other ids are ignored.
        if (v.id == R.id.button1) {
            finish()
        }
    }

    /*******************************************************************************************************
     * Responds to switching the measures on and off.
     * @param group  The group of the checked radio button changed.
     * @param checkedId  The unique identifier of the newly checked radio button
     */
    public override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val db = DataBaseHelper.getInstance(this)
        val s = PeltaVikActivity.settings
        // Visibility and the stored "measures" value change together, and the value is only ever
        // written as "0" or "1".
        val listView = findViewById(R.id.listView1) as ListView
        // Ids other than the two buttons are ignored and change nothing.
        when (checkedId) {
            R.id.button_disabled -> {
                listView.visibility = View.GONE
                // Store the disabled state
                db!!.updateSettings("measures", "0")
                s.measures = 0
            }
            R.id.button_enabled -> {
                listView.visibility = View.VISIBLE
                // Store the enabled state
                db!!.updateSettings("measures", "1")
                s.measures = 1
            }
        }
    }

    /**
     * For example, 0 becomes 1, while 1, 2 or -1 all become 0, so the result is always 0 or 1.
     */
    private fun flip(current: Int): Int {
        if (current == 0) {
            return 1
        } else {
            return 0
        }
    }
}
