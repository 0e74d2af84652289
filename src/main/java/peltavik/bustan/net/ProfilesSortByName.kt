/*
 * Orders Profiles by String compareTo on name, case-sensitively, treating a null name as the empty
 * string.
 */
package peltavik.bustan.net

import java.util.Comparator

/**
 * This sorts by name ascending; a profile without a name comes first.
 */
class ProfilesSortByName : Comparator<Profiles> {

    override fun compare(profile: Profiles, anotherProfile: Profiles): Int {
        return (profile.name ?: "").compareTo(anotherProfile.name ?: "")
    }
}
