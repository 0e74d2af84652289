/*
 * Application object that holds the in-memory copies of the database rows.
 * PeltaVikActivity.loadData fills them and the companion's save methods keep them current. It also
 * holds which profile is selected, plus the sync timer and its task. Screens reach it through the
 * application or through PeltaVikActivity.g.
 */
package peltavik.bustan.net

import android.app.Application
import java.util.Timer
import java.util.TimerTask

/**
 * The state every screen shares: the loaded rows, the current profile and the sync timer.
 * settings holds the one settings row as its first item.
 */
class Globals : Application() {
    var profiles: ArrayList<Profiles>? = ArrayList()
    var history: ArrayList<History>? = ArrayList()
    var measures: ArrayList<Measures>? = ArrayList()
    var settings: ArrayList<Settings>? = ArrayList()
    var current_guid: String? = ""
    // -1 means no profile; current_Index indexes the profiles sorted by name
    var current_Profile = -1
    var current_Index = 0
    var myTimer: Timer? = null
    var myTimerTask: TimerTask? = null
    private var stopTimer = false

    // While set, the sync timer's ticks do nothing
    val isStopTimer: Boolean
        get() = stopTimer

    fun setStopTimer(b: Boolean) {
        stopTimer = b
    }
}
