package peltavik.bustan.net

import java.util.Comparator

/**
 * This sorts by currentDate ascending, so the earliest entry comes first.
 */
class HistorySortByDate : Comparator<History> {

    override fun compare(profile: History, anotherProfile: History): Int {
        return profile.currentDate.compareTo(anotherProfile.currentDate)
    }
}
