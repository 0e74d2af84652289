/*
 * Screen that switches the WiT scale option on or off. onCreate checks the segment matching
 * PeltaVikActivity.settings.witEnabled. onCheckedChanged then saves each change to the settings
 * table and to the in-memory settings, and switching on also sends the local checkBLE broadcast.
 * The button only closes the screen.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class WitView : Activity(), RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wit_view)
        findViewById<Button>(R.id.button1).setOnClickListener(this)
        val segmentText = findViewById<SegmentedRadioGroup>(R.id.segment_text1)
        val witEnabled = PeltaVikActivity.settings.witEnabled
        // A stored value other than 0 or 1 leaves no segment checked.
        if (witEnabled == 0) {
            segmentText.check(R.id.button_disabled)
        } else if (witEnabled == 1) {
            segmentText.check(R.id.button_enabled)
        }
        // Attached after the initial check, so showing the saved state writes nothing.
        segmentText.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.button1) finish()
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val db = DataBaseHelper.getInstance(this)
        val settings = PeltaVikActivity.settings
        when (checkedId) {
            R.id.button_disabled -> {
                // The database and the in-memory settings are written together so both agree, in
                // this run and on the next start.
                db!!.updateSettings("witEnabled", "0")
                settings.witEnabled = 0
            }
            R.id.button_enabled -> {
                db!!.updateSettings("witEnabled", "1")
                settings.witEnabled = 1
                // ScrollView listens for this and starts the scale scan.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("checkBLE"))
            }
        }
    }
}
