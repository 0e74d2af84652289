// Stand-in for Google Fit's DataReadResponse: the data sets a history read found.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType

class DataReadResponse internal constructor(val dataSets: List<DataSet>) {
    fun getDataSet(dataType: DataType) = dataSets.first { it.dataType == dataType }
}
