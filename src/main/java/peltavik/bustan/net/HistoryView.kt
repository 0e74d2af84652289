/*
 * Builds the history screen for the current profile: a sectioned list that mixes weight entries
 * with optional body-measurement entries. Each weight entry gets a progress indicator and its
 * change from the entry before it. loadData runs on each resume and on each local "deleted"
 * broadcast. It writes one row descriptor per entry into the shared companion list history2, then
 * renders each descriptor into an HTML-bearing map through loadHistoryCell or loadMeasuresCell for
 * HistoryAdapter. The context menu and the nested delete dialog both find rows in history2 by list
 * position, so their stored indexes stay valid only while they re-sort the data the same way
 * loadData did. Edits and additions go to WeightEntry or MeasuresController and come back through
 * onActivityResult, which passes them to PeltaVikActivity to be saved.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

/**
 * Also acts as the click listener for the button that opens CalendarView, attached in loadData.
 */
class HistoryView : Fragment(), View.OnClickListener {
  /**
   * Root view inflated in onCreateView; loadData finds its widgets through requireView instead.
   */
  var hsv: View? = null
  var list: ListView? = null
  /**
   * Inner adapter holding the rendered rows; it is wrapped by the SeparatedListAdapter below as
   * the single section.
   */
  var adapter1: HistoryAdapter? = null
  var adapter // this is the SeparatedListAdapter
          : SeparatedListAdapter? = null
  // registered with each new view and unregistered when the view is destroyed
  var receiver: BroadcastReceiver? = null
  
  /**
   * Creates the receiver anew with each view, so the receiver unregistered in onDestroyView is
   * always the one registered here.
   */
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    
    hsv = inflater.inflate(R.layout.history_view, container, false)

