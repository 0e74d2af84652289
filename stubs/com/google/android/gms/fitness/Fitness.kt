// Stand-in for Google Fit's history service: an in-memory store per account that insertData fills and readData queries.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

object Fitness {
    /**
     * Kept in memory only, so it empties when the process ends, unlike Google Fit, which keeps the
     * history on its servers.
     */
    private val store = HashMap<String, MutableList<DataPoint>>() // account id -> points

    fun getHistoryClient(context: Context, account: GoogleSignInAccount) =
        HistoryClient(synchronized(store) { store.getOrPut(account.id) { ArrayList() } })

    /** Test hook: empties the store. */
    fun resetForTest() = synchronized(store) { store.clear() }
}

class HistoryClient internal constructor(private val points: MutableList<DataPoint>) {
    fun insertData(dataSet: DataSet): Task<Void> {
        synchronized(points) { points.addAll(dataSet.dataPoints) }
        return Tasks.forResult(null)
    }

    /** One data set per type read, holding the points that start within [start, end). */
    fun readData(request: DataReadRequest): Task<DataReadResponse> {
        val all = synchronized(points) { points.toList() }
        return Tasks.forResult(DataReadResponse(request.dataTypes.map { type ->
            DataSet(type, all.filter { it.dataType == type && it.getStartTime(TimeUnit.MILLISECONDS) in request.startMillis until request.endMillis })
        }))
    }
}
