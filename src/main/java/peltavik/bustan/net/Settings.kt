/*
 * Carries the app's settings as nullable fields that start out null and are set one by one.
 * SettingsView2 reads the unit codes through PeltaVikActivity.settings to preselect its buttons,
 * then writes them back, with currentGUID and currentProfile, as the user changes them.
 */
package peltavik.bustan.net

class Settings {
    @JvmField
    var weightUnit: Int? = null
    @JvmField
    var syncFreq: Int? = null
    @JvmField
    var healthGUID: String? = null
    var achievemintEmail: String? = null
    @JvmField
    var achievemintEnabled: Int? = null
    @JvmField
    var garminEnabled: Int? = null
    @JvmField
    var healthEnabled: Int? = null
    @JvmField
    var withingEnabled: Int? = null
    @JvmField
    var ariaEnabled: Int? = null
    @JvmField
    var witEnabled: Int? = null
    @JvmField
    var syncEnabled: Int? = null
    /**
     * 0 calories, 1 joules; any value but 0, null included, preselects joules.
     */
    @JvmField
    var energyUnit: Int? = null
    /**
     * 0 feet, 1 meters; any value but 0 preselects meters.
     */
    @JvmField
    var heightUnit: Int? = null
    @JvmField
    var email: String? = null
    @JvmField
    var password: String? = null
    @JvmField
    var measures: Int? = null
    @JvmField
    var lastModified: String? = null
    /**
     * Set together with currentProfile, the picked profile's index in the name-sorted list, when
     * the profile wheel stops.
     */
    var currentGUID: String? = null
    @JvmField
    var currentProfile: Int? = null
    @JvmField
    var profiles: Int? = null
    @JvmField
    var indicators: Int? = null
    @JvmField
    var graphView: Int? = null
    @JvmField
    var lastHealthUpdate: String? = null
    @JvmField
    var lastWithingsUpdate: String? = null
    var lastAriaUpdate: String? = null
    @JvmField
    var badge: Int? = null
    @JvmField
    var lock: Int? = null
    var pIN: Int? = null
    var iD: Int? = null
    @JvmField
    var dateFormat: Int? = null
    @JvmField
    var trend: Int? = null
    @JvmField
    var low: Int? = null
    var language: Int? = null
    @JvmField
    var version: Int? = null
    @JvmField
    var neck: Int? = null
    @JvmField
    var shoulders: Int? = null
    @JvmField
    var chest: Int? = null
    @JvmField
    var waist: Int? = null
    @JvmField
    var hips: Int? = null
    @JvmField
    var armL: Int? = null
    @JvmField
    var armR: Int? = null
    @JvmField
    var forearmL: Int? = null
    @JvmField
    var forearmR: Int? = null
    @JvmField
    var thighL: Int? = null
    @JvmField
    var thighR: Int? = null
    @JvmField
    var calfL: Int? = null
    @JvmField
    var calfR: Int? = null
    @JvmField
    var bodyfat: Int? = null
    @JvmField
    var bmi: Int? = null
}