    // Define a new BroadcastReceiver
    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        loadData()
      }
    }

    // Register the receiver using the activity context and register to receive deletion notices
    LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
      receiver!!,
      IntentFilter("deleted")
    )
    
    return hsv
  }
  
  /**
   * Unregisters before the view goes away, so a later "deleted" broadcast cannot call loadData,
   * which needs requireView, on a fragment with no view.
   */
  override fun onDestroyView() {
    LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver!!)
    super.onDestroyView()
  }
  
  /**
   * Rebuilds history2 and the list from the global data. Weight rows are built first, newest
   * first, each with its status and delta. Measures rows are appended, everything is sorted with
   * HistorySortAll, and each descriptor is then rendered to its display map.
   */
  fun loadData() {
    activity?.let {
      val history = ArrayList<HashMap<String, String>>()
      
      val globals = requireActivity().application as Globals
      
      // get a reference to the button
      val button = requireView().findViewById<View>(R.id.button1) as Button
      button.setOnClickListener(this)
      
      // check whether the current guid is set
      if (globals.current_guid == null || globals.current_Profile == -1) {
        button.visibility = View.GONE
        // force the list to be refreshed
        list = requireView().findViewById<View>(R.id.list) as ListView
        list!!.adapter = null
      } else {
        button.visibility = View.VISIBLE
        val tmp_profile = globals.profiles
        val tmp_history = globals.history
        val tmp_measures = globals.measures
        // Replaced with a fresh list on every load, so the context menu and dialog always see the
        // rows of the latest load.
        history2 = ArrayList()
        
        // sort the profiles by name
        val profiles: MutableList<Profiles> = ArrayList()
        profiles.addAll(tmp_profile!!)
        // current_Index is taken as a position in this name-sorted order, so the profile list must
        // be ordered the same way wherever that index is set.
        Collections.sort(profiles, ProfilesSortByName())
        
        // find the start date, start weight, target date and target weight
        val profile = profiles[globals.current_Index]
        val height = profile.height
        val startWeight = profile.startWeight
        val targetWeight = profile.targetWeight
        val tStart = profile.startDate
        val tEnd = profile.targetDate
        // Days between start and target date, with the dates read as milliseconds. Example: a span
        // of 100 days gives 8,640,000,000 / 86,400,000 = 100.0.
        val dDiff = ((tEnd - tStart) / (86400 * 1000.0))
        // Planned daily change. Example: start 100 kg, target 80 kg over 100 days gives -0.2 per
        // day.
        val wPerDay = (targetWeight - startWeight) / dDiff
        
        // sort the weights by date, newest first
        val weights: MutableList<History> = ArrayList()
        weights.addAll(tmp_history!!)
        // The "index" stored for weight rows is a position in this newest-first order, which the
        // context menu and dialog rebuild with the same comparator.
        Collections.sort(weights, HistorySortByDateReverse())
        var h: History
        var prevHistory: History? = null
        // Position in weights of the previous matching entry; it becomes the stored index once
        // that entry's row is rewritten.
        var h0 = -1
        var time: Double
        var weight: Double
        var target: Double
        var status: Int
        // Number of weight rows added so far; history2[m - 1] is therefore the row of prevHistory,
        // because only weight rows exist in history2 at this stage.
        var m = 0
        // Entries of other profiles are skipped, but i still counts them, so stored indexes point
        // into the full sorted list.
        for (i in 0 until weights.size) {
          h = weights[i]
          if (h.profileGUID != null && h.profileGUID == globals.current_guid) {
            h = weights[i]
            // Because the list runs newest first, the status is computed for the newer entry (it),
            // comparing it with the older entry h that follows it.
            if (m > 0) {
              prevHistory?.let {
                val prevWeight = it.currentWeight
                weight = h.currentWeight
                time = it.currentDate
                // BMI is taken from the newer weight divided by height squared; a value strictly
                // between 18.5 and 25 starts the status at 2, anything else at 1.
                val bmi = prevWeight / (height * height)
                status =
                  if (bmi < 25 && bmi > 18.5) 2 else 1
                // An unchanged weight earns one point; a changed weight can instead earn the two
                // points below for moving in the planned direction.
                if (prevWeight == weight) status++
                target = startWeight + ((time - tStart) / (86400 * 1000.0) * wPerDay)
                // A tenth of the planned change. Its sign tells losing (positive) from gaining
                // (negative), and it serves as the tolerance band above or below the planned line.
                val margin = 0.1 * (startWeight - targetWeight)
                // Losing plan. Example: height 1.8, newer weight 97, older 98, target 98 and
                // margin 2: BMI ≈ 29.9 gives 1, then under 100 +1, under 98 +1, under older 98 +2,
                // so the status is 5. The highest reachable value is 6, which loadHistoryCell caps
                // at 5.
                if (margin > 0) {
                  if (prevWeight < target + margin) status++
                  if (prevWeight < target) status++
                  if (prevWeight < weight) status += 2
                } else {
                  // Gaining plan mirrors the checks. The margin is negative here, so target +
                  // margin lies below the planned line and is the easier bound to pass.
                  if (prevWeight > target + margin) status++
                  if (prevWeight > target) status++
                  if (prevWeight > weight) status += 2
                }
                
                
                // save the status for this particular weight
                it.setStatus(status)
                
                // add a new row in the list
                var map: HashMap<String, String> = HashMap()
                map["type"] = "0"
                map["date"] = ("" + it.currentDate)
                // Delta is newer minus older, so a loss shows as negative. Example: 97 - 98 =
                // -1.0.
                var diff = it.currentWeight - h.currentWeight
                map["delta"] = ("" + diff)
                map["index"] = ("" + h0)
                // Overwrites the newer entry's placeholder row, added on the previous pass, with
                // its real delta; the index h0 is unchanged.
                history2!![m - 1] = map
              }
            }
            
            // save the current weight and date
            h.setStatus(0)
            val map: HashMap<String, String> = HashMap()
            map["type"] = "0"
            map["date"] = ("" + h.currentDate)
            map["delta"] = "0"
            map["index"] = ("" + i)
            history2!!.add(map)
            m++
            prevHistory = h
            h0 = i
          }
        }
        
        // start adding the measures to history2 if set to process them
        if (PeltaVikActivity.settings?.measures != null) {
          if (PeltaVikActivity.settings?.measures == 1) {
            for (i in tmp_measures!!.indices) {
              val measures = tmp_measures[i]
              if (measures.profileGUID == globals.current_guid) {
                
                // add a new row in the list
                val map: HashMap<String, String> = HashMap()
                map["type"] = "1"
                map["date"] = ("" + measures.currentDate)
                map["index"] = ("" + i)
                history2!!.add(map)
              }
            }
          }
        }
        
        // sort all rows by date
        Collections.sort(history2!!, HistorySortAll())
        for (i in history2!!.indices) {
          var map = history2!![i]
          val ii = map["index"]!!.toInt()
          if (map["type"] == "0") {
            // Weight descriptors are rendered from the same newest-first list their index was
            // taken from; the delta string is parsed back to a Double.
            map = loadHistoryCell(weights[ii], map["delta"]!!.toDouble())
          } else {
            map = loadMeasuresCell(tmp_measures!![ii])
          }
          history.add(map)
        }
        
        // create the adapter
        list = requireView().findViewById<View>(R.id.list) as ListView
        adapter1 = HistoryAdapter(
          requireActivity(),
          history
        )
        
        // now create a SeparatedListAdapter for the list
        adapter = SeparatedListAdapter(requireActivity())
        // The profile name titles the single section.
        adapter!!.addSection(profile.name!!, adapter1!!)
        list!!.adapter = adapter
        // Registered on each load; the menu itself is built in onCreateContextMenu.
        registerForContextMenu(list!!)
      }
    }
  }
  
  /**
   * Returns an HTML snippet with the title and value, or an empty string when the measurement is
   * zero or less, so unset fields show nothing.
   */
  fun formatMeasure(measurement: Double, name: String): String {
    var plot = ""
    val settings = PeltaVikActivity.settings
    var unit = getString(R.string.inches1)
    // The stored value is divided by this factor. Example with the default inches: 81.28 / 2.54 =
    // 32.0 "inches1". With heightUnit 1 the value is shown unchanged in centimetres.
    var fFactor = 2.54
    if (settings?.heightUnit != null) {
      if (PeltaVikActivity.settings?.heightUnit == 1) {
        fFactor = 1.0
        unit = getString(R.string.centimeters1)
      }
    }
    val thisMeasure = measurement / fFactor
    var value: String
    
    if (measurement > 0.0) {
      value = String.format("%3.1f", thisMeasure)
      plot = ("<small>" + name
              + "</small><br/><big>" + value + "</big> <small>" + unit + "</small>")
    }
    
    return plot
  }
  
  /**
   * Same conversion as formatMeasure for a right/left pair; the value in R is listed first. Both
   * values are printed, even a zero one, as long as either side is positive.
   */
  fun formatDoubleMeasure(
    measurementR: Double,
    measurementL: Double,
    name: String
  ): String {
    var plot = ""
    val settings = PeltaVikActivity.settings
    var unit = getString(R.string.inches1)
    var fFactor = 2.54
    if (settings?.heightUnit != null) {
      if (PeltaVikActivity.settings?.heightUnit == 1) {
        fFactor = 1.0
        unit = getString(R.string.centimeters1)
      }
    }
    val thisMeasureR = measurementR / fFactor
    val thisMeasureL = measurementL / fFactor
    var valueR: String
    var valueL: String
    
    if (measurementL > 0.0 || measurementR > 0.0) {
      valueR = String.format("%3.1f", thisMeasureR)
      valueL = String.format("%3.1f", thisMeasureL)
      plot = ("<small>" + name
              + "</small><br/><big>" + valueR + "</big> <small>" + unit + "</small><br/><big>" + valueL + "</big> <small>" + unit + "</small>")
    }
    
    return plot
  }
  
  /**
   * Renders one measures entry into the keyed HTML strings HistoryAdapter shows; "type" is set to
   * "1" so it can be told apart from weight rows.
   */
  fun loadMeasuresCell(thisMeasure: Measures): HashMap<String, String> {
    val map: HashMap<String, String> = HashMap()
    val bFrmt12Hr = !DateFormat.is24HourFormat(activity)
    var cell: String
    
    // assign the body fat
    var bodyfat = thisMeasure.bodyfat
    var title = getString(R.string.body_fat)
    // Body fat is always shown, even when zero, unlike the other measurements.
    var bodyfatText = String.format("%3.1f", bodyfat)
    map["bodyfat"] = ("<small>" + title
                      + "</small><br/><strong><big>" + bodyfatText + "</big></strong><small>%</small>")
    
    // assign the neck
    var measurement = thisMeasure.neck
    title = getString(R.string.neck)
    cell = formatMeasure(measurement, title)
    map["neck"] = cell
    
    // assign the shoulders
    measurement = thisMeasure.shoulders
    title = getString(R.string.shoulders)
    cell = formatMeasure(measurement, title)
    map["shoulders"] = cell
    
    // assign the chest
    measurement = thisMeasure.chest
    title = getString(R.string.chest)
    cell = formatMeasure(measurement, title)
    map["chest"] = cell
    
    // assign the waist
    measurement = thisMeasure.waist
    title = getString(R.string.waist)
    cell = formatMeasure(measurement, title)
    map["waist"] = cell
    
    // assign the hips
    measurement = thisMeasure.hips
    title = getString(R.string.hips)
    cell = formatMeasure(measurement, title)
    map["hips"] = cell
    
    // assign the arm
    measurement = thisMeasure.armR
    var measurementL = thisMeasure.armL
    title = getString(R.string.arm)
    cell = formatDoubleMeasure(measurement, measurementL, title)
    map["arm"] = cell
    
    // assign the forearm measurements
    measurement = thisMeasure.forearmR
    measurementL = thisMeasure.forearmL
    title = getString(R.string.forearm)
    cell = formatDoubleMeasure(measurement, measurementL, title)
    map["forearm"] = cell
    
    // assign the thigh measurements
    measurement = thisMeasure.thighR
    measurementL = thisMeasure.thighL
    title = getString(R.string.thigh)
    cell = formatDoubleMeasure(measurement, measurementL, title)
    map["thigh"] = cell
    
    // assign the calf measurements
    measurement = thisMeasure.calfR
    measurementL = thisMeasure.calfL
    title = getString(R.string.calf)
    cell = formatDoubleMeasure(measurement, measurementL, title)
    map["calf"] = cell
    
    // set the right and left title if measurement is double
    if (thisMeasure.armR == 0.0 && thisMeasure.armL == 0.0 && thisMeasure.forearmR == 0.0 && thisMeasure.forearmL == 0.0 && thisMeasure.thighR == 0.0 && thisMeasure.thighL == 0.0 && thisMeasure.calfR == 0.0 && thisMeasure.calfL == 0.0) {
      map["right"] = ""
    } else {
      map["right"] = ("<br/><small>" + getString(R.string.right) + "<br/><br/>"
                      + getString(R.string.left) + "</small>")
    }
    
    // date and time
    var sdf = if (bFrmt12Hr) {
      SimpleDateFormat("h:mm a", Locale.getDefault())
    } else {
      SimpleDateFormat("HH:mm", Locale.getDefault())
    }
    var rssdf = SimpleDateFormat("EEEE", Locale.getDefault())
    var month = SimpleDateFormat("MMM", Locale.getDefault())
    var day = SimpleDateFormat("dd", Locale.getDefault())
    var year = SimpleDateFormat("yyyy", Locale.getDefault())
    map["date"] = ("<small>"
                   + month.format(thisMeasure.currentDate)
                   + "</small><br/><large>" + day.format(thisMeasure.currentDate)
                   + "</large><br/><small>" + year.format(thisMeasure.currentDate)
                   + "</small>")
    map["time"] = ("<small>" + rssdf.format(thisMeasure.currentDate)
                   + "</small><br/><large>" + sdf.format(thisMeasure.currentDate)
                   + "</large>")
    
    // Comments
    map["comments"] = thisMeasure.comment ?: ""
    
    // type
    map["type"] = ("1") // type 1 is a measure type.
    
    return map
  }
  
  /**
   * Renders one weight entry: the weight in the chosen unit, the signed change, date and time
   * blocks, comment, and the id of the drawable for its status.
   */
  fun loadHistoryCell(
    thisHistory: History,
    weightChange: Double
  ): HashMap<String, String> {
    val map: HashMap<String, String> = HashMap()
    val settings = PeltaVikActivity.settings
    val bFrmt12Hr = !DateFormat.is24HourFormat(activity)
    
    // Weight
    var weight = thisHistory.currentWeight
    // weightUnit 0 shows pounds, 1 kilograms, and any other value stones and pounds. Values are
    // taken as kilograms, and 2.20462 converts them to pounds.
    if (settings.weightUnit == 0) {
      weight *= 2.20462
      val s = String.format("%3.1f", weight)
      map["weight"] =
        ("<strong><big>"
         + s + "</big></strong> <small>" + getString(R.string.lbs) + "</small>")
    } else if (settings.weightUnit == 1) {
      val s = String.format("%3.1f", weight)
      map["weight"] =
        ("<strong><big>"
         + s + "</big></strong> <small>" + getString(R.string.kgs) + "</small>")
    } else {
      // Rounding to the tenth shown first keeps a whole stone from showing as one stone short.
      // Example: 139.97 lb would print 9 st 14.0 lb; rounded to 140.0 it prints 10 st 0.0 lb.
      weight = Math.round(weight * 2.20462 * 10) / 10.0
      // Example: 70 kg becomes 154.32 lb, rounded to 154.3; 154.3 / 14 truncates to 11 stones,
      // leaving 0.3 lb.
      val iStones = (weight / 14).toInt()
      val title = getString(R.string.sts)
      val lbs = String.format("%3.1f", weight - (iStones * 14))
      map["weight"] =
        ("<strong><big>"
         + iStones + "</big></strong><small>"
         + title + "</small><strong><big>"
         + lbs + "</big></strong><small>"
         + getString(R.string.lbs) + "</small>")
    }
    
    // Weight change
    if (weightChange != 0.0) {
      // The sign is always printed. Example: a change of -0.5 kg in pounds gives -1.10231,
      // formatted as "-1.1".
      if (settings?.weightUnit == null || settings.weightUnit == 0) {
        val delta = String.format("%+3.1f", weightChange * 2.20462)
        map["delta"] = "$delta <small>${getString(R.string.lbs)}</small>"
      } else if (settings.weightUnit == 1) {
        val delta = String.format("%+3.1f", weightChange)
        map["delta"] = "$delta <small>${getString(R.string.kgs)}</small>"
      } else {
        // The stones setting shows the change in plain pounds, not in stones.
        val delta = String.format("%+3.1f", weightChange * 2.20462)
        map["delta"] = "$delta <small>${getString(R.string.lbs)}</small>"
      }
    } else map["delta"] = "-"
    
    // date and time
    var sdf = if (bFrmt12Hr) {
      SimpleDateFormat("h:mm a", Locale.getDefault())
    } else {
      SimpleDateFormat("HH:mm", Locale.getDefault())
    }
    var rssdf = SimpleDateFormat("EEEE", Locale.getDefault())
    var month = SimpleDateFormat("MMM", Locale.getDefault())
    var day = SimpleDateFormat("dd", Locale.getDefault())
    var year = SimpleDateFormat("yyyy", Locale.getDefault())
    map["date"] =
      ("<small>" + month.format(thisHistory.currentDate)
       + "</small><br/><large>" + day.format(thisHistory.currentDate)
       + "</large><br/><small>" + year.format(thisHistory.currentDate) + "</small>")
    map["time"] =
      ("<small>" + rssdf.format(thisHistory.currentDate)
       + "</small><br/><large>" + sdf.format(thisHistory.currentDate) + "</large>")
    
    // Comments
    map["comments"] = thisHistory.comment ?: ""
    
    // Status
    var status = thisHistory.status
    // Capped at 5 because status can reach 6, for example on a normal BMI with a loss that beats
    // both target bounds.
    if (status!! > 5) status = 5
    // With indicators off, every row uses level0.
    if (settings.indicators == 0) status = 0
    val uri = "drawable/level$status"
    // The drawable is looked up by name, for example level3. The resulting resource id is stored
    // as a string for the adapter; Android returns 0 when no resource has that name.
    val imageResource = resources.getIdentifier(uri, "drawable", requireActivity().packageName)
    map["indicator"] = ("" + imageResource)
    
    // type
    map["type"] = ("0") // type 0 is a weight type
    
    return map
  }
  
  /**
   * Refreshes on each return to the screen, which also picks up entries saved through
   * onActivityResult.
   */
  override fun onResume() {
    super.onResume()
    loadData()
  }
  
  /**
   * Weight rows offer edit, delete, add and cancel, except entries whose ID is -1, which offer
   * only add and cancel. Measures rows always get all four.
   */
  override fun onCreateContextMenu(
    menu: ContextMenu, v: View,
    menuInfo: ContextMenu.ContextMenuInfo?
  ) {
    if (v.id == R.id.list) {
      val info = menuInfo as AdapterView.AdapterContextMenuInfo
      menu.setHeaderTitle(getString(R.string.edit_record))
      val menuItems = arrayOf(
        getString(R.string.edit),
        getString(R.string.delete),
        getString(R.string.add),
        getString(R.string.cancel)
      )
      val menuItemsWD = arrayOf(
        getString(R.string.add),
        getString(R.string.cancel)
      )
      // The list position is taken as one more than the row's index in history2.
      val map = history2!![info.position - 1]
      val h0 = map["index"]!!.toInt()
      val globals = requireActivity().application as Globals
      if (map["type"] == "0") {
        // create the menu for weight entry
        var h = globals.history
        val weights: MutableList<History> = ArrayList()
        weights.addAll(h!!)
        // Re-sorts the current global history exactly as loadData did, so the stored index selects
        // the same entry.
        Collections.sort(weights, HistorySortByDateReverse())
        if (weights[h0].ID == null || weights[h0].ID!! != -1) {
          for (i in 0..3) {
            menu.add(0, i, i, menuItems[i])
          }
        } else {
          // These items take ids 0 and 1, matching edit and delete in the full menu. This is
          // harmless because onContextItemSelected matches on titles, not ids.
          for (i in 0..1) {
            menu.add(0, i, i, menuItemsWD[i])
          }
        }
      } else {
        // create the menu for measures
        for (i in 0..3) {
          menu.add(0, i, i, menuItems[i])
        }
      }
    }
  }
  
  /**
   * Dispatches on the chosen item's title. Edit and add open an editor for a result, delete opens
   * a confirmation dialog, and cancel falls through; true is always returned.
   */
  override fun onContextItemSelected(item: MenuItem): Boolean {
    val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
    val map = history2!![info.position - 1]
    val h0 = map["index"]!!.toInt()
    val globals = requireActivity().application as Globals
    if (map["type"] == "0") {
      // selected from the history
      var h = globals.history
      val weights: MutableList<History> = ArrayList()
      weights.addAll(h!!)
      Collections.sort(weights, HistorySortByDateReverse())
      val entry = weights[h0]
      if (item.title == getString(R.string.edit)) {
        val intent = Intent(
          activity,
          WeightEntry::class.java
        )
        intent.putExtra("weight", entry.currentWeight)
        // Passing the entry's GUID lets the save in onActivityResult address this entry; the add
        // branch below sends no GUID.
        intent.putExtra("date", entry.currentDate)
        intent.putExtra("comment", entry.comment)
        intent.putExtra("GUID", entry.gethGUID())
        startActivityForResult(intent, 1)
      } else if (item.title == getString(R.string.delete)) {
        showMyDialog(info.position - 1)
      } else if (item.title == getString(R.string.add)) {
        val intent = Intent(
          activity,
          WeightEntry::class.java
        )
        intent.putExtra("weight", entry.currentWeight)
        // A new weight entry starts from the selected weight, dated now, with an empty comment.
        intent.putExtra("date", System.currentTimeMillis().toDouble())
        intent.putExtra("comment", "")
        startActivityForResult(intent, 1)
      }
    } else {
      // selected from the measures
      var tmp = globals.measures
      
      // sort measures by date
      val _tmp: MutableList<Measures> = ArrayList()
      // Only the current profile's measures, sorted with MeasuresSortByDate; used by add to pick
      // the entry whose values it copies.
      _tmp.addAll(tmp!!.filter { it.profileGUID == globals.current_guid }) // the current profile's
      Collections.sort(_tmp, MeasuresSortByDate())
      val measures: Measures? // measures entry that we are working on
      if (item.title == getString(R.string.edit)) {
        // create a copy of the current entry and edit the copy
        val _measures = tmp!![h0]
        // Editing a copy leaves the entry in the global list untouched until the result is saved;
        // syncStatus 1 is set on the copy.
        val measures1 = Measures()
        measures1.copy(_measures)
        measures1.syncStatus = 1
        val intent = Intent(
          activity, MeasuresController::class.java
        )
        intent.putExtra("thismeasure", measures1)
        startActivityForResult(intent, 17)
      } else if (item.title == getString(R.string.delete)) {
        showMyDialog(info.position - 1)
      } else if (item.title == getString(R.string.add)) {
        // Copies the last entry in MeasuresSortByDate order, or starts an empty entry tagged with
        // the current profile when it has none.
        if (_tmp.size > 0) {
          measures = _tmp[_tmp.size - 1]
        } else {
          measures = Measures()
          measures.profileGUID = globals.current_guid
        }
        // Keeps the copied measurements but resets date, GUID, comment and status flags, so the
        // editor shows a new record with the previous values filled in.
        val _measures = Measures()
        _measures.copy(measures)
        _measures.currentDate = System.currentTimeMillis().toDouble()
        _measures.GUID = null
        _measures.comment = ""
        _measures.status = 1
        _measures.isDeleted = 0
        _measures.syncStatus = 1
        val intent = Intent(
          activity, MeasuresController::class.java
        )
        intent.putExtra("thismeasure", _measures)
        startActivityForResult(intent, 17)
      }
    }
    return true
  }
  
  /**
   * The position passed here becomes the "title" argument, which the dialog uses as an index into
   * history2.
   */
  private fun showMyDialog(id: Int) {
    val newFragment = MyAlertDialogFragment.newInstance(id)
    newFragment.show(parentFragmentManager, "dialog")
  }
  
  /**
   * Only RESULT_OK saves anything. Request 1 comes from WeightEntry and request 17 from
   * MeasuresController; the list reloads on the next onResume.
   */
  override fun onActivityResult(
    requestCode: Int, resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode == Activity.RESULT_OK) {
      val globals = requireActivity().application as Globals
      var weight: Double
      if (requestCode == 1) {
        weight = data!!.getDoubleExtra("weight", 0.0)
        // Falls back to the current time when the editor returns no date.
        var date = data.getDoubleExtra("date", System.currentTimeMillis().toDouble())
        val comment = data.getStringExtra("comment")
        val guid = data.getStringExtra("GUID")
        PeltaVikActivity.Companion?.saveWeight(
          weight, date, comment, guid, 0, globals.current_guid, 1, 0
        )
      }
      if (requestCode == 17) {
        // process measures
        val thismeasure = checkNotNull(data!!.getSerializableExtra("thismeasure") as Measures?)
        PeltaVikActivity.Companion?.saveMeasures(thismeasure)
      }
    }
  }
  
  /**
   * The only listener registered for this fragment is the calendar button, so any click opens
   * CalendarView.
   */
  override fun onClick(v: View) {
    startActivity(Intent(activity, CalendarView::class.java))
  }
  
  /**
   * Confirms a delete and then removes the chosen row's entry from the global lists. It also marks
   * the database row as deleted, restarts the sync timer when syncing is on, and broadcasts
   * "deleted" so HistoryView reloads.
   */
  class MyAlertDialogFragment : DialogFragment() {
    companion object {
      fun newInstance(title: Int): MyAlertDialogFragment {
        val frag = MyAlertDialogFragment()
        val args = Bundle()
        args.putInt("title", title)
        frag.arguments = args
        return frag
      }
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      val title = requireArguments().getInt("title")
      // The row is read when the dialog is created, so it relies on history2 still holding the
      // same rows as when the menu was shown.
      val mHistory = history2!![title]
      val h0 = mHistory["index"]!!.toInt()
      val builder =
        MaterialAlertDialogBuilder(this.requireActivity(), R.style.MyAlertDialogStyle)
      builder.setTitle(getString(R.string.cancel))
      builder.setMessage(getString(R.string.delete_record_message))
        .setPositiveButton(
          getString(R.string.ok)
        ) { dialog, id -> // User clicked OK button
          val globals = requireActivity().application as Globals
          
          // the database helper
          var myDbHelper: DataBaseHelper
          
          // check whether it is measures or weight deletion requested
          if ((mHistory["type"]) == "0") {
            // delete weight entry
            val h = globals.history
            // Copies and sorts first, then clears and refills the global list in place. That
            // leaves globals.history in newest-first order, so h0 removes the same entry the row
            // points to.
            val weights: MutableList<History> = ArrayList()
            weights.addAll(h!!)
            Collections.sort(weights, HistorySortByDateReverse())
            h.clear()
            h.addAll(weights)
            // The database ID is read before removal; a null ID throws here, before anything is
            // removed.
            val integer: Int = h[h0].ID!!
            h.removeAt(h0)
            globals.history = h
            
            // mark the entry as deleted in the database
            activity?.let {
              myDbHelper = DataBaseHelper.getInstance(it)!!
              // Synchronizes on an interned string literal, so this block shares one monitor with
              // any code that locks the same literal.
              synchronized("lockdb") {
                myDbHelper.openDataBase()
                val values = ContentValues()
                // The row is flagged, not deleted: isDeleted marks it gone and syncStatus 1 marks
                // it for the next sync.
                values.put("isDeleted", 1)
                values.put("syncStatus", 1)
                // Which row to update, based on the ID
                val selection = "_id=?"
                val selectionArgs = arrayOf("$integer")
                myDbHelper.myDataBase?.update(
                  "history",
                  values,
                  selection,
                  selectionArgs
                )
                myDbHelper.close()
              }
            }
          } else {
            // delete measures entry
            val m = globals.measures
            // Measures rows store indexes into the unsorted global list, so they are removed
            // without re-sorting.
            val integer: Int = m!![h0].ID!!
            m.removeAt(h0)
            globals.measures = m
            
            // mark the entry as deleted in the database
            activity?.let {
              myDbHelper = DataBaseHelper.getInstance(it)!!
              synchronized("lockdb") {
                myDbHelper.openDataBase()
                val values = ContentValues()
                values.put("isDeleted", 1)
                values.put("syncStatus", 1)
                // Which row to update, based on the ID
                val selection = "_id=?"
                val selectionArgs = arrayOf("$integer")
                myDbHelper.myDataBase?.update(
                  "measures",
                  values,
                  selection,
                  selectionArgs
                )
                myDbHelper.close()
              }
            }
          }
          
          // check for sync time
          val settings = globals.settings!!
          // Only the first settings record is consulted; a positive sync frequency restarts the
          // sync timer with that value.
          if (settings[0].syncFreq!! > 0) {
            var sync: Sync? = null
            activity?.let { sync = Sync(it, globals) }
            if (sync != null) sync!!.changeTimer(settings[0].syncFreq!!.toLong())
          }
          
          // notify the history view to reload
          val intent = Intent("deleted")
          LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
        }
        .setNegativeButton(R.string.cancel) { dialog, id -> // User cancelled the dialog
        }
      
      // Create the AlertDialog object and return it
      return builder.create()
    }
  }
  
  /**
   * The KEY_ constants spell the map keys written by loadData, loadMeasuresCell and
   * loadHistoryCell.
   */
  companion object {
    const val KEY_TYPE: String = "type"
    const val KEY_INDEX: String = "index"
    const val KEY_DATE: String = "date"
    const val KEY_TIME: String = "time"
    const val KEY_INDICATOR: String = "indicator"
    const val KEY_WEIGHT: String = "weight"
    const val KEY_DELTA: String = "delta"
    const val KEY_COMMENTS: String = "comments"
    const val KEY_RIGHT: String = "right"
    const val KEY_BODYFAT: String = "bodyfat"
    const val KEY_NECK: String = "neck"
    const val KEY_SHOULDERS: String = "shoulders"
    const val KEY_WAIST: String = "waist"
    const val KEY_CHEST: String = "chest"
    const val KEY_HIPS: String = "hips"
    const val KEY_ARM: String = "arm"
    const val KEY_FOREARM: String = "forearm"
    const val KEY_THIGH: String = "thigh"
    const val KEY_CALF: String = "calf"
    /**
     * Held in the companion so the nested dialog fragment, which has no reference to HistoryView,
     * can read the same rows; loadData replaces it on each load.
     */
    var history2: ArrayList<HashMap<String, String>>? = null
    
  }
}
