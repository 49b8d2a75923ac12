/*
 * Stand-in for the backend servers that can't be had (REST API, app-config server, localization and
 * avatar files, tiny links, media uploads). It runs on this machine and keeps its whole state in
 * memory, for ONE program: "studio" (StudioApi.kt) or "canvas" (CanvasApi.kt). Written from the
 * callers' Retrofit interfaces and models; the content (experiences, feeds, events, config and
 * other files) is data the tests give it.
 *
 * The code's host names reach it by settings, not by code: the JVM property jdk.net.hosts.file
 * (a hosts file mapping them to 127.0.0.1) and javax.net.ssl.trustStore (its certificate); both
 * are made by make-cert.sh. System properties read here:
 *   standin.port               port to bind (default 443)
 *   standin.keystore           PKCS12 key store with the server certificate; without it, plain HTTP
 *   standin.keystore.password  its password (default "standin")
 */
package com.solroro.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Adds a value to the array under key (made when missing). */
internal fun JSONObject.add(key: String, value: Any): JSONObject = apply { (optJSONArray(key) ?: JSONArray().also { put(key, it) }).put(value) }

internal fun JSONArray.items(): List<Any> = (0 until length()).map { get(it) }

class StandInServer(val program: String, private val port: Int = Integer.getInteger("standin.port", 443)) {

    class User(val id: String, var email: String) {
        var name = email.substringBefore('@')
        var username = ""
        var avatar: String? = null
        var roles = mutableListOf("User")
        var member = false
        var eligibleJoiningGift = false
        var pin: String? = null
        val settings = JSONObject()
        val bookmarks = LinkedHashSet<String>()
        val invitees = LinkedHashSet<String>()
        val favorites = LinkedHashSet<String>()
        val notificationTokens = LinkedHashSet<String>()
        val redeemed = HashSet<String>()
    }

