/*
 * Orders History entries by currentDate descending, so the newest comes first.
 */
package peltavik.bustan.net

import java.util.Comparator

class HistorySortByDateReverse : Comparator<History> {

    override fun compare(history: History, anotherHistory: History): Int {
        return anotherHistory.currentDate.compareTo(history.currentDate)
    }
}
