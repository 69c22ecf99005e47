// Stand-in for the app's backend, the "Warboard server", which can't be had here: a small working server on
// 127.0.0.1 serving exactly the endpoints the app's code calls, its data from stubs/servers/seed.json. Where the app
// holds two versions of a call, both paths are served and the answer carries the fields both parsers read.
package com.obtalor.warboardnative.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.log10
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BackendServer(seed: File) {
    private val sd = Seed(seed)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val pool = Executors.newCachedThreadPool()
    private var base = ""

    /** A request: the groups of its path's pattern, its query and its JSON body. */
    private class Req(val ex: HttpExchange, val g: List<String>, val q: Map<String, String>, val body: JsonObject)
    private class Fail(val code: Int, msg: String) : Exception(msg)

    // ── State ──
    private val tokens = HashMap<String, String>()  // token → player id
    private val calls = HashMap<String, MutableMap<String, Any>>()  // war → target → call
    private val chat = HashMap<String, MutableList<Map<String, Any?>>>()  // war → messages
    private val goals = HashMap<String, Map<String, Any?>>()  // war → goal
    private val roles = HashMap<String, List<String>>()  // faction → broadcast roles
    private val factionKeys = HashMap<String, String>()  // faction → its API key
    private val reports = HashMap<String, JsonObject>()  // player → last bars report
    private val fcmTokens = HashMap<String, String>()  // player → FCM token
    private val attacks = LinkedHashMap<String, JsonElement>()  // attack code → attack
    private val vault = mutableListOf<MutableMap<String, Any?>>()  // vault requests
    private val balances = HashMap<String, Long>()  // player → vault balance
    private val log = mutableListOf<Triple<Long, String, String>>()  // ms, level, line
    private val streams = mutableListOf<Pair<String, OutputStream>>()  // war → SSE stream
    private var nextId = 1
    private var nextVaultId = 1  // vault requests numbered 1, 2, … (the seed's is 1, as in the README's push example)

    init {
        sd.players.forEach { balances[it.id] = it["vault"].long }
        sd.root["wars"].arr.map { it.obj }.forEach { w ->
            w["chat"].arr.map { it.obj }.forEach { message(w["warId"].str, sd.player(it["from"].str)!!, it["text"].str, (sd.t0 - it["minAgo"].long * 60) * 1000) }
        }
        sd.root["vaultRequests"].arr.map { it.obj }.forEach {
            vault += request(sd.player(it["requester"].str)!!, it["amount"].long, it["target"].str, (sd.t0 - it["minAgo"].long * 60) * 1000)
        }
    }

    /** Starts serving; returns the base URL. */
    fun start(): String {
        server.createContext("/", ::handle)
        server.executor = pool
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        return base
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    /** The seed's keys, labelled like "owner Alice (Leader)". */
    fun seedKeys(): List<Pair<String, String>> = sd.players.filter { it["key"].str.isNotEmpty() }
        .map { "${it["label"].str} ${it.name} (${it.pos})" to it["key"].str }

    // ── Routes ──
    private fun route(method: String, path: String, h: (Req) -> Any?) = Triple(method, Regex(path), h)
    private val chatPath = "/api/(?:warboard/war-chat|chat)/([^/]+)"
    private val rolesPath = "/api/(?:warboard/settings/broadcast-roles|broadcast/roles)"
    private val routes = listOf(
        route("POST", "/api/auth(?:/native)?", ::auth),
        route("GET", "/api/factions/([^/]+)/wars") { r ->
            me(r).let { p -> if (p.fid != r.g[1]) throw Fail(403, "Not your faction") else mapOf("wars" to wars(p).map(::warJson)) }
        },
        route("GET", "/api/poll") { r -> poll(war(r, r.q["warId"].orEmpty())) },
        route("GET", "/api/wars/([^/]+)/member-bars") { r -> war(r, r.g[1]); mapOf("myFaction" to mapOf("players" to memberRows(me(r)))) },
        route("POST", "/api/wars/([^/]+)/call") { r -> call(r, r.g[1]) },
        route("POST", "/api/call") { r -> call(r, r.body["warId"].str) },
        route("GET", "/api/wars/([^/]+)/enemy-stats") { r ->
            sd.members(war(r, r.g[1]).enemy).associate { it.id to it["stats"].long }.let { mapOf("stats" to it, "estimates" to it) }
        },
        route("GET", "/api/wars/([^/]+)/travel-(?:times|info)") { r -> travel(war(r, r.g[1])) },
        route("POST", "/api/scout/stat-heatmap") { r -> statHeatmap(me(r), r.body["enemyFactionId"].str) },
        route("GET", "/api/heatmap") { r -> me(r); activityHeatmap(r.q["factionId"].orEmpty()) },
        route("POST", "/api/wars/([^/]+)/notify-full") { r -> shout(r, r.g[1]) },
        route("POST", "/api/broadcast") { r -> shout(r, r.body["warId"].str) },
        route("POST", "/api/wars/([^/]+)/report") { r -> scout(r, r.g[1]) },
        route("POST", "/api/wars/([^/]+)/scout-report") { r -> mapOf("report" to scout(r, r.g[1])) },
        route("GET", "/api/wars/([^/]+)/post-war-report") { r -> postWar(r, r.g[1]) },
        route("POST", "/api/wars/([^/]+)/post-war-report") { r -> mapOf("report" to postWar(r, r.g[1])) },
        route("GET", "/api/warboard/wars/([^/]+)/target") { r -> war(r, r.g[1]); goals[r.g[1]] ?: mapOf("target" to null) },
        route("POST", "/api/warboard/wars/([^/]+)/target") { r -> setGoal(r, r.g[1]) },
        route("POST", "/api/war-target") { r -> setGoal(r, r.body.id) },
        // ── War chat (its live stream, /api/stream, is opened in handle) ──
        route("GET", chatPath) { r -> war(r, r.g[1]); mapOf("messages" to chat[r.g[1]].orEmpty().takeLast(r.q["limit"]?.toIntOrNull() ?: 100)) },
        route("POST", chatPath) { r -> sendChat(r, r.g[1]) },
        route("DELETE", "$chatPath/([^/]+)") { r -> deleteChat(r, r.g[1], r.g[2]) },
        // ── Members' own reports ──
        route("POST", "/api/(?:wars/member/me|me/bars)") { r ->
            reports[me(r).id] = JsonObject(r.body + ("updatedAt" to JsonPrimitive(ms())))
            OK
        },
        route("GET", "/api/factions/member-bars") { r -> mapOf("players" to memberRows(me(r))) },
        route("GET", "/api/faction/bars") { r -> mapOf("memberBars" to memberRows(me(r)).associateBy { it["id"] }) },
        route("POST", "/api/warboard/attacks/native/ingest") { r ->
            me(r)
            attacks.putAll(r.body["attacks"].obj)
            mapOf("ingested" to r.body["attacks"].obj.size)
        },
        // ── Settings ──
        route("GET", rolesPath) { r -> mapOf("roles" to rolesOf(me(r))) },
        route("POST", rolesPath) { r ->
            roles[admin(r).fid] = r.body["roles"].arr.map { it.str.trim().lowercase() }.filter { it.isNotEmpty() }
            OK
        },
        route("GET", "/api/(?:factions/key-status|faction-key/status)") { r ->
            val k = factionKeys[admin(r).fid]
            mapOf("enabled" to (k != null), "stored" to (k != null), "last4" to k?.takeLast(4),
                "message" to if (k != null) "Key ending ${k.takeLast(4)}" else "No faction key stored")
        },
        route("POST", "/api/(?:factions/set-key|faction-key)") { r ->
            val k = r.body["apiKey"].str.trim()
            if (k.length < 10) throw Fail(400, "Key too short")
            factionKeys[admin(r).fid] = k
            OK
        },
        route("POST", "/api/factions/remove-key") { r -> factionKeys.remove(admin(r).fid); OK },
        route("GET", "/api/ff/logs") { r -> owner(r); log.map { (ts, level, msg) -> mapOf("ts" to ts, "level" to level, "msg" to msg) } },
        route("GET", "/api/admin/pm2-logs") { r ->
            owner(r)
            fun text(level: String) = log.filter { it.second == level }.joinToString("\n") { "${Instant.ofEpochMilli(it.first)} ${it.third}" }
            mapOf("out" to text("info"), "err" to text("error"), "timestamp" to ms())
        },
        route("GET", "/api/app/latest") { _ ->
            val u = sd.root["update"].obj
            mapOf("versionCode" to u["versionCode"].long, "versionName" to u["versionName"].str, "url" to "$base/api/app/warboard-${u["versionName"].str}.apk")
        },
        route("GET", "/api/app/warboard-([^/]+)\\.apk") { r -> "Warboard ${r.g[1]} (package stand-in)\n".toByteArray() },
        // ── Faction vault and push registration: these send the Torn key itself ──
        route("GET", "/api/oc/vault-requests") { r -> keyed(r.q["key"]).let { p -> mapOf("requests" to vault.filter { it["faction"] == p.fid }) } },
        route("GET", "/api/oc/vault-balance") { r -> mapOf("balance" to balances[keyed(r.q["key"]).id]) },
        route("POST", "/api/oc/vault-request") { r ->
            val p = keyed(r.body["key"].str)
            val amount = r.body["amount"].long
            val pending = vault.filter { it["requesterId"] == p.id }.sumOf { it["amount"] as Long }
            if (amount <= 0 || amount + pending > balances[p.id]!!) throw Fail(400, "Amount exceeds your vault balance")
            request(p, amount, r.body["target"].str, ms()).also { vault += it }
        },
        route("DELETE", "/api/oc/vault-request/([^/]+)") { r ->
            val p = keyed(r.q["key"])
            val v = vaultRequest(r.g[1], p)
            if (v["requesterId"] != p.id && !isAdmin(p)) throw Fail(403, "Not your request")
            vault.remove(v)
            OK
        },
        route("POST", "/api/oc/vault-request/([^/]+)/claim") { r ->
            val p = keyed(r.body["key"].str)
            if (!isAdmin(p)) throw Fail(403, "Bankers only")
            val v = vaultRequest(r.g[1], p)
            v["claimedBy"]?.let { throw Fail(409, "Already claimed by $it") }
            v.also { it["claimedBy"] = p.name }
        },
        route("POST", "/api/oc/vault-fulfilled") { r ->
            val p = keyed(r.body["key"].str)
            val to = r.body["recipientId"].str
            val v = vault.firstOrNull { it["claimedBy"] == p.name && it["requesterId"] == to && it["amount"] == r.body["amount"].long }
                ?: throw Fail(404, "No such claimed request")
            vault.remove(v)
            balances[to] = balances[to]!! - (v["amount"] as Long)
            OK
        },
        route("POST", "/api/fcm/subscribe") { r ->
            fcmTokens[keyed(r.body["key"].str).id] = r.body["token"].str.ifEmpty { throw Fail(400, "No token") }
            OK
        },
    )

    /** Answers a request by its route (and logs it); a Fail becomes {"error":…} with its code. */
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex.requestURI)
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).obj }.getOrDefault(JsonObject(emptyMap()))
        val (code, out) = synchronized(this) {
            val res = try {
                if (path == "/api/stream") stream(ex, q).let { 200 to null }
                else {
                    val (_, rx, h) = routes.firstOrNull { ex.requestMethod == it.first && it.second.matches(path) } ?: throw Fail(404, "Not found")
                    200 to h(Req(ex, rx.matchEntire(path)!!.groupValues, q, body))
                }
            } catch (e: Fail) {
                e.code to mapOf("error" to e.message)
            } catch (e: Exception) {
                500 to mapOf("error" to e.toString())
            }
            log += Triple(ms(), if (res.first >= 400) "error" else "info", "${ex.requestMethod} $path → ${res.first}")
            res
        }
        if (path != "/api/stream" || code != 200) send(ex, code, out)
    }

    // ── Who asks ──
    /** The player of a Torn key: 401 for an unknown key, 403 outside a signed-up faction. */
    private fun keyed(key: String?): JsonObject {
        val p = sd.byKey(key.orEmpty()) ?: throw Fail(401, "Incorrect API key")
        if (!sd.faction(p)["signedUp"].bool) throw Fail(403, "Access denied: your faction is not signed up")
        return p
    }

    private fun auth(r: Req): Any {
        val p = keyed(r.body["apiKey"].str)
        // The "jwt" handed out is a random UUID, not a signed JSON Web Token, and it never
        // expires; tokens live only in this process's memory.
        val token = UUID.randomUUID().toString()
        tokens[token] = p.id
        val f = sd.faction(p).name
        return mapOf("jwt" to token, "token" to token, "faction" to mapOf("id" to p.fid, "name" to f),
            "player" to mapOf("id" to p.id, "name" to p.name, "position" to p.pos, "playerId" to p.id, "playerName" to p.name,
                "factionId" to p.fid, "factionName" to f, "factionPosition" to p.pos))
    }

    /** The player of the request's Bearer token, or 401. */
    private fun me(r: Req): JsonObject = tokens[r.ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        ?.let(sd::player) ?: throw Fail(401, "Invalid or expired token")

    private fun isAdmin(p: JsonObject) = p.id == OWNER || p.pos.lowercase() in listOf("leader", "co-leader", "war leader", "banker")
    private fun admin(r: Req) = me(r).also { if (!isAdmin(it)) throw Fail(403, "Admins only") }
    private fun owner(r: Req) = me(r).also { if (it.id != OWNER) throw Fail(403, "Owner only") }
    private fun rolesOf(p: JsonObject) = roles[p.fid] ?: sd.faction(p)["broadcastRoles"].arr.map { it.str }

    // ── War ──
    private val JsonObject.pos get() = this["position"].str
    private val JsonObject.our get() = this["ourFaction"].str
    private val JsonObject.enemy get() = this["enemyFaction"].str
    private fun ms() = System.currentTimeMillis()
    private fun wars(p: JsonObject) = sd.root["wars"].arr.map { it.obj }.filter { it.our == p.fid }
    private fun war(r: Req, id: String) = wars(me(r)).firstOrNull { it["warId"].str == id } ?: throw Fail(404, "No such war")
    private fun start(w: JsonObject) = sd.t0 - (w["startedHoursAgo"].num * 3600).toLong()
    private fun hours(w: JsonObject) = (sd.now() - start(w)) / 3600.0
    private fun lead(w: JsonObject) = w["myScore"].long - w["enemyScore"].long
    private fun scores(w: JsonObject) = mapOf("myScore" to w["myScore"].long, "enemyScore" to w["enemyScore"].long)
    private fun enemyName(w: JsonObject) = sd.factions[w.enemy].obj.name

    /** The ranked-war target: the original one for 24 h, then 1 % of it less each hour. */
    private fun target(w: JsonObject): Long = w["origTarget"].long.let { o ->
        if (hours(w) <= 24) o else (o - o * (hours(w) - 24) / 100).toLong().coerceAtLeast(0)
    }
    private fun ended(w: JsonObject) = w["ended"].bool || abs(lead(w)) >= target(w)

    private fun warJson(w: JsonObject) = mapOf("warId" to w["warId"].str, "enemyFactionId" to w.enemy, "enemyFactionName" to enemyName(w),
        "warScores" to scores(w), "chainData" to sd.chain(w.our), "calls" to calls[w["warId"].str].orEmpty(),
        "warStart" to start(w), "warOrigTarget" to w["origTarget"].long, "currentTarget" to target(w), "warEnded" to ended(w),
        "enemyStatuses" to sd.members(w.enemy).associate { e ->
            val (state, desc, end) = sd.status(e)
            e.id to mapOf("name" to e.name, "level" to e["level"].long, "status" to state, "description" to desc,
                "until" to if (end > 0) end - sd.now() else 0L, "activity" to e["activity"].str)
        })

    private fun poll(w: JsonObject): Map<String, Any?> {
        // Hours until the falling target meets the lead: the rest of the first 24 h, then the gap over the drop per hour.
        val left = if (ended(w)) 0.0 else (24 - hours(w)).coerceAtLeast(0.0) + (target(w) - abs(lead(w))) / (w["origTarget"].num / 100)
        return mapOf("enemyFactionName" to enemyName(w), "warScores" to scores(w), "warEnded" to ended(w), "chainData" to sd.chain(w.our),
            "warEta" to mapOf("currentTarget" to target(w), "hoursRemaining" to left, "preWarPhase" to (hours(w) < 0),
                "etaTimestamp" to ms() + (left * 3_600_000).toLong(), "preDropPhase" to (hours(w) < 24)),
            "warTarget" to goals[w["warId"].str]?.let { mapOf("value" to it["target"]) },
            "ourFactionOnline" to mapOf("count" to sd.members(w.our).count { it["activity"].str == "online" }))
    }

    private fun call(r: Req, warId: String): Any {
        val p = me(r)
        val tid = r.body["targetId"].str
        if (sd.members(war(r, warId).enemy).none { it.id == tid }) throw Fail(404, "Not a target of this war")
        val c = calls.getOrPut(warId) { LinkedHashMap() }
        val by = (c[tid] as? Map<*, *>)?.get("calledBy") as? Map<*, *>
        if (by != null && by["id"] != p.id) throw Fail(409, "Already called by ${by["name"]}")
        when (r.body["action"].str) {
            "call" -> c[tid] = mapOf("calledBy" to mapOf("id" to p.id, "name" to p.name), "isDeal" to r.body["isDeal"].bool)
            "uncall" -> c.remove(tid)
            else -> throw Fail(400, "Unknown action")
        }
        return OK
    }

    private fun setGoal(r: Req, warId: String): Any {
        val p = admin(r)
        war(r, warId)
        val t = r.body["target"].long
        if (t <= 0) goals.remove(warId) else goals[warId] = mapOf("target" to t, "value" to t, "setByName" to p.name, "timestampMs" to ms())
        return OK
    }

    /** The enemy's travellers: seconds to landing and where, in both parsers' fields. */
    private fun travel(w: JsonObject) = sd.members(w.enemy).filter { sd.status(it).first == "Traveling" }.associate { e ->
        val (_, desc, end) = sd.status(e)
        val dest = e["status"].obj["destination"].str
        e.id to mapOf("seconds" to end - sd.now(), "description" to desc, "dest" to dest, "destination" to dest, "name" to e.name,
            "factionId" to e.fid, "etaArriveAt" to end * 1000, "landingAt" to end * 1000, "returning" to desc.startsWith("Returning"),
            "method" to "standard")
    }.let { mapOf("times" to it, "travels" to it) }

    /** Hit quality by stat bucket (⌊log10 stats⌋): for each of our buckets against each of theirs, the share of pairs we out-stat. */
    private fun statHeatmap(p: JsonObject, enemyFactionId: String): Any {
        fun bucket(m: JsonObject) = log10(m["stats"].num.coerceAtLeast(1.0)).toInt()
        val pairs = sd.members(p.fid).flatMap { o ->
            sd.members(enemyFactionId).map { e -> Triple(bucket(o), bucket(e), o["stats"].num > e["stats"].num) }
        }
        return mapOf("cells" to pairs.groupBy { it.first to it.second }.map { (k, v) ->
            val rate = v.count { it.third } * 100 / v.size
            mapOf("ours" to k.first, "theirs" to k.second, "total" to v.size, "winRate" to rate, "estimatedWR" to rate, "canHit" to (rate >= 50))
        })
    }

    /** Members online per weekday and hour (UTC), from each member's usual hours in the seed. */
    private fun activityHeatmap(factionId: String): Any {
        val ms = sd.members(factionId)
        val day = (0..23).associate { h ->
            "$h" to mapOf("total" to ms.count { m -> m["activeHours"].arr.any { it.long == h.toLong() } }, "samples" to ms.size, "membersTotal" to ms.size)
        }
        return mapOf("heatmap" to (0..6).associate { "$it" to day })
    }

    // ── Reports ──
    /** The scout report from the seed (and the enemy estimates sent): sides, tiers, activity, top ends, safe hits, a plan. */
    private fun scout(r: Req, warId: String): Map<String, Any?> {
        val w = war(r, warId)
        val est = (r.body["enemyEstimates"] ?: r.body["estimates"]).obj.mapValues { (_, v) -> (v.obj["ffs"] ?: v.obj["total"]).long }
        fun stats(m: JsonObject) = est[m.id] ?: m["stats"].long
        fun free(m: JsonObject) = sd.status(m).first == "Okay"
        fun online(ms: List<JsonObject>) = ms.count { it["activity"].str == "online" }
        fun tier(m: JsonObject) = stats(m).let { n -> if (n >= 5e9) "S" else if (n >= 1e9) "A" else if (n >= 2.5e8) "B" else if (n >= 5e7) "C" else "D" }
        fun pl(m: JsonObject) = mapOf("id" to m.id, "name" to m.name, "level" to m["level"].long, "statsFormatted" to short(stats(m)),
            "source" to if (m.id in est) "estimate" else "seed", "statusState" to sd.status(m).first, "isAvailable" to free(m))
        fun List<JsonObject>.pls(n: Int = 5) = take(n).map(::pl)
        val ours = sd.members(w.our).sortedByDescending(::stats)
        val theirs = sd.members(w.enemy).sortedByDescending(::stats)
        fun both(f: (String, List<JsonObject>) -> Any) = mapOf("our" to f(w.our, ours), "enemy" to f(w.enemy, theirs))
        val farm = theirs.filter { stats(it) < stats(ours.first()) }  // enemies our strongest out-stats
        val (ourSum, theirSum) = ours.sumOf(::stats) to theirs.sumOf(::stats)
        return mapOf(
            "warOverview" to both { fid, ms ->
                sd.factions[fid].obj.let { f -> listOf("respect", "bestChain", "age").associateWith { f[it].long } + mapOf("name" to f.name, "memberCount" to ms.size) }
            } + ("hasEstimates" to est.isNotEmpty()),
            "statTiers" to both { _, ms -> ms.groupingBy(::tier).eachCount() },
            "activity" to both { _, ms ->
                listOf("online", "idle", "offline").associateWith { a -> ms.count { it["activity"].str == a } } +
                    ("activeCombatRoster" to ms.count { it["activity"].str != "offline" && free(it) })
            },
            "topEnd" to mapOf("matchups" to (0 until minOf(5, ours.size, theirs.size)).map { i ->
                val (a, b) = stats(ours[i]) to stats(theirs[i])
                mapOf("rank" to i + 1, "ours" to pl(ours[i]), "theirs" to pl(theirs[i]), "advantage" to if (a > b * 1.1) "ours" else if (b > a * 1.1) "theirs" else "even")
            }),
            "safeHits" to mapOf(
                "thresholds" to listOf("S", "A", "B", "C", "D").map { t ->
                    val tt = theirs.filter { tier(it) == t }
                    mapOf("label" to "Tier $t", "desc" to "${tt.size} of theirs", "ourCount" to ours.count { o -> tt.all { stats(o) > stats(it) } },
                        "enemyFarmable" to tt.count { it in farm })
                },
                "ourCanHitPct" to ours.count { o -> theirs.any { stats(o) > stats(it) } } * 100 / ours.size,
                "enemyFarmablePct" to farm.size * 100 / theirs.size),
            "battlePlan" to mapOf("warPhase" to if (ended(w)) "ended" else if (hours(w) < 24) "pre-drop" else "drop",
                "opening" to mapOf("description" to "Chain on the free enemies we out-stat", "chainTargets" to farm.filter(::free).reversed().pls(),
                    "ourChainers" to ours.filter(::free).pls()),
                "midWar" to mapOf("description" to "Keep the weaker enemies in hospital", "permaTargets" to farm.pls()),
                "endgame" to mapOf("description" to "Watch their strongest hitters", "enemyThreats" to theirs.pls(3), "ourHitters" to ours.pls(3)),
                "ignore" to (theirs - farm.toSet()).pls(), "keyPermaTargets" to farm.pls(3)),
            "winProbability" to ourSum * 100 / (ourSum + theirSum).coerceAtLeast(1),
            "winReasoning" to listOf("Battle stats ${short(ourSum)} vs ${short(theirSum)}", "Online ${online(ours)} vs ${online(theirs)}",
                "Score ${w["myScore"].long} – ${w["enemyScore"].long}, target ${target(w)}"),
            "generatedAt" to ms())
    }

    /** The post-war report (flat, as the app lists it): scores, and our members' hits on the enemy since the war began. */
    private fun postWar(r: Req, warId: String): Map<String, Any?> {
        val w = war(r, warId)
        val enemies = sd.members(w.enemy).map { it.id }
        val hits = attacks.values.map { it.obj }.filter { it["timestamp_started"].long >= start(w) && it["defender_id"].str in enemies }
        fun respect(hs: List<JsonObject>) = "%.2f".format(hs.sumOf { it["respect_gain"].num })
        val hitters = sd.members(w.our).map { m -> m.name to hits.filter { it["attacker_id"].str == m.id } }.filter { it.second.isNotEmpty() }
            .sortedByDescending { it.second.size }.joinToString { (n, hs) -> "$n ${hs.size} (${respect(hs)})" }
        return scores(w) + mapOf("enemyFactionName" to enemyName(w), "result" to if (!ended(w)) "in progress" else if (lead(w) > 0) "won" else "lost",
            "durationHours" to "%.1f".format(hours(w)), "hits" to hits.size, "respect" to respect(hits), "calls" to calls[warId].orEmpty().size,
            "hitters" to hitters.ifEmpty { "none reported" })
    }

    // ── Members ──
    /** Our members' last reported bars, cooldowns and status (the seed's until a member reports), in both parsers' fields. */
    private fun memberRows(p: JsonObject) = sd.members(p.fid).map { m ->
        val rep = reports[m.id]
        val bars = m["bars"].obj.mapValues { (_, v) -> mapOf("current" to v.arr[0].long, "maximum" to v.arr[1].long) } +
            rep?.get("bars").obj.filterValues { it is JsonObject }
        val (state, _, end) = sd.status(m)
        val st = rep?.get("status")?.obj
        val dest = m["status"].obj["destination"].str
        mapOf("id" to m.id, "name" to m.name, "bars" to bars) + listOf("life", "energy", "nerve", "happy").associateWith { bars[it] } + mapOf(
            "cooldowns" to (rep?.get("cooldowns") ?: m["cooldowns"].obj.mapValues { sd.left(it.value.long) }),
            "status" to (st?.get("state")?.str ?: state), "until" to (st?.get("until")?.long ?: end),
            "statsFormatted" to short(m["stats"].long), "travel" to dest.takeIf { state == "Traveling" },
            "loc" to if (state == "Traveling" || state == "Abroad") dest else "Torn", "updatedAt" to (rep?.get("updatedAt")?.long ?: (sd.t0 * 1000)))
    }

    // ── Chat, shouts and the live stream ──
    private fun sendChat(r: Req, warId: String): Any {
        val p = me(r)
        war(r, warId)
        val text = r.body["message"].str.ifBlank { r.body["text"].str }.trim().ifEmpty { throw Fail(400, "Empty message") }
        return message(warId, p, text, ms()).also { push(warId, it + ("type" to "chat_message")) }
    }

    private fun message(warId: String, p: JsonObject, text: String, ts: Long) =
        mapOf("id" to "m${nextId++}", "ts" to ts, "playerId" to p.id, "playerName" to p.name, "factionPosition" to p.pos, "text" to text)
            .also { chat.getOrPut(warId) { mutableListOf() } += it }

    private fun deleteChat(r: Req, warId: String, msgId: String): Any {
        val p = me(r)
        war(r, warId)
        val m = chat[warId]?.firstOrNull { it["id"] == msgId } ?: throw Fail(404, "No such message")
        if (!isAdmin(p) && m["playerId"] != p.id) throw Fail(403, "Admins only")
        chat[warId]!!.remove(m)
        push(warId, mapOf("type" to "chat_deleted", "msgId" to msgId))
        return OK
    }

    /** A shout from a position in the broadcast roles (or the owner), pushed to the war's streams. */
    private fun shout(r: Req, warId: String): Any {
        val p = me(r)
        war(r, warId)
        if (p.id != OWNER && p.pos.lowercase() !in rolesOf(p)) throw Fail(403, "Your position can't send shouts")
        push(warId, mapOf("type" to "global_toast", "message" to r.body["message"].str.ifBlank { throw Fail(400, "Empty message") }, "senderName" to p.name))
        return OK
    }

    /** GET /api/stream?warId=&token= : an SSE stream of the war's chat messages, deletions and shouts, kept open. */
    private fun stream(ex: HttpExchange, q: Map<String, String>) {
        val p = tokens[q["token"]]?.let(sd::player) ?: throw Fail(401, "Invalid or expired token")
        if (wars(p).none { it["warId"].str == q["warId"] }) throw Fail(404, "No such war")
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.apply { write(": connected\n\n".toByteArray()); flush() }
        streams += q["warId"]!! to ex.responseBody
    }

    private fun push(warId: String, event: Map<String, Any?>) {
        val bytes = "data: ${js(event)}\n\n".toByteArray()
        streams.removeAll { (w, out) -> w == warId && runCatching { out.write(bytes); out.flush() }.isFailure }
    }

    // ── Vault ──
    private fun request(p: JsonObject, amount: Long, target: String, createdAt: Long) = mutableMapOf<String, Any?>(
        "id" to "${nextVaultId++}", "requesterId" to p.id, "requesterName" to p.name, "faction" to p.fid,
        "amount" to amount, "target" to target.ifEmpty { "both" }, "createdAt" to createdAt, "claimedBy" to null)

    private fun vaultRequest(id: String, p: JsonObject) = vault.firstOrNull { it["id"] == id && it["faction"] == p.fid } ?: throw Fail(404, "No such request")

    private companion object {
        const val OWNER = "100001"  // the player id the app treats as the owner
        val OK = mapOf("ok" to true)
    }
}