    class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
        val text get() = String(bytes)
    }

    /** An upload as it came: the path it was sent to, its form fields and its files. */
    class Upload(val path: String, val fields: Map<String, String>, val files: List<Part>)

    class Call(
        val method: String, val path: String, val host: String, val query: Map<String, String>,
        val token: String?, val body: ByteArray, private val contentType: String
    ) {
        var args: List<String> = emptyList()
        fun q(name: String) = query[name]
        fun json() = if (body.isEmpty()) JSONObject() else JSONObject(String(body))
        val parts: List<Part> by lazy { multipart(body, contentType) }
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text
        fun files() = parts.filter { it.fileName != null }
    }

    class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private class Route(val method: String, val regex: Regex, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var counter = 0

    internal val users = LinkedHashMap<String, User>()
    internal val tokens = HashMap<String, String>()
    internal val experiences = LinkedHashMap<String, JSONObject>()
    internal val feeds = LinkedHashMap<String, JSONObject>()
    internal val events = LinkedHashMap<String, JSONObject>()
    internal val eventMembers = HashMap<String, MutableSet<String>>()
    internal val boxes = LinkedHashMap<String, JSONObject>()
    internal val promos = LinkedHashMap<String, JSONObject>()
    internal val experiments = LinkedHashMap<String, Any>()
    internal val projects = LinkedHashMap<String, JSONObject>()
    internal val posts = LinkedHashMap<String, JSONObject>()
    internal val comments = LinkedHashMap<String, JSONObject>()
    internal val images = LinkedHashMap<String, JSONObject>()
    internal val links = LinkedHashMap<String, JSONObject>()
    internal val tickets = mutableListOf<Upload>()
    /** The content files served, as "host/path" (the host tells which environment's file was asked for). */
    internal val served = mutableListOf<String>()
    private val uploadList = mutableListOf<Upload>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private var expiredBelow: String? = null
    private var latest: String? = null
    private var daysLeft = 0
    private var versionCheckDown = false

    val url: String get() = (if (System.getProperty("standin.keystore") != null) "https" else "http") + "://127.0.0.1:$port/"

    init {
        on("GET", "/auth/login", ::login)
        on("GET", "/app/checkVersion") { c ->
            if (versionCheckDown) return@on fail(500, "SERVER_ERROR", "Version check unavailable")
            val ver = c.q("appVer") ?: ""
            val status = when {
                expiredBelow?.let { compareVersions(ver, it) < 0 } == true -> "Expired"
                latest?.let { compareVersions(ver, it) < 0 } == true -> "Expiring"
                else -> "OK"
            }
            ok(JSONObject().put("status", status).put("expiration", if (status == "Expiring") daysLeft else JSONObject.NULL))
        }
        on("GET", "/event/active/{}") { c ->
            val event = if (c.q("byCode") == "true") events.values.firstOrNull { it.optString("unlockCode") == c.args[0] } else events[c.args[0]]
            if (event == null || !event.optBoolean("enabled", true)) fail(404, "EVENT_NOT_FOUND", "No active event ${c.args[0]}")
            else ok(JSONObject().put("event", event))
        }
        on("POST", "/me/event/{}/join") { c ->
            val user = user(c) ?: return@on unauthorized()
            val event = events[c.args[0]] ?: return@on fail(404, "EVENT_NOT_FOUND", "No event ${c.args[0]}")
            eventMembers.getOrPut(event.getString("id")) { LinkedHashSet() }.add(user.id)
            ok(JSONObject().put("event", event))
        }
        when (program) {
            "studio" -> studioRoutes()
            "canvas" -> canvasRoutes()
            else -> throw IllegalArgumentException("Unknown program $program")
        }
    }

    // region - Seeding API for tests

    /** Content files (app config, localization, avatars, kit, slideshows…) served at their path, any host. */
    fun putFile(path: String, bytes: ByteArray) = apply { files["/" + path.trimStart('/')] = bytes }

    fun putFile(path: String, text: String) = putFile(path, text.toByteArray())

    /** An experience object with its "id", in the shape the program's models read. */
    @Synchronized
    fun addExperience(json: String) = apply { JSONObject(json).let { experiences[it.getString("id")] = it } }

    /** A feed object with its "id"; an experience list is the feed whose id is the list id. */
    @Synchronized
    fun addFeed(json: String) = apply { JSONObject(json).let { feeds[it.getString("id")] = it } }

    /** An event object with its "id" and "unlockCode" (the code users join by). */
    @Synchronized
    fun addEvent(json: String) = apply { JSONObject(json).let { events[it.getString("id")] = it } }

    /** A box activation code for a product and kit version. */
    @Synchronized
    fun addBox(code: String, product: String, kitVersion: String) = apply {
        boxes[code] = JSONObject().put("id", "box-$code").put("serial", code).put("kitVersion", kitVersion)
            .put("frame", "").put("product", product)
    }

    /** A promo code of a type (FreeTrial, Subscription, SubscriptionOffering); offered ones are what /me/promo/available gives. */
    @Synchronized
    fun addPromoCode(code: String, type: String, offering: String? = null, offered: Boolean = false) = apply {
        promos[code] = JSONObject().put("code", code).put("type", type).put("offering", offering ?: JSONObject.NULL).put("offered", offered)
    }

    /** The value an experiment gives (the result of /experiments/exec for that name). */
    @Synchronized
    fun setExperiment(name: String, result: Any) = apply { experiments[name] = result }

    /** App versions below expiredBelow are "Expired"; below latest "Expiring" with daysLeft; the rest "OK". */
    @Synchronized
    fun setVersionStatus(expiredBelow: String?, latest: String? = null, daysLeft: Int = 0) = apply {
        this.expiredBelow = expiredBelow
        this.latest = latest
        this.daysLeft = daysLeft
    }

    /** While down, the version check answers 500 (a failed request). */
    @Synchronized
    fun setVersionCheckDown(down: Boolean) = apply { versionCheckDown = down }

    /** Registers a user and returns a token for it, as if it had logged in. */
    @Synchronized
    fun addUser(email: String, member: Boolean = false, roles: List<String> = listOf("User")): String {
        val user = findUser(email) ?: newUser(email)
        user.member = member
        user.roles = roles.toMutableList()
        return newToken(user)
    }

    /** The PIN last issued to an email by an Email login, as the mail would carry it. */
    @Synchronized
    fun pinFor(email: String): String? = findUser(email)?.pin

    @Synchronized
    fun isMember(email: String) = findUser(email)?.member == true

    @Synchronized
    fun uploads(): List<Upload> = uploadList.toList()

    // endregion

    fun start(): StandInServer {
        val address = InetSocketAddress("127.0.0.1", port)
        val keystore = System.getProperty("standin.keystore")
        server = if (keystore == null) HttpServer.create(address, 0) else HttpsServer.create(address, 0).apply {
            val password = System.getProperty("standin.keystore.password", "standin").toCharArray()
            val store = KeyStore.getInstance("PKCS12").apply { File(keystore).inputStream().use { load(it, password) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        }
        server!!.createContext("/") { ex -> handle(ex) }
        server!!.start()
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // region - Core

    internal fun on(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Route(method, Regex("^" + pattern.replace("{}", "([^/]+)") + "$"), handler)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val uri = ex.requestURI
            val query = LinkedHashMap<String, String>()
            uri.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
                query[decode(it.substringBefore('='))] = decode(it.substringAfter('=', ""))
            }
            val call = Call(
                ex.requestMethod, uri.rawPath, ex.requestHeaders.getFirst("Host")?.substringBefore(':') ?: "", query,
                ex.requestHeaders.getFirst("authorization"), ex.requestBody.readBytes(),
                ex.requestHeaders.getFirst("Content-Type") ?: ""
            )
            synchronized(this) { dispatch(call) }
        } catch (e: Exception) {
            e.printStackTrace()
            fail(500, "SERVER_ERROR", e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        if (ex.requestMethod == "HEAD" || reply.body.isEmpty()) {
            ex.sendResponseHeaders(reply.code, -1)
        } else {
            ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
            ex.responseBody.write(reply.body)
        }
        ex.close()
    }

    private fun dispatch(c: Call): Reply {
        val path = c.path.split('/').joinToString("/") { decode(it) }
        for (route in routes) {
            if (route.method != c.method) continue
            val match = route.regex.matchEntire(path) ?: continue
            c.args = match.groupValues.drop(1)
            return route.handler(c)
        }
        if (c.method == "GET" || c.method == "HEAD") fileReply(path)?.let { served += c.host + path; return it }
        return fail(404, "NOT_FOUND", "${c.method} $path")
    }

    internal fun fileReply(path: String) = files[path]?.let { Reply(200, it, contentType(path)) }

    internal fun ok(json: Any) = Reply(200, json.toString().toByteArray())

    internal fun fail(code: Int, errorCode: String, message: String, data: JSONObject? = null) =
        Reply(code, JSONObject().put("code", errorCode).put("message", message).put("data", data).toString().toByteArray())

    internal fun unauthorized() = fail(401, "UNAUTHORIZED", "Login required")

    internal fun user(c: Call): User? = c.token?.let { tokens[it] }?.let { users[it] }

    internal fun findUser(email: String?): User? = email?.trim()?.lowercase()?.let { e -> users.values.firstOrNull { it.email == e } }

    internal fun newId(prefix: String) = "$prefix${++counter}"

    internal fun now(): String = Instant.now().toString()

    private fun newUser(email: String) = User(newId("u"), email.trim().lowercase()).also { users[it.id] = it }

    private fun newToken(user: User) = newId("t").let { "tok-$it-${user.id}" }.also { tokens[it] = user.id }

    /** Keeps the bytes of every file part as a served file and records the upload; returns the files' URLs by part name. */
    internal fun keepUpload(c: Call): Map<String, String> {
        val fields = c.parts.filter { it.fileName == null }.associate { it.name to it.text }
        val upload = Upload(c.path, fields, c.files())
        uploadList += upload
        return upload.files.associate { part ->
            val path = "/uploads/${newId("f")}/${part.fileName!!.ifEmpty { part.name }}"
            files[path] = part.bytes
            part.name to "https://media.example$path"
        }
    }

    internal fun userJson(user: User) = JSONObject().put("id", user.id).put("name", user.name).put("username", user.username)
        .put("avatar", user.avatar).put("email", user.email).put("emailVerified", "true")
        .put("roles", JSONArray(user.roles)).put("ug", 0)

    internal fun membershipJson(user: User) = JSONObject().put("active", user.member)
        .put("eligibleJoiningGift", user.eligibleJoiningGift).put("owner", user.member)

    private fun loginReply(user: User, extra: JSONObject = JSONObject()): Reply {
        val token = newToken(user)
        return ok(extra.put("token", token).put("refreshToken", newToken(user)).put("ttl", 3600).put("email", user.email)
            .put("user", userJson(user)).put("membership", membershipJson(user)))
    }

    /**
     * One endpoint for every login kind. Email sends a PIN to the address (kept per email; a new
     * user registered this way is logged in at once); Permit logs in with that PIN; Event/EventCode
     * with an event's code; Box with a box code; Token with a token or refresh token; Social with
     * the provider's token.
     */
    private fun login(c: Call): Reply {
        val register = c.q("registerNewUser") == "true"
        return when (val type = c.q("type")) {
            "Email" -> {
                val email = c.q("email")?.takeIf { it.contains('@') } ?: return fail(400, "INVALID_EMAIL", "Email required")
                val known = findUser(email)
                if (register && tooYoung(c)) return fail(403, "AGE_RESTRICTION", "Too young to register")
                val user = known ?: if (register) newUser(email) else return fail(404, "USER_NOT_FOUND", "No user $email")
                user.pin = (1000 + (Math.random() * 9000).toInt()).toString()
                if (known == null) loginReply(user) else ok(JSONObject().put("email", user.email))
            }
            "Permit", "Event", "EventCode", "Box" -> {
                val user = findUser(c.q("email")) ?: return fail(404, "USER_NOT_FOUND", "No user ${c.q("email")}")
                val permit = c.q("permit") ?: ""
                when (type) {
                    "Permit" -> if (user.pin == null || user.pin != permit) fail(403, "WRONG_PIN", "Wrong PIN code")
                        else { user.pin = null; loginReply(user) }
                    "Box" -> boxes[permit]?.let { loginReply(user, JSONObject().put("box", it)) } ?: fail(403, "WRONG_CODE", "Unknown box code")
                    else -> events.values.firstOrNull { it.optString("unlockCode") == permit && it.optBoolean("enabled", true) }?.let {
                        eventMembers.getOrPut(it.getString("id")) { LinkedHashSet() }.add(user.id)
                        loginReply(user, JSONObject().put("event", it))
                    } ?: fail(403, "WRONG_CODE", "Unknown event code")
                }
            }
            "Token" -> tokens[c.q("authToken")]?.let { users[it] }?.let { loginReply(it) } ?: unauthorized()
            "Social" -> {
                val email = "${c.q("authToken")}@${c.q("provider")?.lowercase()}.social"
                if (register && tooYoung(c)) return fail(403, "AGE_RESTRICTION", "Too young to register")
                (findUser(email) ?: if (register) newUser(email) else null)?.let { loginReply(it) }
                    ?: fail(404, "USER_NOT_FOUND", "No user for this ${c.q("provider")} account")
            }
            else -> fail(400, "INVALID_TYPE", "Unknown login type $type")
        }
    }

    /** Registration takes users aged 13 or more by the year of birth they give. */
    private fun tooYoung(c: Call) = c.q("yearOfBirth")?.toIntOrNull()?.let { java.time.Year.now().value - it < 13 } == true

    // endregion

    companion object {

        private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        /** Compares dotted version strings number by number ("5.10" > "5.9"). */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.', ' ').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.', ' ').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (d != 0) return d
            }
            return 0
        }

        private fun contentType(path: String) = when (path.substringAfterLast('.', "").lowercase()) {
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "srt", "strings", "txt" -> "text/plain; charset=utf-8"
            else -> "application/octet-stream"
        }

        /** Splits a multipart/form-data body into its parts. */
        internal fun multipart(body: ByteArray, contentType: String): List<Part> {
            val boundary = contentType.substringAfter("boundary=", "").trim('"').ifEmpty { return emptyList() }
            val text = String(body, Charsets.ISO_8859_1)
            return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
                val head = chunk.substringBefore("\r\n\r\n")
                val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: return@mapNotNull null
                val name = Regex("[; ]name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                Part(name, fileName, data.toByteArray(Charsets.ISO_8859_1))
            }
        }
    }
}
