/*
 * Plain data holder with no behavior of its own. Every field starts as null or zero. The row lists
 * are copy-on-write, so iterating them never throws when rows are added at the same time.
 */
package peltavik.bustan.net

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The sync payload Gson writes and reads: the account, the push token and the rows to merge.
 */
class JsonObject {
    var email: String? = null
    var password: String? = null
    var lastModified: Double = 0.0
    var token: String? = null
    var device: String? = null
    var profiles: CopyOnWriteArrayList<Profiles>? = null
    var history: CopyOnWriteArrayList<History>? = null
    var measures: CopyOnWriteArrayList<Measures>? = null
    var resync: Int = 0
}
