package `fun`.obdano.hanako.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stand-in for the app's backend server, which can't be had here: a small working replacement on the JDK's
 * com.sun.net.httpserver, listening on a free loopback port, with users, tokens, points, tiers, prompts, backups,
 * share codes, files and chat rooms kept in memory. Sign-in is a plain stand-in: the verification code "sent" is
 * written to its log. Card keys exist only when a test's own call made one. The AI model behind
 * /api/app/chat/stream and /completions is [ModelStandIn].
 */
object Backend {
    private var server: HttpServer? = null
    private var baseUrl = ""
    private val json = Json { ignoreUnknownKeys = true }

    /** Points one AI call costs (consume-points). */
    private const val API_CALL_COST = 1
    /** Latest app version that the update check knows of. */
    private const val LATEST_VERSION_CODE = 7

    private class UserRec(
        val id: String, val email: String, var password: String, var nickname: String?,
        val createdAt: String = now(),
    ) {
        var avatar: String? = null
        var points = 0
        var lastLoginAt: String? = null
        var updatedAt = createdAt
        val checkIns = sortedSetOf<LocalDate>()
        val transactions = mutableListOf<JsonObject>()
        var tierId = 0
        var tierSource = "free"
        var tierExpireAt: LocalDateTime? = null
        var usageDay: LocalDate? = null
        var dailyUsage = 0
        val prompts = linkedMapOf<String, JsonObject>()
        val backups = linkedMapOf<String, JsonObject>()
    }

    private class Tier(val id: Int, val name: String, val level: Int, val dailyLimit: Int, val models: List<String>,
        val promptCount: Int, val promptMaxWords: Int, val exportPrompt: Boolean, val bindModel: Boolean,
        val pointsRequired: Int, val durationDays: Int)

    /** The tiers; every tier above 0 is bought with points. */
    private val tiers = listOf(
        Tier(0, "免费用户", 0, 100, listOf("echo-chat", "echo-vision"), 0, 0, false, false, 0, 0),
        Tier(1, "会员", 1, 500, listOf("echo-chat", "echo-vision", "echo-pro"), 5, 2000, false, false, 300, 30),
        Tier(2, "高级会员", 2, 2000, listOf("echo-chat", "echo-vision", "echo-pro"), 20, 5000, true, true, 800, 30),
    )

    private val users = linkedMapOf<String, UserRec>()
    private val tokens = mutableMapOf<String, String>()
    private val codes = mutableMapOf<String, String>()
    private val cardKeys = mutableMapOf<String, Int>()
    private val shares = mutableMapOf<String, JsonObject>()
    private val files = mutableMapOf<String, ByteArray>()
    private val rooms = mutableMapOf<String, MutableList<JsonObject>>()
    private val nonces = mutableSetOf<String>()
    private var seq = 0

