// Stand-in for Google Fit's DataReadResponse: the data sets a history read found.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.DataSet

/**
 * Only the data sets here; Google Fit's response also offers buckets and getDataSet(type).
 */
class DataReadResponse internal constructor(val dataSets: List<DataSet>)
