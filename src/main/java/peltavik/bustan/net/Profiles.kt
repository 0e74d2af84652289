/*
 * Holds one user profile as mutable fields: name, body measurements, start and target weights and
 * dates, display choices, sync and deletion flags, and keys and names for linked weighing and
 * fitness accounts; copy makes one instance mirror another.
 */
package peltavik.bustan.net

class Profiles {
    var ID: Int = 0
    @JvmField var name: String? = null
    @JvmField var startWeight: Double = 0.0
    @JvmField var height: Double = 0.0
    @JvmField var gender: Int = 0
    @JvmField var bodyFrame: Int = 0
    @JvmField var syncStatus: Int = 0
    @JvmField var isDeleted: Int = 0
   var GUID: String? = null
    /**
     * Dates are stored as Double numbers defaulting to zero, and this class checks no unit or
     * range.
     */
    var birthDate: Double = 0.toDouble()
    @JvmField var startDate: Double = 0.toDouble()
    @JvmField var targetDate: Double = 0.toDouble()
    @JvmField var targetWeight: Double = 0.toDouble()
    @JvmField var themeColor: Int = 0
    @JvmField var lifeStyle: Int = 0
    @JvmField var withingProfile: Double = 0.toDouble()
    @JvmField var withingKey: String? = null
    @JvmField var withingName: String? = null
    @JvmField var withingSecret: String? = null
    @JvmField var ariaKey: String? = null
    @JvmField var ariaName: String? = null
    @JvmField var ariaSecret: String? = null
    @JvmField var garminKey: String? = null
    @JvmField var garminName: String? = null
    @JvmField var lastGarminUpdate:String? = null
    @JvmField var share:String? = null
    /**
     * Overwrites all 26 fields from another, so afterwards both hold equal values. Strings are
     * shared by reference, but Kotlin strings are immutable, so neither object can change the
     * other's text. A new field needs its own line here, or copies keep the old value.
     */
    fun copy(another: Profiles){
        this.ID=another.ID
        this.gender=another.gender
        this.bodyFrame=another.bodyFrame
        this.syncStatus=another.syncStatus
        this.isDeleted=another.isDeleted
        this.startWeight=another.startWeight
        this.targetWeight=another.targetWeight
        this.height=another.height
        this.name=another.name
        this.GUID=another.GUID
        this.birthDate=another.birthDate
        this.startDate=another.startDate
        this.targetDate=another.targetDate
        this.themeColor=another.themeColor
        this.lifeStyle=another.lifeStyle
        this.withingProfile=another.withingProfile
        this.withingKey=another.withingKey
        this.withingName=another.withingName
        this.withingSecret=another.withingSecret
        this.ariaKey=another.ariaKey
        this.ariaName=another.ariaName
        this.ariaSecret=another.ariaSecret
        this.share=another.share
        this.garminKey=another.garminKey
        this.garminName=another.garminName
        this.lastGarminUpdate=another.lastGarminUpdate
    }
}
