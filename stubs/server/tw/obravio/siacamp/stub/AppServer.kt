// Stand-in for the camp's app server (login_post.php, download.php), which can't be reached from here: a small working
// replacement on 127.0.0.1 that checks the app's signed requests and answers from its own data: accounts and settings
// from the .properties files beside this file, sessions and push-token registrations kept in memory.
package tw.obravio.siacamp.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID

class AppServer(dataDir: File = File("stubs/server"), port: Int = 0) {

    data class Session(val userSerial: Int, val loginToken: String, val deviceKey: String)

    private val accounts = load(File(dataDir, "accounts.properties"))
    private val settings = load(File(dataDir, "settings.properties"))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val sessions: MutableList<Session> = java.util.concurrent.CopyOnWriteArrayList()
    /** Push token -> user serial. */
    val registrations: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()
    val log: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/camp"

    init {
        server.createContext("/camp/") { exchange -> handle(exchange) }
    }

    fun start(): AppServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val query = parse(exchange.requestURI.rawQuery ?: "")
        val form = parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val act = exchange.requestURI.path.substringAfterLast('/') + "?act_type=" + query["act_type"]
        val answer = when (act) {
            "login_post.php?act_type=login" -> login(form)
            "login_post.php?act_type=simple_logout" -> logout(form)
            "download.php?act_type=get_camp_app_setting" -> appSetting(form)
            "download.php?act_type=fcm_register" -> fcmRegister(query, form)
            "download.php?act_type=fcm_unregister" -> fcmUnregister(query, form)
            else -> null
        }
        log.add("$act ${form.filterKeys { it != "passwd" }} -> ${answer ?: 404}")
        println("[app server] " + log.last())
        val bytes = (answer ?: "").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun login(form: Map<String, String>): String {
        val account = accounts.getProperty(form["user_account"] ?: "")?.split(",")
        val deviceKey = form["user_device_key"] ?: ""
        if (account == null || account[1] != form["passwd"] || deviceKey.isEmpty()) return FAIL
        val session = Session(account[0].toInt(), UUID.randomUUID().toString().replace("-", ""), deviceKey)
        sessions.add(session)
        return json("status" to "ok", "user_serial" to session.userSerial, "login_token" to session.loginToken)
    }

    private fun logout(form: Map<String, String>): String {
        val deviceKey = form["user_device_key"] ?: ""
        if (deviceKey.isEmpty() || form["logout_token"] != md5(deviceKey + form["logout_time"] + APP_NAME)) return FAIL
        sessions.removeAll { it.deviceKey == deviceKey }
        form["logout_fcm_token"]?.let { registrations.remove(it) }
        return json("status" to "ok")
    }

    private fun appSetting(form: Map<String, String>): String {
        if (form["user_serial"] == "0") {
            return if (anonymousChecks(form)) json("status" to "ok", *settingPairs()) else FAIL
        }
        val session = session(form) ?: return json("status" to "fail", "login_fail" to "1")
        return json("status" to "ok", "return_token" to session.loginToken, *settingPairs())
    }

    private fun fcmRegister(query: Map<String, String>, form: Map<String, String>): String {
        val session = session(form)
        val token = query["fcm_token"] ?: ""
        if (session == null || token.isEmpty() || query["fcm_project_id"].isNullOrEmpty()) return FAIL
        query["old_fcm_token"]?.let { registrations.remove(it) }
        registrations[token] = session.userSerial
        return json("status" to "ok", "user_serial" to session.userSerial, "fcm_active_time" to System.currentTimeMillis(),
            "return_token" to session.loginToken, *settingPairs())
    }

    private fun fcmUnregister(query: Map<String, String>, form: Map<String, String>): String {
        val token = query["fcm_token"] ?: ""
        if (!anonymousChecks(form) || registrations[token]?.toString() != query["target_user_serial"]) return FAIL
        registrations.remove(token)
        return json("status" to "ok")
    }

    private fun session(form: Map<String, String>): Session? = sessions.firstOrNull {
        it.userSerial.toString() == form["user_serial"] && it.loginToken == form["login_token"] && it.deviceKey == form["user_device_key"]
    }

    private fun anonymousChecks(form: Map<String, String>): Boolean =
        form["sync_token"] == md5("0" + form["user_device_key"] + form["sync_time"] + APP_NAME)

    private fun settingPairs(): Array<Pair<String, Any>> =
        settings.stringPropertyNames().sorted().map { it to settings.getProperty(it) as Any }.toTypedArray()

    companion object {
        const val APP_NAME = "seniorcamp"
        private val FAIL = json("status" to "fail")

        private fun load(file: File) = Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }

        private fun parse(text: String): Map<String, String> = text.split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

        fun md5(text: String): String =
            BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())).toString(16).padStart(32, '0')

        private fun json(vararg pairs: Pair<String, Any>): String = pairs.joinToString(",", "{", "}") { (key, value) ->
            "\"$key\":" + if (value is Number) value.toString() else "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        }

        /** Runs the server alone: `AppServer [port]`, until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = AppServer(port = args.firstOrNull()?.toInt() ?: 0).start()
            println("[app server] listening on " + server.baseUrl)
        }
    }
}
