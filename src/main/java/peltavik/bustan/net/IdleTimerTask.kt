/*
 * Empty timer task that onCreate stores before any sync timer starts.
 */
package peltavik.bustan.net

import java.util.TimerTask

class IdleTimerTask : TimerTask() {
    /**
     * run does nothing, so scheduling this task has no effect.
     */
    override fun run() {
    }
}
