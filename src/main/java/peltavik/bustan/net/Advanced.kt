/*
 * Shows advanced_fragment, letting the sensor rotate the screen when PeltaVikActivity.size is
 * positive and locking portrait otherwise, including zero or negative.
 */
package peltavik.bustan.net

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

class Advanced : FragmentActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation =
            if (PeltaVikActivity.size > 0) ActivityInfo.SCREEN_ORIENTATION_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.advanced_fragment)
    }
}
