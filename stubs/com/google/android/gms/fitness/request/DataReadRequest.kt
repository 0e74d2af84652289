// Stand-in for Google Fit's DataReadRequest: the types and time range a history read asks for.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(val dataTypes: List<DataType>, internal val startMillis: Long, internal val endMillis: Long) {
    class Builder {
        private val types = ArrayList<DataType>()
        private var start = 0L
        private var end = 0L
        fun read(dataType: DataType) = apply { types += dataType }
        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply { this.start = unit.toMillis(start); this.end = unit.toMillis(end) }
        fun enableServerQueries() = this // every point is on the "server" here
        /**
         * Builds without checks; Google Fit's builder rejects a request that reads no data type.
         */
        fun build() = DataReadRequest(types, start, end)
    }
}
