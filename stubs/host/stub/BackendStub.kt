// Stand-in for the app's backend (accounts, server list, IP lookup, config, order binding, the free VIP reward), which the
// app's makers run and which can't be had here. It is no copy of any real service: a small loopback HTTP
// server that answers the app's client (net.Api) from stubs/host/backend.json.
package stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Every request is `POST /<path>` with a JSON object; every answer is HTTP 200 with
 * `{"code":"ok","data":...}` or `{"code":"<error word>"}`. State lives from one [start] to the next.
 */
object BackendStub {
    const val PORT = 8765

    /** The config answer; loaded at [start], a test may edit it afterwards. */
    @Volatile var config = JsonObject()

    /** When set (only by tests), the caller address looked up instead of the request's remote address. */
    @Volatile var callerOverride: String? = null

    private class User(val email: String, val password: String, val locked: Boolean) {
        @Volatile var vipStatus = 0
        @Volatile var vipExpireAt = 0L
    }

    private class Session(val user: User, @Volatile var expireAt: Long)

    private class Fail(val code: String) : Exception(code)

    private val gson = Gson()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var data = JsonObject()
    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val orders = ConcurrentHashMap<String, String>()

    /** Unless [fresh] is false, loads backend.json afresh (dropping sessions, anonymous users, VIP marks,
     *  orders and the caller override); binds if not bound. */
    @Synchronized fun start(fresh: Boolean = true) {
        if (fresh) {
            callerOverride = null
            data = JsonParser.parseString(File("stubs/host/backend.json").readText()).asJsonObject
            config = data.getAsJsonObject("config").deepCopy()
            users.clear()
            sessions.clear()
            orders.clear()
            for (u in data.getAsJsonArray("users").map { it.asJsonObject }) {
                val email = u.get("email").asString
                users[email] = User(email, u.get("password").asString, u.get("locked")?.asBoolean ?: false)
            }
        }
        if (server != null) return
        val pool = Executors.newCachedThreadPool { Thread(it, "backend-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(pool)
            start()
        }
        executor = pool
    }

    /** Closes the port, so the app's requests fail with network_exception. */
    @Synchronized fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Makes every user with this email ("" for the anonymous ones) VIP (3), or expired VIP (2). Call after [start]. */
    fun makeVip(email: String, expired: Boolean = false) {
        val matched = users.values.filter { it.email == email }
        check(matched.isNotEmpty()) { "no user $email" }
        val now = System.currentTimeMillis()
        for (u in matched) {
            u.vipStatus = if (expired) 2 else 3
            u.vipExpireAt = if (expired) now - 86_400_000 else now + 30 * 86_400_000L
        }
    }

    /** Every issued token is expired from now on. */
    fun expireTokens() {
        val now = System.currentTimeMillis()
        sessions.values.forEach { it.expireAt = now - 1 }
    }

    private fun handle(exchange: HttpExchange) {
        val answer = JsonObject()
        try {
            val text = exchange.requestBody.use { it.reader().readText() }
            val body = JsonParser.parseString(text).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
            val caller = callerOverride ?: exchange.remoteAddress.address.hostAddress
            val result = answer(exchange.requestURI.path.trim('/'), body, caller)
            answer.addProperty("code", "ok")
            answer.add("data", gson.toJsonTree(result))
        } catch (e: Fail) {
            answer.addProperty("code", e.code)
        } catch (e: Exception) {
            answer.addProperty("code", "server_error")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, body: JsonObject, caller: String): Any {
        val place = data.getAsJsonObject("addresses").getAsJsonObject(caller)
        fun at(key: String) = place?.get(key)?.asString ?: ""
        fun list(key: String) = if (place == null) JsonArray() else data.getAsJsonArray(key)
        fun arg(key: String) = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        val restricted = data.getAsJsonArray("restrictedCountries").any { it.asString == at("code") }
        fun session(): Session {
            val s = sessions[arg("token") ?: ""]
            if (s == null || s.expireAt <= System.currentTimeMillis()) throw Fail("token_error")
            if (restricted) throw Fail("region_restriction")
            return s
        }
        return when (path) {
            "basic_info" -> mapOf(
                "ip" to caller, "country" to at("country"), "city" to at("city"), "code" to at("code"),
                "whatsAppCountries" to list("whatsAppCountries"), "luckyDrawCountries" to list("luckyDrawCountries"),
                "time" to System.currentTimeMillis()
            )
            "ip_info" -> mapOf("ip" to caller, "region" to at("city"), "country" to at("country"))
            "config" -> config
            "login" -> {
                if (restricted) throw Fail("region_restriction")
                val email = arg("email")
                val user = if (email == null) {
                    users.computeIfAbsent("device:" + (arg("device") ?: "")) { User("", "", false) }
                } else {
                    val u = users[email]?.takeIf { it.email == email } ?: throw Fail("bad_email")
                    if (u.password != arg("password")) throw Fail("bad_password")
                    if (u.locked) throw Fail("account_locked")
                    u
                }
                val token = UUID.randomUUID().toString()
                val session = Session(user, System.currentTimeMillis() + data.get("tokenMinutes").asLong * 60_000)
                sessions[token] = session
                userInfo(token, session)
            }
            "account" -> session().let { userInfo(arg("token")!!, it) }
            "servers" -> {
                session()
                mapOf("countries" to data.getAsJsonArray("countries").map { c ->
                    val country = c.asJsonObject
                    val countryName = country.get("name").asString
                    mapOf("name" to countryName, "code" to country.get("code").asString,
                        "cities" to country.getAsJsonArray("cities").map { city ->
                            val name = city.asJsonObject.get("name").asString
                            mapOf("name" to name, "servers" to city.asJsonObject.getAsJsonArray("servers").map {
                                val s = it.asJsonObject
                                mapOf("ip" to s.get("ip").asString, "region" to name, "country" to countryName,
                                    "categories" to s.get("categories"), "load" to s.get("load").asInt)
                            })
                        })
                })
            }
            "connect" -> {
                session()
                val ip = arg("ip")
                val server = data.getAsJsonArray("countries").flatMap { it.asJsonObject.getAsJsonArray("cities") }
                    .flatMap { it.asJsonObject.getAsJsonArray("servers") }.map { it.asJsonObject }
                    .firstOrNull { it.get("ip").asString == ip } ?: throw Fail("server_connect_fail")
                if (server.get("load").asInt >= 100) throw Fail("server_load_error")
                if (server.get("offline")?.asBoolean == true) throw Fail("server_connect_fail")
                mapOf("ip" to ip)
            }
            "bind_order" -> {
                val user = session().user
                if (orders.putIfAbsent(arg("order") ?: "", user.email) != null) throw Fail("order_bound")
                grantVip(user, 30 * 86_400_000L)
                mapOf("account" to user.email)
            }
            "reward" -> session().user.let { grantVip(it, config.get("freeVipHours").asLong * 3_600_000) }
            else -> throw Fail("not_found")
        }
    }

    /** VIP (3) for [millis] more, from now or from a later expiry. */
    private fun grantVip(user: User, millis: Long): Map<String, Any> {
        user.vipStatus = 3
        user.vipExpireAt = maxOf(user.vipExpireAt, System.currentTimeMillis()) + millis
        return mapOf("vipExpireAt" to user.vipExpireAt)
    }

    private fun userInfo(token: String, s: Session) = mapOf(
        "email" to s.user.email, "token" to token, "tokenExpireAt" to s.expireAt,
        "vipStatus" to s.user.vipStatus, "vipExpireAt" to s.user.vipExpireAt, "earlyDiscount" to false
    )
}
