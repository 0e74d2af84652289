// Stands in for the app's backend (tracker-sync.example, scale-sync.example, sync-service.example,
// app-site.example, app.example) and for the Fitbit (www/api.fitbit.com), Withings
// (account.withings.com, wbsapi.withings.net) and Garmin (app.example/garmin) services: one local
// HTTPS server on 127.0.0.1:443 that dispatches by Host header and keeps all state in memory.
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    private val gson = Gson()
    private var server: HttpsServer? = null
    private val kinds = listOf("profiles", "history", "measures")

    private class Grant(val user: String, val redirect: String?)
    private class Account(val password: String) {
        // kind -> GUID -> (row as sent, server time it was stored)
        val rows = HashMap<String, LinkedHashMap<String, Pair<JsonObject, Long>>>()
    }
    private class Weight(val id: Long, val kg: Double, val date: Long, val modified: Long)

    private var clock = 0L   // last server time given out by sync12.php, epoch seconds
    private var serial = 0L  // numbers for users, coach codes, log and group ids
    private val accounts = HashMap<String, Account>()
    private val coaches = HashMap<String, String>()          // reference number -> coach name
    private val garmin = HashMap<String, String>()           // access token -> secret
    private val garminWeights = HashMap<String, MutableList<Weight>>()
    private val fitbitCodes = HashMap<String, Grant>()
    private val fitbitTokens = LinkedHashMap<String, String>() // access token -> user id
    private val fitbitLogs = HashMap<String, MutableList<Weight>>() // user id -> weights (date in ms)
    private val withingsUsers = ArrayList<String>()
    private val withingsCodes = HashMap<String, Grant>()
    private val withingsTokens = HashMap<String, String>()   // access token -> user id
    private val withingsMeasures = HashMap<String, MutableList<Weight>>()

    @Synchronized fun start() {
        if (server != null) return
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("standin.keystore")).use { ks.load(it, pw) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, pw)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> handle(ex) }
            start()
        }
    }

    @Synchronized fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized fun reset() {
        clock = 0; serial = 0
        listOf(accounts, coaches, garmin, garminWeights, fitbitCodes, fitbitTokens, fitbitLogs,
            withingsCodes, withingsTokens, withingsMeasures).forEach { it.clear() }
        withingsUsers.clear()
    }

    @Synchronized fun registerCoach(name: String): String {
        val code = (100000 + ++serial).toString()
        coaches[code] = name
        return code
    }

    @Synchronized fun logGarminWeight(token: String, kg: Double, dateSeconds: Long) {
        garminWeights.getOrPut(token) { ArrayList() }.add(Weight(++serial, kg, dateSeconds, now()))
    }

    @Synchronized fun logFitbitWeight(accessToken: String, kg: Double, dateMillis: Long) {
        val user = requireNotNull(fitbitTokens[accessToken]) { "unknown Fitbit token" }
        fitbitLogs.getOrPut(user) { ArrayList() }.add(Weight(++serial, kg, dateMillis, now()))
    }

    @Synchronized fun recordWithingsWeight(userId: String, kg: Double, dateSeconds: Long) {
        withingsMeasures.getOrPut(userId) { ArrayList() }.add(Weight(++serial, kg, dateSeconds, now()))
    }

    @Synchronized fun withingsUsers(): List<String> = ArrayList(withingsUsers)
    @Synchronized fun fitbitTokens(): List<String> = ArrayList(fitbitTokens.keys)

    private fun now() = System.currentTimeMillis() / 1000
    private fun fresh() = UUID.randomUUID().toString().replace("-", "")
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun params(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    private fun withQuery(uri: String, vararg kv: Pair<String, String?>) =
        uri + (if ('?' in uri) "&" else "?") + kv.filter { it.second != null }.joinToString("&") { it.first + "=" + enc(it.second!!) }
    private fun utc(pattern: String) = SimpleDateFormat(pattern).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun handle(ex: HttpExchange) = synchronized(this) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        val form = if (ex.requestMethod == "POST") params(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        val q = params(ex.requestURI.rawQuery) + form
        val bearer = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        val fitbitUser = fitbitTokens[bearer ?: q["access_token"]]
        val key = host + path
        try {
            when {
                key == "tracker-sync.example/json/sync12.php" -> sync(ex, q["json"])
                key == "scale-sync.example/register.php" -> text(ex,
                    if (accounts.containsKey(q["email"])) "Failure"
                    else { accounts[q["email"].orEmpty()] = Account(form["password"].orEmpty()); "Success" })
                key == "sync-service.example/validate.php" -> // the password only in a POST body, never in a logged URL
                    text(ex, if (form["password"] != null && accounts[q["email"]]?.password == form["password"]) "Success" else "Failure")
                key == "sync-service.example/reset.php" -> text(ex, if (accounts.containsKey(q["email"])) "Success" else "Failure")
                key == "app-site.example/verify.php" -> text(ex, coaches[q["code"]]?.let { "Success $it".trim() } ?: "Failure")
                key == "app-site.example/member" -> text(ex, registerCoach(q["name"].orEmpty()))
                key == "app.example/garmin" -> {
                    val token = fresh()
                    garmin[token] = fresh()
                    redirect(ex, withQuery("peltavik://garmin", "token" to token, "secret" to garmin[token]))
                }
                key == "app.example/garmin/register.php" -> {
                    val reg = gson.fromJson(q["json"], JsonObject::class.java)
                    val token = reg.get("accessKey")?.asString
                    text(ex, if (token != null && garmin[token] == reg.get("accessSecret")?.asString) "Success" else "Failure")
                }
                key == "app.example/garmin/weights.php" -> {
                    val since = q["since"]?.toLongOrNull() ?: 0
                    val list = JsonArray()
                    garminWeights[q["token"]].orEmpty().filter { it.modified >= since }.sortedBy { it.date }.forEach {
                        list.add(JsonObject().apply { addProperty("date", it.date); addProperty("weight", it.kg) })
                    }
                    json(ex, list)
                }
                // Each Fitbit sign-in here skips any login page and mints a new user id from
                // serial, whereas Fitbit answers with the account the person signs in to, so a
                // repeat sign-in keeps its user id.
                key == "www.fitbit.com/oauth2/authorize" -> authorize(ex, q, fitbitCodes, (++serial).toString())
                key == "api.fitbit.com/oauth2/token" -> {
                    val token = redeem(q, fitbitCodes, fitbitTokens) ?: return@synchronized json(ex, fitbitError("invalid_grant"), 400)
                    json(ex, JsonObject().apply {
                        // The expires_in value is only reported: tokens here stay valid until
                        // reset, unlike Fitbit, where they lapse after that many seconds.
                        addProperty("access_token", token); addProperty("expires_in", 28800)
                        addProperty("refresh_token", fresh()); addProperty("scope", "profile weight")
                        addProperty("token_type", "Bearer"); addProperty("user_id", fitbitTokens[token])
                    })
                }
                host == "api.fitbit.com" && fitbitUser == null -> json(ex, fitbitError("invalid_token"), 401)
                key == "api.fitbit.com/1/user/-/profile.json" -> json(ex, JsonObject().apply {
                    add("user", JsonObject().apply { addProperty("displayName", "Fitbit User $fitbitUser"); addProperty("encodedId", fitbitUser) })
                })
                // Any method on a subscription path answers 201 and nothing is stored, unlike
                // Fitbit, which keeps the subscription and removes it again on DELETE.
                key.startsWith("api.fitbit.com/1/user/-/body/apiSubscriptions/") -> json(ex, JsonObject().apply {
                    addProperty("collectionType", "body"); addProperty("ownerId", fitbitUser); addProperty("ownerType", "user")
                    addProperty("subscriberId", ex.requestHeaders.getFirst("X-Fitbit-Subscriber-Id"))
                    addProperty("subscriptionId", path.substringAfterLast('/').removeSuffix(".json"))
                }, 201)
                key.startsWith("api.fitbit.com/1/user/-/body/log/weight/date/") -> {
                    val (from, to) = path.removeSuffix(".json").split('/').takeLast(2)
                    val day = utc("yyyy-MM-dd")
                    val list = JsonArray()
                    fitbitLogs[fitbitUser].orEmpty().filter { day.format(Date(it.date)) in from..to }.sortedBy { it.date }
                        .forEach { list.add(fitbitLog(it)) }
                    json(ex, JsonObject().apply { add("weight", list) })
                }
                // Like the Fitbit page, each Withings authorization makes a new user id, where
                // Withings would give the signed-in account's own id every time.
                key == "account.withings.com/oauth2_user/authorize2" -> {
                    val user = (++serial).toString()
                    withingsUsers.add(user)
                    authorize(ex, q, withingsCodes, user)
                }
                key == "wbsapi.withings.net/v2/oauth2" -> {
                    val token = (if (q["action"] == "requesttoken") redeem(q, withingsCodes, withingsTokens) else null)
                        ?: return@synchronized json(ex, JsonObject().apply { addProperty("status", 503); addProperty("error", "Invalid Params: invalid code") })
                    json(ex, JsonObject().apply {
                        addProperty("status", 0)
                        add("body", JsonObject().apply {
                            addProperty("userid", withingsTokens[token]); addProperty("access_token", token)
                            addProperty("refresh_token", fresh()); addProperty("expires_in", 10800)
                            addProperty("scope", "user.metrics"); addProperty("token_type", "Bearer")
                        })
                    })
                }
                key == "wbsapi.withings.net/measure" -> {
                    val user = withingsTokens[bearer]
                    // Only action=getmeas is served, and filters such as startdate, enddate,
                    // lastupdate and meastype are ignored, so every stored weight of the user
                    // comes back, while Withings applies them.
                    if (user == null || q["action"] != "getmeas") return@synchronized json(ex, JsonObject().apply { addProperty("status", 401) })
                    val groups = JsonArray()
                    withingsMeasures[user].orEmpty().sortedBy { it.date }.forEach {
                        groups.add(JsonObject().apply {
                            addProperty("grpid", it.id); addProperty("attrib", 0); addProperty("date", it.date)
                            addProperty("modified", it.modified); addProperty("category", 1)
                            add("measures", JsonArray().apply {
                                add(JsonObject().apply { addProperty("value", Math.round(it.kg * 1000)); addProperty("type", 1); addProperty("unit", -3) })
                            })
                        })
                    }
                    json(ex, JsonObject().apply {
                        addProperty("status", 0)
                        add("body", JsonObject().apply { addProperty("updatetime", now()); addProperty("timezone", "UTC"); add("measuregrps", groups) })
                    })
                }
                else -> text(ex, "Not found", 404)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            text(ex, "Bad request: $e", 400)
        }
    }

    /** OAuth 2 sign-in page: grants [user] a code and sends the browser back to redirect_uri with it. */
    private fun authorize(ex: HttpExchange, q: Map<String, String>, codes: MutableMap<String, Grant>, user: String) {
        val code = fresh()
        codes[code] = Grant(user, q["redirect_uri"])
        redirect(ex, withQuery(q["redirect_uri"].orEmpty(), "code" to code, "state" to q["state"]))
    }

    /** OAuth 2 token request: trades a code, once, for a new access token of its user; null if the code or redirect doesn't match. */
    private fun redeem(q: Map<String, String>, codes: MutableMap<String, Grant>, tokens: MutableMap<String, String>): String? {
        val grant = codes[q["code"]]
        // Client id and secret are never checked, and only grant_type=authorization_code is
        // accepted, so a refresh_token request fails here; Fitbit and Withings both check the
        // client credentials and trade a refresh token for a new access token.
        if (q["grant_type"] != "authorization_code" || grant == null || (q["redirect_uri"] ?: grant.redirect) != grant.redirect) return null
        codes.remove(q["code"])
        return fresh().also { tokens[it] = grant.user }
    }

    /** sync12.php: stores the upload by GUID, answers the account's rows stored after the client's lastModified. */
    private fun sync(ex: HttpExchange, body: String?) {
        val req = gson.fromJson(body, JsonObject::class.java)
        val account = accounts[req.get("email")?.asString]
        if (account == null || account.password != req.get("password")?.asString) return text(ex, "Invalid user account")
        val since = req.get("lastModified")?.asDouble ?: 0.0
        clock = maxOf(now(), clock + 1)
        val out = JsonObject()
        out.addProperty("lastModified", clock)
        for (kind in kinds) {
            val stored = account.rows.getOrPut(kind) { LinkedHashMap() }
            req.getAsJsonArray(kind)?.forEach {
                val row = it.asJsonObject
                val guid = row.get("GUID")?.asString ?: return@forEach
                stored[guid] = row to clock
            }
            // the rows just sent come back too: that answer is what marks them synced at the app
            out.add(kind, JsonArray().apply { stored.values.forEach { if (it.second > since) add(it.first) } })
        }
        out.addProperty("resync", 0)
        json(ex, out)
    }

    private fun fitbitLog(w: Weight) = JsonObject().apply {
        addProperty("logId", w.id); addProperty("weight", w.kg); addProperty("source", "API")
        addProperty("date", utc("yyyy-MM-dd").format(Date(w.date))); addProperty("time", utc("HH:mm:ss").format(Date(w.date)))
    }

    private fun fitbitError(type: String) = JsonObject().apply {
        add("errors", JsonArray().apply { add(JsonObject().apply { addProperty("errorType", type) }) })
        addProperty("success", false)
    }

    private fun redirect(ex: HttpExchange, location: String) {
        ex.responseHeaders.add("Location", location)
        ex.sendResponseHeaders(302, -1)
        ex.close()
    }

    private fun json(ex: HttpExchange, body: Any, status: Int = 200) = text(ex, gson.toJson(body), status, "application/json")

    private fun text(ex: HttpExchange, body: String, status: Int = 200, type: String = "text/plain") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
