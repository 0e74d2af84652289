// Stand-in for Google Fit's data model (com.google.android.gms.fitness.data): weight and height points.
package com.google.android.gms.fitness.data

import android.content.Context
import java.util.concurrent.TimeUnit

class Field private constructor(val name: String) {
    companion object {
        @JvmField val FIELD_WEIGHT = Field("weight")
        @JvmField val FIELD_HEIGHT = Field("height")
    }
}

class DataType private constructor(val name: String, val fields: List<Field>) {
    companion object {
        @JvmField val TYPE_WEIGHT = DataType("com.google.weight", listOf(Field.FIELD_WEIGHT))
        @JvmField val TYPE_HEIGHT = DataType("com.google.height", listOf(Field.FIELD_HEIGHT))
    }
}

class Value internal constructor(private val value: Float) {
    fun asFloat() = value
    override fun toString() = value.toString()
}

class DataSource private constructor(val dataType: DataType) {
    class Builder {
        private var dataType: DataType? = null
        fun setAppPackageName(context: Context) = this // one app and one kind of source here
        fun setDataType(dataType: DataType) = apply { this.dataType = dataType }
        /**
         * The type is ignored here; Google Fit records whether the source is raw or derived.
         */
        fun setType(type: Int) = this
        fun build() = DataSource(checkNotNull(dataType) { "data type not set" })
    }

    companion object {
        const val TYPE_RAW = 0
    }
}

class DataPoint private constructor(val dataType: DataType, private val millis: Long, private val values: Map<Field, Value>) {
    fun getStartTime(unit: TimeUnit) = unit.convert(millis, TimeUnit.MILLISECONDS)
    fun getEndTime(unit: TimeUnit) = unit.convert(millis, TimeUnit.MILLISECONDS)
    fun getValue(field: Field) = values.getValue(field)

    class Builder internal constructor(private val source: DataSource) {
        private var millis = 0L
        private val values = HashMap<Field, Value>()
        fun setTimestamp(timestamp: Long, unit: TimeUnit) = apply { millis = unit.toMillis(timestamp) }
        fun setField(field: Field, value: Float) = apply { values[field] = Value(value) }
        fun build() = DataPoint(source.dataType, millis, values)
    }

    companion object {
        fun builder(dataSource: DataSource) = Builder(dataSource)
    }
}

class DataSet internal constructor(val dataType: DataType, val dataPoints: List<DataPoint>) {
    class Builder internal constructor(private val source: DataSource) {
        private val points = ArrayList<DataPoint>()
        fun add(dataPoint: DataPoint) = apply { points += dataPoint }
        fun build() = DataSet(source.dataType, points)
    }

    companion object {
        fun builder(dataSource: DataSource) = Builder(dataSource)
    }
}
