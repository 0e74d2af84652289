/*
 * Serializable mutable record of one body-measurement entry: identity and sync fields, a date as a
 * double, a comment and fourteen measurement values, with arm, forearm, thigh and calf each kept
 * as a right and left pair. Measurements default to 0.0 and the identity fields to null until
 * assigned. copy overwrites this object in place from another one.
 */
package peltavik.bustan.net

import java.io.Serializable

class Measures : Serializable {

    var ID: Int?= null

    @JvmField
    var status: Int?= null

    @JvmField
    var syncStatus: Int?= null

    @JvmField
    var isDeleted: Int?= null

    @JvmField
    var profileGUID: String? = null

    @JvmField
    var comment: String? = null

    @JvmField
    var currentDate: Double = 0.0

    var GUID: String? = null

    @JvmField
    var bodyfat: Double = 0.0
    @JvmField
    var neck: Double = 0.0
    @JvmField
    var shoulders: Double = 0.0
    @JvmField
    var chest: Double = 0.0
    @JvmField
    var waist: Double = 0.0
    @JvmField
    var hips: Double = 0.0
    @JvmField
    var armR: Double = 0.0
    @JvmField
    var armL: Double = 0.0
    @JvmField
    var forearmR: Double = 0.0
    @JvmField
    var forearmL: Double = 0.0
    @JvmField
    var thighR: Double = 0.0
    @JvmField
    var thighL: Double = 0.0
    @JvmField
    var calfR: Double = 0.0
    @JvmField
    var calfL: Double = 0.0

    /**
     * Assigns all 22 fields from another, including ID and GUID, so afterwards this object stands
     * for the same entry; the String fields share references with the source.
     */
    fun copy(another: Measures) {
        this.ID = another.ID
        this.status = another.status
        this.profileGUID = another.profileGUID
        this.syncStatus = another.syncStatus
        this.isDeleted = another.isDeleted
        this.comment = another.comment
        this.currentDate = another.currentDate
        this.GUID = another.GUID

        this.bodyfat = another.bodyfat
        this.neck = another.neck
        this.shoulders = another.shoulders
        this.chest = another.chest
        this.waist = another.waist
        this.hips = another.hips
        this.armR = another.armR
        this.armL = another.armL
        this.forearmR = another.forearmR
        this.forearmL = another.forearmL
        this.thighR = another.thighR
        this.thighL = another.thighL
        this.calfR = another.calfR
        this.calfL = another.calfL
    }
}
