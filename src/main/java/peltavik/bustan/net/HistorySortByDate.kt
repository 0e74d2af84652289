/*
 * Orders History entries by currentDate ascending, so the oldest comes first.
 */
package peltavik.bustan.net

import java.util.Comparator

class HistorySortByDate : Comparator<History> {

    override fun compare(history: History, anotherHistory: History): Int {
        return history.currentDate.compareTo(anotherHistory.currentDate)
    }
}
