/*
 * Holds one dated body measurement: a weight, a body-fat figure, their trend values and an
 * optional comment. Each constructor fills the leading parameters in order, and any field it omits
 * keeps its default: 0 for date, -1 for the floats and null for the comment.
 */
package peltavik.bustan.net

class Value {
    @JvmField
	var date = 0L
    @JvmField
	var weight = -1f
	var weightTrend = -1f
    @JvmField
	var bodyFat = -1f
	var bodyFatTrend = -1f
	var comment: String? = null


    constructor(date: Long, weight: Float, trend: Float, bodyfat: Float, bftrend: Float) {
        this.date = date
        this.weight = weight
        weightTrend = trend
        bodyFat = bodyfat
        bodyFatTrend = bftrend
    }

    /**
     * Main constructor
     *
     */
    constructor(date: Long, weight: Float, trend: Float, bodyfat: Float, bftrend: Float,
                comment: String?) {
        this.date = date
        this.weight = weight
        weightTrend = trend
        bodyFat = bodyfat
        bodyFatTrend = bftrend
        this.comment = comment
    }

    constructor(date: Long) {
        this.date = date
    }

    constructor(date: Long, weight: Float) {
        this.date = date
        this.weight = weight
    }

    constructor(date: Long, weight: Float, trend: Float) {
        this.date = date
        this.weight = weight
        weightTrend = trend
    }

    constructor(date: Long, weight: Float, trend: Float, bodyfat: Float) {
        this.date = date
        this.weight = weight
        weightTrend = trend
        bodyFat = bodyfat
    }
}
