/*
 * Serializable mutable record of one weight entry: date and weight as doubles, a comment, nullable
 * integer status fields, a GUID and a profileGUID. The explicit setters take a non-null Int while
 * the properties hold nullable values; gethGUID and setHGUID read and write GUID.
 */
package peltavik.bustan.net

import java.io.Serializable

class History : Serializable {

    var ID: Int? = null

    var profileID: Int? = null

    var status: Int? = null

    var syncStatus: Int? = null

    var isDeleted: Int? = null

    @JvmField
    var comment: String? = null

    /**
     * The key that HistorySortByDate and HistorySortByDateReverse order by; it stays 0.0 until
     * assigned.
     */
    @JvmField
    var currentDate: Double = 0.0
    @JvmField
    var currentWeight: Double = 0.0

    var GUID: String? = null

    @JvmField
    var profileGUID: String? = null

    fun getIsDeleted(): Int? {
        return this.isDeleted
    }
    fun gethGUID(): String? {
        return this.GUID
    }

    fun setID(iD: Int) {
        this.ID = iD;
    }

    fun setProfileID(profileID: Int) {
        this.profileID = profileID;
    }

    fun setStatus(status: Int) {
        this.status = status;
    }

    fun setSyncStatus(syncStatus: Int) {
        this.syncStatus = syncStatus;
    }

    fun setIsDeleted(isDeleted: Int) {
        this.isDeleted = isDeleted;
    }

    fun setHGUID(gUID: String?) {
        this.GUID = gUID;
    }
}
