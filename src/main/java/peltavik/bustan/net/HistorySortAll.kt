package peltavik.bustan.net

import java.util.Comparator
import java.util.HashMap

class HistorySortAll : Comparator<HashMap<String, String>> {

    /**
     * Rows are sorted newest first by "date" parsed as a number.
     */
    override fun compare(row: HashMap<String, String>, anotherRow: HashMap<String, String>): Int {
        var mDate: Double
        val date = row["date"]
        // A missing or non-numeric date counts as NaN, which sorts before every dated row and
        // alike with another NaN.
        mDate = date?.toDoubleOrNull() ?: Double.NaN
        var tDate: Double
        val anotherDate = anotherRow["date"]
        tDate = anotherDate?.toDoubleOrNull() ?: Double.NaN

        return tDate.compareTo(mDate)
    }
}