    /** Starts the replacement once; returns its base URL (http://127.0.0.1:PORT). */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            s.createContext("/") { ex -> handle(ex) }
            // Started from a daemon thread, so the server's dispatcher thread is a daemon too and never holds a run open.
            Thread { s.start() }.apply { isDaemon = true; start(); join() }
            server = s
            baseUrl = "http://127.0.0.1:${s.address.port}"
            log("listening on $baseUrl")
        }
        return baseUrl
    }

    /** Queues a plain reply for the model stand-in's next answer. */
    fun queueReply(text: String) = ModelStandIn.queueReply(text)

    /** Test-side: the model that the last chat request named. */
    @Volatile var lastChatModel: String? = null
        private set

    /** Queues a tool call for the model stand-in's next answer. */
    fun queueToolCall(name: String, argumentsJson: String) = ModelStandIn.queueToolCall(name, argumentsJson)

    /** Forgets all state (users, tokens, points, keys, files, queued replies …); the server keeps running. */
    @Synchronized
    fun reset() {
        listOf(users, tokens, codes, cardKeys, shares, files, rooms).forEach { it.clear() }
        nonces.clear()
        seq = 0
        ModelStandIn.reset()
    }

    /** Test-side: the verification code last "sent" to [email] (also written to the log). */
    @Synchronized
    fun sentCode(email: String): String? = codes[email]

    /** Test-side: a signed-in session for [email] (registered on first use, password "secret1"); returns its token. */
    @Synchronized
    fun signIn(email: String = "test@hanako.local"): String {
        val u = users.values.find { it.email == email }
            ?: UserRec("${10000 + users.size + 1}", email, "secret1", email.substringBefore('@')).also { users[it.id] = it }
        return authData(u)["token"]!!.jsonPrimitive.content
    }

    /** Test-side: makes a one-time card key worth [points] (a purchase made outside the app). */
    @Synchronized
    fun makeCardKey(points: Int): String = "CARD-${UUID.randomUUID().toString().take(8).uppercase()}".also { cardKeys[it] = points }

    /** Test-side: another member writes [content] into chat room [roomId]. */
    @Synchronized
    fun postRoomMessage(roomId: String, nickname: String, content: String) {
        rooms.getOrPut(roomId) { mutableListOf() }.add(buildJsonObject {
            put("id", "${++seq}"); put("room_id", roomId); put("sender_id", "u-$nickname")
            put("senderNickname", nickname); put("senderAvatar", ""); put("content", content); put("type", "text")
            put("is_recalled", 0); put("created_at", now())
        })
    }

    internal fun log(message: String) = println("[Backend] $message")

    private fun now() = LocalDateTime.now().withNano(0).toString()

    /** A failed request: HTTP [status], body {code, message}. */
    private class Fail(val status: Int, val code: Int, message: String) : Exception(message)

    private fun fail(message: String, code: Int = 400, status: Int = 200): Nothing = throw Fail(status, code, message)

    internal class Req(val ex: HttpExchange, val method: String, val path: String, val query: Map<String, String>,
        val body: ByteArray) {
        val contentType: String = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val bearer: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val jsonBody: JsonObject by lazy {
            runCatching { Json.parseToJsonElement(String(body)).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        }
        val form: Map<String, Multipart.Part> by lazy { Multipart.parse(contentType, body) }
        fun str(name: String): String? = (jsonBody[name] as? JsonPrimitive)?.contentOrNull
    }

    private fun handle(ex: HttpExchange) {
        try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val req = Req(ex, ex.requestMethod, ex.requestURI.path.trimEnd('/'), query, ex.requestBody.readBytes())
            val reply = try {
                synchronized(this) { checkSign(req); route(req) }
            } catch (f: Fail) {
                Reply(f.status, buildJsonObject { put("code", f.code); put("message", f.message) }.toString())
            }
            if (reply.stream != null) {
                ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use { out ->
                    reply.stream.forEach { frame ->
                        out.write("data: $frame\n\n".toByteArray()); out.flush()
                    }
                }
            } else {
                val bytes = reply.bytes ?: reply.text.toByteArray()
                ex.responseHeaders.add("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        } catch (e: Exception) {
            log("error on ${ex.requestURI}: $e")
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private class Reply(val status: Int = 200, val text: String = "", val type: String = "application/json; charset=utf-8",
        val bytes: ByteArray? = null, val stream: List<String>? = null)

    private fun ok(data: JsonElement? = null, message: String = "success") =
        Reply(text = buildJsonObject { put("code", 0); put("message", message); data?.let { put("data", it) } }.toString())

    /**
     * A signed request (sign in the query, or X-Sign with X-Timestamp/X-Nonce headers) must carry the SHA-256 of its
     * sorted "k=v&…" parameters and a nonce not seen before; unsigned requests pass.
     */
    private fun checkSign(req: Req) {
        val h = req.ex.requestHeaders
        val sign = req.query["sign"] ?: h.getFirst("X-Sign") ?: return
        val params = if ("sign" in req.query) req.query - "sign"
        else req.query + mapOf("timestamp" to h.getFirst("X-Timestamp").orEmpty(), "nonce" to h.getFirst("X-Nonce").orEmpty())
        val canonical = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        val expected = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray()).joinToString("") { "%02x".format(it) }
        if (sign != expected) fail("签名错误", 401, 401)
        if (!nonces.add(params["nonce"].orEmpty())) fail("重复的请求", 401, 401)
    }

    private fun user(req: Req): UserRec =
        tokens[req.bearer]?.let { users[it] } ?: fail("未登录或登录已过期", 401, 401)

    private fun route(req: Req): Reply {
        val p = req.path
        val seg = p.split('/')
        return when {
            // ---- 账号 ----
            p == "/api/auth/send-code" -> sendCode(req)
            p == "/api/app/auth/register" -> register(req)
            p == "/api/app/auth/login" -> login(req)
            p == "/api/user/profile" && req.method == "GET" -> ok(userJson(user(req)))
            p == "/api/user/profile" && req.method == "PUT" -> updateProfile(req)
            p == "/api/upload/avatar" || p == "/api/app/upload/image" -> upload(req)
            p.startsWith("/pages/") -> Reply(text = "<html><body><h1>${seg.last()}</h1></body></html>", type = "text/html; charset=utf-8")
            p.startsWith("/files/") -> files[p.removePrefix("/files/")]?.let { Reply(bytes = it, type = "image/jpeg") }
                ?: Reply(404, "not found", "text/plain")
            // ---- 签到与积分 ----
            p == "/api/user/check-in/status" -> ok(checkInStatus(user(req)))
            p == "/api/user/check-in" -> checkIn(user(req))
            p == "/api/user/points" -> pointsInfo(user(req))
            p == "/api/user/consume-points" -> consumePoints(user(req))
            p == "/api/user/exchange-card" -> exchangeCard(req)
            // ---- 会员 ----
            p == "/api/membership/tiers" -> ok(JsonArray(tiers.map { tierJson(it) }))
            p == "/api/membership/status" -> ok(membershipJson(user(req)))
            p == "/api/membership/exchange-options" -> ok(JsonArray(tiers.filter { it.pointsRequired > 0 }.map {
                buildJsonObject { put("tierId", it.id); put("tierName", it.name); put("pointsRequired", it.pointsRequired); put("durationDays", it.durationDays) }
            }))
            p == "/api/membership/exchange" -> exchangeTier(req)
            // ---- 提示词 ----
            p == "/api/user/prompts" && req.method == "GET" -> user(req).prompts.values.toList().let { items ->
                ok(buildJsonObject { put("items", JsonArray(items)); put("total", items.size); put("page", 1); put("pageSize", 20) })
            }
            p == "/api/user/prompts" && req.method == "POST" -> savePrompt(req, null)
            p.startsWith("/api/user/prompts/") -> when (req.method) {
                "PUT" -> savePrompt(req, seg[4])
                "DELETE" -> { prompt(req, seg[4]); user(req).prompts.remove(seg[4]); ok(message = "删除成功") }
                else -> fail("不支持的方法", 405, 405)
            }
            // ---- 配置与公告 ----
            p == "/api/app/config" -> Reply(text = appConfig().toString())
            p == "/api/app/agreements" -> ok(agreements())
            p == "/api/app/about-items" -> ok(buildJsonObject { put("about_items", aboutItems().toString()) })
            p == "/api/app/settings" -> ok(buildJsonObject {
                put("app_name", "Hanako"); put("app_slogan", "课表与 AI 助手"); put("app_icon", "")
                put("app_version", "4.1.0"); put("about_items", aboutItems().toString())
            })
            p == "/api/app/version/check" -> versionCheck(req)
            p == "/api/app/schools" -> ok(schools())
            // ---- 课表备份与分享 ----
            p == "/api/timetable/backups" && req.method == "POST" -> uploadBackup(req)
            p == "/api/timetable/backups" -> user(req).backups.values.reversed().let { list ->
                ok(buildJsonObject {
                    put("list", JsonArray(list.map { b -> JsonObject(b.filterKeys { it != "fileData" }) }))
                    put("total", list.size); put("page", 1); put("pageSize", list.size.coerceAtLeast(20))
                })
            }
            p.startsWith("/api/timetable/backups/") -> ok(user(req).backups[seg.last()] ?: fail("备份不存在", 404))
            p == "/api/timetable/share" -> createShare(req)
            p == "/api/timetable/share/verify" -> verifyShare(req)
            // ---- 聊天 ----
            p == "/api/app/chat/messages/poll" -> pollRoom(req)
            p == "/api/app/chat/stream" -> chat(req, stream = true)
            p == "/api/app/chat/completions" -> chat(req, stream = false)
            else -> Reply(404, buildJsonObject { put("code", 404); put("message", "接口不存在: $p") }.toString())
        }
    }

    // ---------------------------------------------------------------- 账号

    private fun validEmail(email: String?) = email != null && Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)

    private fun sendCode(req: Req): Reply {
        val email = req.str("email")?.trim()
        if (!validEmail(email)) fail("邮箱格式不正确")
        val type = req.str("type") ?: "register"
        if (type == "register" && users.values.any { it.email == email }) fail("该邮箱已注册")
        val code = (100000..999999).random().toString()
        codes[email!!] = code
        log("验证码 -> $email: $code")
        return ok(message = "验证码已发送")
    }

    private fun register(req: Req): Reply {
        val email = req.str("email")?.trim()
        val password = req.str("password").orEmpty()
        if (!validEmail(email)) fail("邮箱格式不正确")
        if (users.values.any { it.email == email }) fail("该邮箱已注册")
        if (password.length < 6) fail("密码长度不能少于6位")
        if (req.str("verificationCode") != codes[email] || codes[email] == null) fail("验证码错误或已过期")
        codes.remove(email)
        val nickname = req.str("nickname")?.takeIf { it.isNotBlank() } ?: email!!.substringBefore('@')
        val u = UserRec("${10000 + users.size + 1}", email!!, password, nickname)
        users[u.id] = u
        return ok(authData(u), "注册成功")
    }

    private fun login(req: Req): Reply {
        val email = req.str("email")?.trim()
        val u = users.values.find { it.email == email && it.password == req.str("password") }
            ?: fail("邮箱或密码错误", 401)
        u.lastLoginAt = now()
        return ok(authData(u), "登录成功")
    }

    private fun authData(u: UserRec): JsonObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.id
        return buildJsonObject { put("user", userJson(u)); put("token", token) }
    }

    private fun userJson(u: UserRec) = buildJsonObject {
        put("id", u.id); put("email", u.email); put("nickname", u.nickname); put("avatar", u.avatar)
        put("points", u.points); put("apiCallCostPerRequest", API_CALL_COST); put("status", 1)
        put("lastLoginAt", u.lastLoginAt); put("createdAt", u.createdAt); put("updatedAt", u.updatedAt)
    }

    private fun updateProfile(req: Req): Reply {
        val u = user(req)
        val nickname = req.jsonBody["nickname"]?.takeIf { it != JsonNull }?.jsonPrimitive?.content
        val avatar = req.jsonBody["avatar"]?.takeIf { it != JsonNull }?.jsonPrimitive?.content
        if (nickname == null && avatar == null) fail("没有要修改的内容")
        if (nickname != null) {
            if (nickname.isBlank()) fail("昵称不能为空")
            if (nickname.length > 20) fail("昵称不能超过20个字符")
            u.nickname = nickname.trim()
        }
        if (avatar != null) u.avatar = avatar
        u.updatedAt = now()
        return ok(userJson(u), "修改成功")
    }

    private fun upload(req: Req): Reply {
        user(req)
        val part = req.form["file"] ?: fail("缺少文件")
        if (part.bytes.isEmpty()) fail("文件为空")
        val name = "${UUID.randomUUID().toString().take(12)}.${part.filename?.substringAfterLast('.', "jpg") ?: "jpg"}"
        files[name] = part.bytes
        return ok(buildJsonObject { put("url", "$baseUrl/files/$name"); put("filename", name) }, "上传成功")
    }

    // ---------------------------------------------------------------- 签到与积分

    private fun streak(u: UserRec): Int {
        var day = LocalDate.now().let { if (it in u.checkIns) it else it.minusDays(1) }
        var n = 0
        while (day in u.checkIns) { n++; day = day.minusDays(1) }
        return n
    }

    private fun checkInStatus(u: UserRec) = buildJsonObject {
        val today = LocalDate.now()
        put("checkedToday", today in u.checkIns)
        put("consecutiveDays", streak(u))
        put("monthCheckIns", u.checkIns.count { it.year == today.year && it.month == today.month })
        put("monthDays", JsonArray((1..today.lengthOfMonth()).map { d ->
            val date = today.withDayOfMonth(d)
            buildJsonObject { put("date", date.toString()); put("checked", date in u.checkIns) }
        }))
    }

    /** Check-in rule: 10 points a day, 2 more for each further day of a streak, up to 7 days (22 points). */
    private fun checkIn(u: UserRec): Reply {
        val today = LocalDate.now()
        if (today in u.checkIns) fail("今日已签到")
        u.checkIns += today
        val days = streak(u)
        val earned = 10 + 2 * (minOf(days, 7) - 1)
        addPoints(u, earned, "check_in", "每日签到（连续${days}天）")
        return ok(buildJsonObject { put("pointsEarned", earned); put("consecutiveDays", days); put("totalPoints", u.points) }, "签到成功")
    }

    private fun addPoints(u: UserRec, amount: Int, type: String, description: String) {
        u.points += amount
        u.transactions.add(0, buildJsonObject {
            put("id", ++seq); put("type", type); put("amount", amount); put("balance", u.points)
            put("description", description); put("createdAt", now())
        })
    }

    private fun pointsInfo(u: UserRec) = ok(buildJsonObject {
        put("points", u.points); put("apiCallCostPerRequest", API_CALL_COST)
        put("recentTransactions", JsonArray(u.transactions.take(20)))
    })

    private fun consumePoints(u: UserRec): Reply {
        if (u.points < API_CALL_COST) fail("积分不足", 402)
        addPoints(u, -API_CALL_COST, "consume", "AI 调用")
        return ok(buildJsonObject { put("consumed", API_CALL_COST); put("totalPoints", u.points) })
    }

    private fun exchangeCard(req: Req): Reply {
        val u = user(req)
        val key = req.str("cardKey")?.trim().orEmpty()
        if (key.isEmpty()) fail("请输入卡密")
        val points = cardKeys.remove(key) ?: fail("卡密无效或已被使用")
        addPoints(u, points, "card", "卡密兑换")
        return ok(buildJsonObject { put("pointsAdded", points); put("totalPoints", u.points) }, "兑换成功")
    }

    // ---------------------------------------------------------------- 会员

    private fun tierJson(t: Tier) = buildJsonObject {
        put("id", t.id); put("name", t.name); put("level", t.level); put("dailyLimit", t.dailyLimit)
        put("modelAccess", JsonArray(t.models.map(::JsonPrimitive))); put("priority", t.level)
        put("features", buildJsonObject {
            put("customPrompt", t.promptCount > 0); put("promptCount", t.promptCount)
            put("promptMaxWords", t.promptMaxWords); put("exportPrompt", t.exportPrompt); put("bindModel", t.bindModel)
        })
    }

    /** The user's tier now: a bought tier falls back to 0 once it has expired. */
    private fun tierOf(u: UserRec): Tier {
        if (u.tierId != 0 && u.tierExpireAt?.isBefore(LocalDateTime.now()) == true) {
            u.tierId = 0; u.tierSource = "free"
        }
        return tiers.first { it.id == u.tierId }
    }

    private fun usageToday(u: UserRec): Int {
        if (u.usageDay != LocalDate.now()) { u.usageDay = LocalDate.now(); u.dailyUsage = 0 }
        return u.dailyUsage
    }

    private fun membershipJson(u: UserRec) = tierOf(u).let { t ->
        buildJsonObject {
            put("tierId", t.id); put("tierName", t.name); put("level", t.level); put("source", u.tierSource)
            put("expireAt", if (t.id == 0) null else u.tierExpireAt?.toString()); put("dailyUsage", usageToday(u))
            put("dailyLimit", t.dailyLimit); put("isExpired", false)
        }
    }

    /** Pays a tier's price in points; the same tier extends its time, a higher one replaces it. */
    private fun exchangeTier(req: Req): Reply {
        val u = user(req)
        val tier = tiers.find { it.id == req.jsonBody["tierId"]?.jsonPrimitive?.intOrNull && it.pointsRequired > 0 }
            ?: fail("会员等级不存在")
        val current = tierOf(u)
        if (tier.level < current.level) fail("当前会员等级更高，无需兑换")
        if (u.points < tier.pointsRequired) fail("积分不足，需要 ${tier.pointsRequired} 积分", 402)
        addPoints(u, -tier.pointsRequired, "exchange", "兑换${tier.name}")
        val from = if (current.id == tier.id) u.tierExpireAt ?: LocalDateTime.now() else LocalDateTime.now()
        u.tierId = tier.id; u.tierSource = "points"; u.tierExpireAt = from.plusDays(tier.durationDays.toLong()).withNano(0)
        return ok(buildJsonObject {
            put("tierId", tier.id); put("tierName", tier.name); put("expireAt", u.tierExpireAt.toString()); put("remainingPoints", u.points)
        }, "兑换成功")
    }

    // ---------------------------------------------------------------- 提示词

    private fun prompt(req: Req, id: String) = user(req).prompts[id] ?: fail("提示词不存在", 404)

    private fun savePrompt(req: Req, id: String?): Reply {
        val u = user(req)
        val t = tierOf(u)
        val name = req.str("name")?.trim().orEmpty()
        val content = req.str("content").orEmpty()
        if (t.promptCount == 0) fail("当前会员等级不支持自定义提示词", 403)
        if (name.isEmpty()) fail("名称不能为空")
        if (content.isBlank()) fail("内容不能为空")
        if (content.length > t.promptMaxWords) fail("内容不能超过${t.promptMaxWords}字")
        val old = id?.let { prompt(req, it) }
        if (old == null && u.prompts.size >= t.promptCount) fail("提示词数量已达上限（${t.promptCount}个）", 403)
        val pid = id ?: "p${++seq}"
        val saved = buildJsonObject {
            put("id", pid); put("name", name); put("content", content); put("isDefault", false)
            put("bindModelId", old?.get("bindModelId") ?: JsonNull); put("wordCount", content.length)
            put("auditStatus", "approved"); put("createdAt", old?.get("createdAt") ?: JsonPrimitive(now())); put("updatedAt", now())
        }
        u.prompts[pid] = saved
        return ok(saved, if (id == null) "创建成功" else "保存成功")
    }

    // ---------------------------------------------------------------- 配置与公告

    /** Remote config (not wrapped): one provider served by [ModelStandIn]; echo-pro is for tiers 1 and 2. */
    internal fun appConfig() = buildJsonObject {
        put("providers", buildJsonArray {
            add(buildJsonObject {
                put("id", ModelStandIn.PROVIDER_ID); put("name", "Hanako"); put("kind", "OPENAI_COMPATIBLE")
                put("chatModel", "echo-chat"); put("visionModel", "echo-vision")
                put("favoriteModels", JsonArray(listOf("echo-chat", "echo-pro").map(::JsonPrimitive))); put("enabled", true)
            })
        })
        put("models", JsonArray(listOf(Triple("pro", "TEXT", "[1,2]"), Triple("chat", "TEXT", "0"), Triple("vision", "VISION", "0")).map {
            buildJsonObject {
                put("id", "model-${it.first}"); put("purpose", it.second); put("providerId", ModelStandIn.PROVIDER_ID)
                put("model", "echo-${it.first}"); put("tierId", it.third)
            }
        }))
        put("assistants", buildJsonArray {
            add(buildJsonObject { put("id", "general"); put("name", "通用助手"); put("prompt", "你是一个乐于助人的助手，请简洁地回答问题。"); put("tierId", 0) })
            add(buildJsonObject { put("id", "tutor"); put("name", "学习助手"); put("prompt", "你是一位耐心的老师，请分步骤讲解题目。"); put("tierId", 1) })
        })
    }

    private fun aboutItems() = buildJsonArray {
        add(buildJsonObject { put("name", "使用帮助"); put("url", "$baseUrl/pages/help") })
        add(buildJsonObject { put("name", "意见反馈"); put("url", "$baseUrl/pages/feedback") })
    }

    private fun agreements() = buildJsonObject {
        listOf("service" to "用户协议", "privacy" to "隐私政策", "complaint" to "投诉指引", "guidelines" to "社区规范").forEach { (k, title) ->
            put(k, buildJsonObject { put("title", title); put("content", "$title（本机替代服务器提供的示例文本）") })
        }
        put("contact", buildJsonObject { put("title", "联系我们"); put("content", "support@localhost") })
    }

    private fun versionCheck(req: Req): Reply {
        val code = (req.query["versionCode"] ?: req.query["version_code"] ?: req.str("versionCode"))?.toIntOrNull()
            ?: fail("缺少版本号")
        return ok(buildJsonObject {
            put("has_update", code < LATEST_VERSION_CODE); put("force_update", false); put("version_name", "4.1.0")
            put("update_title", "新版本 4.1.0"); put("update_content", "课表与对话体验优化"); put("download_url", "$baseUrl/pages/download")
        })
    }

    private fun schools() = JsonArray(listOf(
        Triple("示例大学", "undergraduate", "zhengfang"), Triple("示例理工学院", "undergraduate", "qiangzhi"),
        Triple("示例研究生院", "postgraduate", "zhengfang"),
    ).mapIndexed { i, (name, category, system) ->
        buildJsonObject {
            put("id", i + 1); put("name", name); put("category", category); put("system", system)
            put("url", "$baseUrl/pages/school/${i + 1}")
        }
    })

    // ---------------------------------------------------------------- 课表备份与分享

    private fun uploadBackup(req: Req): Reply {
        val u = user(req)
        val fileName = req.str("fileName")?.trim().orEmpty()
        val data = req.str("fileData").orEmpty()
        if (fileName.isEmpty()) fail("文件名不能为空")
        if (data.isEmpty()) fail("备份内容为空")
        val id = "b${++seq}"
        val t = now()
        u.backups[id] = buildJsonObject {
            put("id", id); put("fileName", fileName); put("fileData", data); put("fileSize", data.length)
            put("createdAt", t); put("updatedAt", t)
        }
        return ok(buildJsonObject { put("id", id); put("fileName", fileName); put("fileSize", data.length) }, "备份成功")
    }

    private fun createShare(req: Req): Reply {
        user(req)
        val courses = req.str("courses").orEmpty()
        val count = runCatching { Json.parseToJsonElement(courses).jsonArray.size }.getOrElse { fail("课程数据格式错误") }
        if (count == 0) fail("没有可分享的课程")
        var code: String
        do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") while (code in shares)
        shares[code] = buildJsonObject { put("courses", courses); put("semesterName", req.str("semesterName")); put("courseCount", count) }
        return ok(buildJsonObject { put("shareCode", code); put("courseCount", count) })
    }

    private fun verifyShare(req: Req): Reply {
        user(req)
        return ok(shares[req.str("shareCode")?.trim()?.uppercase()] ?: fail("分享码不存在或已失效", 404))
    }

    // ---------------------------------------------------------------- 聊天

    private fun pollRoom(req: Req): Reply {
        user(req)
        val list = rooms[req.query["roomId"] ?: fail("缺少 roomId")].orEmpty()
        val after = req.query["afterId"]?.toIntOrNull() ?: 0
        return ok(JsonArray(list.filter { it["id"]!!.jsonPrimitive.content.toInt() > after }))
    }

    private fun chat(req: Req, stream: Boolean): Reply {
        val u = user(req)
        val form = req.form
        val messages = runCatching { json.parseToJsonElement(form["messages"]!!.text).jsonArray }.getOrNull()
        if (messages.isNullOrEmpty()) fail("messages 不能为空", 400, 400)
        val model = form["model"]?.text.orEmpty()
        lastChatModel = model
        val tier = tierOf(u)
        val allowed = appConfig()["models"]!!.jsonArray.map { it.jsonObject }.find { it["model"]?.jsonPrimitive?.content == model }
            ?.get("tierId")?.jsonPrimitive?.content?.takeIf { it != "0" }
        if (allowed != null && Json.parseToJsonElement(allowed).jsonArray.none { it.jsonPrimitive.intOrNull == tier.id }) {
            fail("当前会员等级无法使用模型 $model", 403, 403)
        }
        if (usageToday(u) >= tier.dailyLimit) fail("今日对话次数已用完", 429, 429)
        u.dailyUsage++
        val images = form["imageUrls"]?.let { runCatching { json.parseToJsonElement(it.text).jsonArray.size }.getOrNull() } ?: 0
        val tools = form["tools"] != null
        return if (stream) Reply(stream = ModelStandIn.streamFrames(model, messages, images, tools))
        else ok(buildJsonObject { put("content", ModelStandIn.complete(messages, images, tools)) })
    }
}
