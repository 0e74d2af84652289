package peltavik.bustan.net

import java.util.Comparator
import java.util.HashMap

class HistorySortAll : Comparator<HashMap<String, String>> {

    /**
     * Rows are sorted newest first by "date" parsed as a number.
     */
    override fun compare(profile: HashMap<String, String>, anotherProfile: HashMap<String, String>): Int {
        var mDate: Double
        val date = profile["date"]
        // A missing or non-numeric first date returns -1 before the second row is read.
        mDate = date?.toDoubleOrNull() ?: return -1
        var tDate: Double
        val anotherDate = anotherProfile["date"]
        tDate = anotherDate?.toDoubleOrNull() ?: return 1

        return tDate.compareTo(mDate)
    }
}
