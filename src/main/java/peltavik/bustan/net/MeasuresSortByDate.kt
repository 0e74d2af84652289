/*
 * Orders Measures in ascending order of currentDate, using its compareTo.
 */
package peltavik.bustan.net

import java.util.Comparator

class MeasuresSortByDate : Comparator<Measures> {
    override fun compare(o1: Measures, o2: Measures): Int {
        return o1.currentDate.compareTo(o2.currentDate)
    }
}
