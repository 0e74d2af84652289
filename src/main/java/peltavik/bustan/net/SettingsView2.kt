/*
 * Shows the settings screen: unit choices in three segmented groups, a wheel for picking the
 * current profile, and buttons that open other screens. The nested Main fragment inflates the
 * outer layout and stores it in the shared companion field main, and almost every lookup here goes
 * through it, so Main must have created its view before onViewCreated and onResume run. Unit
 * choices and the chosen profile are written both to the database through DataBaseHelper and to
 * PeltaVikActivity.settings, and the profile also to Globals.
 */
package peltavik.bustan.net

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RadioGroup.OnCheckedChangeListener
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.ArrayList
import java.util.Collections

import kankan.wheel.widget.OnWheelScrollListener
import kankan.wheel.widget.WheelView
import kankan.wheel.widget.adapters.ArrayWheelAdapter

class SettingsView2 : Fragment(), OnCheckedChangeListener, OnClickListener {
    var v: View? = null
    var segmentText: SegmentedRadioGroup? = null
    /**
     * Profile names in the same name order as the wheel; assigned on each resume that has a
     * current profile and read when scrolling ends, so a wheel index maps straight to a name.
     */
    lateinit var wheelMenu1: Array<String?>
    /**
     * 0 picks the small layout and shows button3; 1 picks the full layout.
     */
    var size = 0
    // The wheel that has this screen's scrolling listener, so a resume adds none twice
    private var listened: WheelView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sensor rotation is allowed only when PeltaVikActivity.size is positive.
        // Otherwise the screen stays portrait.
        requireActivity().requestedOrientation = if (PeltaVikActivity.size > 0) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Screens narrower than 500dp use the small layout
        size =
            if (resources.displayMetrics.widthPixels / (resources.displayMetrics.density) < 500) 0 else 1
    }

    override fun onResume() {
        super.onResume()
        val globals = requireActivity().application as Globals
        val mCurrentProfile = main!!.findViewById<WheelView>(R.id.profiles)
        val mLayout = main!!.findViewById<LinearLayout>(R.id.LinearLayout10)
        val mButton = main!!.findViewById<Button>(R.id.button1)
        // -1 means no current profile: the wheel and button1 are removed, while the layout turns
        // INVISIBLE and so keeps its space.
        if (globals.current_Profile == -1) {
            mCurrentProfile.visibility = View.GONE
            mButton.visibility = View.GONE
            mLayout.visibility = View.INVISIBLE
        } else {
            val profiles: List<Profiles> = globals.profiles!!
            val profiles1: MutableList<Profiles> = ArrayList()
            profiles1.addAll(profiles)
            // Sorting a copy leaves the order of globals.profiles untouched.
            Collections.sort(profiles1, ProfilesSortByName())
            mCurrentProfile.visibility = View.VISIBLE
            mLayout.visibility = View.VISIBLE
            mButton.visibility = View.VISIBLE
            wheelMenu1 = arrayOfNulls(profiles1.size)
            var i = 0
            val length = profiles1.size
            while (i < length) {
                wheelMenu1[i] = profiles1[i].name
                i++
            }
            val adapter = ArrayWheelAdapter(
                activity, wheelMenu1
            )
            adapter.textSize = 24
            mCurrentProfile.viewAdapter = adapter
            mCurrentProfile.visibleItems = 5
            // globals.current_Index must lie within the name list, since it indexes wheelMenu1 on
            // the next line.
            mCurrentProfile.currentItem = globals.current_Index
            main!!.findViewById<TextView>(R.id.TextView01).text = wheelMenu1[globals.current_Index]
            if (listened !== mCurrentProfile) mCurrentProfile.addScrollingListener(object : OnWheelScrollListener {
                override fun onScrollingStarted(wheel: WheelView) {}
                // When scrolling stops, the wheel position becomes the current profile in the
                // database, Globals and the shared settings.
                override fun onScrollingFinished(wheel: WheelView) {
                    // Scrolling can end after the fragment is detached; then activity is null and
                    // nothing is saved.
                    if (activity != null) {
                        val profileNameText = main!!.findViewById<TextView>(R.id.TextView01)
                        val profiles: List<Profiles> = globals.profiles!!
                        // Sorted again from the current globals.profiles so the index matches the
                        // name order used to fill wheelMenu1.
                        val profiles1 = ArrayList(profiles)
                        Collections.sort(profiles1, ProfilesSortByName())
                        var index = wheel.currentItem
                        // Clamps to the last entry: with 3 profiles a position of 5 becomes 2.
                        if (index > profiles1.size - 1) {
                            index = profiles1.size - 1
                        }
                        profileNameText.text = wheelMenu1[index]

                        val guid = profiles1[index].GUID
                        val database = DataBaseHelper.getInstance(activity!!)!!
                        // The GUID and index are stored under the keys currentGUID and
                        // current_profile, then mirrored in Globals and PeltaVikActivity.settings.
                        database.updateSettings("currentGUID", guid)
                        database.updateSettings("current_profile", "" + index)
                        globals.current_guid = guid
                        globals.current_Index = index
                        PeltaVikActivity.settings.currentGUID = guid
                        PeltaVikActivity.settings.currentProfile = index
                        // The pager, when it has an adapter, is moved to the page with the same
                        // index as the chosen profile.
                        if (ScrollView.mPagerAdapter != null) ScrollView.mPager?.currentItem = index
                        PeltaVikActivity.updateBadge(activity, globals)
                    }
                }
            })
            listened = mCurrentProfile
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // size, set in onCreate, picks between the small and the full settings layout.
        val view: View = if (size == 0) {
            inflater.inflate(R.layout.settings_fragment_small, container, false)
        } else {
            inflater.inflate(R.layout.settings_fragment, container, false)
        }
        v = view
        return view
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        val settings = PeltaVikActivity.settings
        // Each group is checked before its listener is attached, because check reports to an
        // attached checked-change listener and would otherwise write the loaded value back to the
        // database. segmentText is reused, so it ends up holding segment_text3.
        segmentText = main!!.findViewById(R.id.segment_text)
        if (settings.weightUnit == 0) {
            segmentText!!.check(R.id.button_pounds)
        } else if (settings.weightUnit == 1) {
            segmentText!!.check(R.id.button_kilos)
        } else {
            segmentText!!.check(R.id.button_stones)
        }
        segmentText!!.setOnCheckedChangeListener(this)
        segmentText = main!!.findViewById(R.id.segment_text2)
        if (settings.heightUnit == 0) {
            segmentText!!.check(R.id.button_feet)
        } else {
            segmentText!!.check(R.id.button_meters)
        }
        segmentText!!.setOnCheckedChangeListener(this)
        segmentText = main!!.findViewById(R.id.segment_text3)
        if (settings.energyUnit == 0) {
            segmentText!!.check(R.id.button_calories)
        } else {
            segmentText!!.check(R.id.button_joules)
        }
        segmentText!!.setOnCheckedChangeListener(this)
        main!!.findViewById<Button>(R.id.button1).setOnClickListener(this)
        main!!.findViewById<Button>(R.id.button2).setOnClickListener(this)
        val bt3 = main!!.findViewById<Button>(R.id.button3)
        // Only the small layout wires button3 to the Advanced screen; the full layout hides it and
        // button1a, the latter found in this fragment's own view rather than in main.
        if (size == 0) {
            bt3.setOnClickListener(this)
            bt3.visibility = View.VISIBLE
        } else {
            val btA = requireView().findViewById<Button>(R.id.button1a)
            bt3.visibility = View.GONE
            btA.visibility = View.GONE
        }
    }

    /**
     * Serves all three groups, told apart by checkedId alone; each choice is saved to the database
     * as a string first and then to the in-memory settings, so both hold the same code.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val database: DataBaseHelper?
        database = DataBaseHelper.getInstance(requireActivity())
        val settings = PeltaVikActivity.settings
        when (checkedId) {
            R.id.button_pounds -> {
                database!!.updateSettings("weight_unit", "0")
                settings.weightUnit = 0
            }
            R.id.button_kilos -> {
                database!!.updateSettings("weight_unit", "1")
                settings.weightUnit = 1
            }
            R.id.button_stones -> {
                database!!.updateSettings("weight_unit", "2")
                settings.weightUnit = 2
            }
            R.id.button_feet -> {
                database!!.updateSettings("height_unit", "0")
                settings.heightUnit = 0
            }
            R.id.button_meters -> {
                database!!.updateSettings("height_unit", "1")
                settings.heightUnit = 1
            }
            R.id.button_calories -> {
                database!!.updateSettings("energy_unit", "0")
                settings.energyUnit = 0
            }
            R.id.button_joules -> {
                database!!.updateSettings("energy_unit", "1")
                settings.energyUnit = 1
            }
        }
    }

    /**
     * button1 and button2 both open NewProfileView and differ only in the type extra, 1 or 2;
     * button3 is wired only on the small layout.
     */
    override fun onClick(v: View) {
        val b = Bundle()
        when (v.id) {
            R.id.button1 -> {
                val i = Intent(activity, NewProfileView::class.java)
                b.putInt("type", 1)
                i.putExtras(b)
                startActivity(i)
            }
            R.id.button2 -> {
                val i = Intent(activity, NewProfileView::class.java)
                b.putInt("type", 2)
                i.putExtras(b)
                startActivity(i)
            }
            R.id.button3 -> {
                val i = Intent(activity, Advanced::class.java)
                startActivity(i)
            }
        }
    }

    /**
     * Inflates settings_view and publishes it through main for SettingsView2 to search.
     */
    class Main : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.settings_view, container, false)
            main = view
            return view
        }
    }

    companion object {
        /**
         * Replaced each time Main inflates its view; null until then, in which case the main!!
         * lookups throw.
         */
        var main: View? = null
    }
}
