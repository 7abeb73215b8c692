// Stand-in for the panel server, used by the tests and the README's start command: an in-process
// HTTP server on 127.0.0.1 that answers the app's admin/api/*.php endpoints from the state in
// stubs/stub-data.json, reading and writing the app's own DTO classes with the app's Moshi.
package ro.valdatra.stub

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import ro.valdatra.app.data.net.CmdRequest
import ro.valdatra.app.data.net.CmdResolvedDto
import ro.valdatra.app.data.net.CmdResponse
import ro.valdatra.app.data.net.DerivedFlagsDto
import ro.valdatra.app.data.net.DevicesSummaryDto
import ro.valdatra.app.data.net.ElementDto
import ro.valdatra.app.data.net.ElementTypeDto
import ro.valdatra.app.data.net.ElementsResponse
import ro.valdatra.app.data.net.HistoryEventDto
import ro.valdatra.app.data.net.HistoryResponse
import ro.valdatra.app.data.net.IoDto
import ro.valdatra.app.data.net.IosResponse
import ro.valdatra.app.data.net.LiveCurrResponse
import ro.valdatra.app.data.net.LiveDeviceStateDto
import ro.valdatra.app.data.net.LiveEventDto
import ro.valdatra.app.data.net.LiveEventsResponse
import ro.valdatra.app.data.net.LiveInputStateDto
import ro.valdatra.app.data.net.LiveIoStateDto
import ro.valdatra.app.data.net.LiveStatusResponse
import ro.valdatra.app.data.net.LoginRequest
import ro.valdatra.app.data.net.LoginResponse
import ro.valdatra.app.data.net.MeResponse
import ro.valdatra.app.data.net.PanelInfoDto
import ro.valdatra.app.data.net.PanelListItemDto
import ro.valdatra.app.data.net.PanelsResponse
import ro.valdatra.app.data.net.UserDto
import ro.valdatra.app.data.net.ZoneDto
import ro.valdatra.app.data.net.ZonesResponse
import ro.valdatra.app.data.net.ZonesSummaryDto

/**
 * Every answer is HTTP 200 with ok=false and an error code on failure ("unauthorized",
 * "unknown_panel", "invalid_credentials", "bad_request", "bad_command", "bad_address",
 * "not_found"), since the app turns a non-2xx status into "network_error".
 */
class StubServer(dataFile: File = File("stubs/stub-data.json")) {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val data = requireNotNull(moshi.adapter(StubData::class.java).fromJson(dataFile.readText()))

    val email: String = data.account.email
    val password: String = data.account.password

    private val lock = Any()
    private val random = SecureRandom()
    private val tokens = HashSet<String>()
    private var lastHistoryId = 0L
    private val history = data.panels.associate { it.id to expand(it.history) }
    private val live = data.panels.associate { p -> p.id to p.liveEvents.toMutableList() }
    private var lastLiveId = data.panels.flatMap { it.liveEvents }.maxOfOrNull { it.id } ?: 0L
    private var lastCmdId = 0L
    @Volatile private var server: HttpServer? = null

    /** Starts on a free port, if not started yet, and returns the base URL. */
    fun start(): String {
        val s = server ?: synchronized(lock) {
            server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
                it.createContext("/admin/api/", ::handle)
                it.start()
                server = it
            }
        }
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() {
        // Not under the lock: stop waits for the dispatcher thread, which may be waiting for it.
        server?.stop(0)
        server = null
    }

    fun revokeTokens() = synchronized(lock) { tokens.clear() }

    // ── HTTP plumbing ─────────────────────────────────────────────────────

    private class Fail(val code: String) : Exception(code)

    private class Req(val q: Map<String, String>, val body: String)

    /** What an endpoint answers, and how it answers a failure with its own response class. */
    private class Route(val run: (Req) -> Any, val fail: (String, Long?) -> Any)

    private val routes: Map<String, Route> = mapOf(
        "and_login.php" to Route(::login) { e, _ -> LoginResponse(false, error = e) },
        "me.php" to Route({ MeResponse(true, user()) }) { e, _ -> MeResponse(false, error = e) },
        "and_panels.php" to Route({ panels() }) { e, _ -> PanelsResponse(false, error = e) },
        "and_elements.php" to Route(::elements) { e, _ -> ElementsResponse(false, error = e) },
        "and_ios.php" to Route(::ios) { e, _ -> IosResponse(false, error = e) },
        "and_zones.php" to Route(::zones) { e, _ -> ZonesResponse(false, error = e) },
        "and_cmd.php" to Route(::cmd) { e, _ -> CmdResponse(false, error = e) },
        "and_panel_live_status.php" to Route(::liveStatus) { e, id -> LiveStatusResponse(false, id ?: 0L, error = e) },
        "and_panel_live_curr.php" to Route(::liveCurr) { e, id -> LiveCurrResponse(false, id, error = e) },
        "and_panel_history.php" to Route(::panelHistory) { e, id -> HistoryResponse(false, id, error = e) },
        "and_panel_live_events.php" to Route(::liveEvents) { e, id -> LiveEventsResponse(false, e, id) },
    )

    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/admin/api/")
        val q = query(ex.requestURI.rawQuery)
        val req = Req(q, ex.requestBody.use { it.readBytes().decodeToString() })
        val route = routes[name]
        var status = 200
        val reply: Any = if (route == null) {
            status = 404
            MeResponse(false, error = "unknown_endpoint")
        } else try {
            synchronized(lock) {
                if (name != "and_login.php" && !authorized(ex)) throw Fail("unauthorized")
                route.run(req)
            }
        } catch (f: Fail) {
            route.fail(f.code, q["panel_id"]?.toLongOrNull())
        } catch (e: RuntimeException) {
            e.printStackTrace()
            status = 500
            route.fail("server_error", q["panel_id"]?.toLongOrNull())
        }
        val bytes = moshi.adapter<Any>(reply.javaClass).toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Accepts "Authorization: Bearer <t>" or "X-Api-Token: <t>" (the app sends both). */
    private fun authorized(ex: HttpExchange): Boolean {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        return listOfNotNull(bearer, ex.requestHeaders.getFirst("X-Api-Token")?.trim()).any { it in tokens }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }

    private fun Req.str(key: String): String? = q[key]?.trim()?.takeIf { it.isNotEmpty() }
    private fun Req.int(key: String): Int? = str(key)?.let { it.toIntOrNull() ?: throw Fail("bad_request") }
    private fun Req.long(key: String): Long? = str(key)?.let { it.toLongOrNull() ?: throw Fail("bad_request") }
    private fun Req.panel(): Panel = panel(q["panel_id"]?.trim()?.toLongOrNull())

    private fun panel(id: Long?): Panel = data.panels.find { it.id == id } ?: throw Fail("unknown_panel")

    private fun <T : Any> parse(body: String, type: Class<T>): T =
        try { moshi.adapter(type).fromJson(body) } catch (e: IOException) { null } catch (e: JsonDataException) { null }
            ?: throw Fail("bad_request")

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    // ── Auth and topology ─────────────────────────────────────────────────

    private fun login(r: Req): LoginResponse {
        val req = parse(r.body, LoginRequest::class.java)
        val a = data.account
        if (!req.email.trim().equals(a.email, ignoreCase = true) || req.password != a.password) {
            throw Fail("invalid_credentials")
        }
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens += token
        return LoginResponse(true, token, user = user())
    }

    private fun user() = data.account.let {
        UserDto(it.id, it.companyId, it.siteId, it.email, it.name, it.name, it.phone, it.isAdmin, active = true, forceChange = false)
    }

    private fun info(p: Panel): PanelInfoDto {
        val site = data.sites.find { it.id == p.siteId }
        val company = data.companies.find { it.id == site?.companyId }
        return PanelInfoDto(p.id, p.name, p.serial, p.model, site?.id, site?.name, company?.id, company?.name)
    }

    private fun panels(): PanelsResponse {
        val list = data.panels.map { p ->
            val i = info(p)
            PanelListItemDto(p.id, p.name, p.serial, p.model, p.ip, i.siteId, i.siteName, i.companyId, i.companyName)
        }
        return PanelsResponse(true, list, list.size)
    }

    // ── Zones, elements, IOs ──────────────────────────────────────────────

    private fun zones(r: Req): ZonesResponse {
        val p = r.panel()
        val state = r.str("state")
        val disabled = r.int("disabled")?.let { it != 0 }
        val list = p.zones
            .filter { (state == null || it.state.equals(state, true)) && (disabled == null || it.disabled == disabled) }
            .map { ZoneDto(it.zoneNo, it.state, it.disabled, description = it.description) }
        return ZonesResponse(true, info(p), list, list.size)
    }

    private fun elements(r: Req): ElementsResponse {
        val p = r.panel()
        val line = r.int("line_no")
        val state = r.str("state")
        val list = p.elements
            .filter { (line == null || it.lineNo == line) && (state == null || it.state.equals(state, true)) }
            .map { e ->
                val own = p.ios.filter { it.parentLineNo == e.lineNo && it.parentElementNo == e.elementNo }
                ElementDto(
                    e.lineNo, e.elementNo, e.klass, e.state, zoneNo = e.zoneNo, zoneDesc = zoneDesc(p, e.zoneNo),
                    typeCode = e.typeCode, typeName = e.typeName, serialNr = e.serialNr, description = e.description,
                    type = ElementTypeDto(e.family, own.count { it.direction == "input" }, own.count { it.direction == "output" }),
                )
            }
        return ElementsResponse(true, info(p), list, list.size)
    }

    private fun ios(r: Req): IosResponse {
        val p = r.panel()
        val dir = r.str("direction")
        val line = r.int("line_no")
        val el = r.int("element_no")
        val nr = r.int("io_nr")
        val state = r.str("state")
        val nonNormal = r.int("only_non_normal") == 1
        val list = p.ios.filter {
            (dir == null || it.direction.equals(dir, true)) && (line == null || it.lineNo == line) &&
                (el == null || it.parentElementNo == el) && (nr == null || it.ioNr == nr) &&
                (state == null || it.state.equals(state, true)) && (!nonNormal || it.state != "normal")
        }.map { io ->
            val parent = parentOf(p, io)
            IoDto(
                io.direction, io.ioAddr, io.lineNo, io.state, ioNr = io.ioNr, name = io.name,
                parentKind = if (parent != null) "element" else "panel", parentLineNo = io.parentLineNo,
                parentElementNo = io.parentElementNo, parentName = parent?.description, zoneNo = parent?.zoneNo,
                zoneDesc = zoneDesc(p, parent?.zoneNo), parentTypeCode = parent?.typeCode,
                parentTypeName = parent?.typeName, parentSerialNr = parent?.serialNr,
            )
        }
        return IosResponse(true, info(p), list, list.size)
    }

    private fun parentOf(p: Panel, io: Io) =
        p.elements.find { it.lineNo == io.parentLineNo && it.elementNo == io.parentElementNo }

    private fun zoneDesc(p: Panel, zoneNo: Int?) = p.zones.find { it.zoneNo == zoneNo }?.description

    // ── Live state, computed from the current zone, element and IO states ─

    private val fireStates = setOf("fire", "alarm")

    private fun liveDevices(p: Panel) = p.elements.filter { it.state != "normal" }
        .map { LiveDeviceStateDto(it.lineNo, it.elementNo, it.klass.orEmpty(), it.state, it.description) }

    private fun activeInputs(p: Panel) = p.ios.filter { it.direction == "input" && it.state != "normal" }.map { io ->
        val parent = parentOf(p, io)
        LiveInputStateDto(
            io.lineNo, io.ioAddr, io.state, label = io.name, ioNr = io.ioNr, name = io.name,
            parentLineNo = io.parentLineNo, parentElementNo = io.parentElementNo,
            parentName = parent?.description, zoneNo = parent?.zoneNo,
        )
    }

    private fun liveStatus(r: Req): LiveStatusResponse {
        val p = r.panel()
        val states = (p.zones.map { it.state } + p.elements.map { it.state } + p.ios.map { it.state }).toSet()
        val events = live.getValue(p.id)
        val el = p.elements
        return LiveStatusResponse(
            ok = true, panelId = p.id, panel = info(p),
            zones = ZonesSummaryDto(
                p.zones.size, p.zones.count { it.state in fireStates }, p.zones.count { it.state == "prealarm" },
                p.zones.count { it.disabled },
            ),
            devices = DevicesSummaryDto(
                el.size, el.count { it.state in fireStates }, el.count { it.state == "prealarm" },
                el.count { it.state == "fault" }, el.count { it.state == "disabled" }, el.count { it.state == "test" },
                p.ios.count { it.direction == "output" && it.state == "active" },
            ),
            derived = DerivedFlagsDto(
                fire = states.any { it in fireStates }, fault = "fault" in states,
                disabled = "disabled" in states || p.zones.any { it.disabled }, test = "test" in states,
                service = "service" in states, ack = events.isNotEmpty() && events.all { it.acknowledged },
            ),
            liveDevices = liveDevices(p),
            activeInputs = activeInputs(p),
            liveIos = p.ios.filter { it.state != "normal" }.map { io ->
                val parent = parentOf(p, io)
                LiveIoStateDto(
                    io.direction, io.ioAddr, io.lineNo, io.state, ioNr = io.ioNr, name = io.name,
                    parentKind = if (parent != null) "element" else "panel", parentLineNo = io.parentLineNo,
                    parentElementNo = io.parentElementNo, parentName = parent?.description, zoneNo = parent?.zoneNo,
                )
            },
            serverTimeMs = System.currentTimeMillis(),
        )
    }

    private fun liveCurr(r: Req): LiveCurrResponse {
        val p = r.panel()
        val devices = liveDevices(p)
        val inputs = activeInputs(p)
        return LiveCurrResponse(true, p.id, System.currentTimeMillis(), devices, inputs, devices.size, inputs.size)
    }

    // ── History and live events ───────────────────────────────────────────

    private fun expand(h: HistorySeed): MutableList<HistoryEventDto> = MutableList(h.count) { i ->
        val t = h.templates[i % h.templates.size]
        val ts = h.startMs + i * h.stepMs
        HistoryEventDto(
            ++lastHistoryId, ts, iso(ts), t.kind, t.severity, t.entityType, category = t.kind, text = t.text,
            zoneNo = t.zoneNo, lineNo = t.lineNo, addrNo = t.addrNo, ioAddr = t.ioAddr, newState = t.newState,
            source = "panel",
        )
    }

    /** Newest first; nextBeforeId is the last returned id when older matching events remain. */
    private fun panelHistory(r: Req): HistoryResponse {
        val p = r.panel()
        val limit = (r.int("limit") ?: 100).coerceIn(1, 500)
        val before = r.long("before_id")
        val from = r.long("from_ms")
        val to = r.long("to_ms")
        val kinds = r.str("types")?.split(',')?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }?.toSet()
        val matching = history.getValue(p.id).asReversed().filter {
            (before == null || it.id < before) && (from == null || it.tsMs >= from) && (to == null || it.tsMs <= to) &&
                (kinds.isNullOrEmpty() || it.kind in kinds)
        }
        val page = matching.take(limit)
        val next = if (matching.size > limit) page.last().id else null
        return HistoryResponse(true, p.id, info(p), page.size, next, System.currentTimeMillis(), page)
    }

    private fun liveEvents(r: Req): LiveEventsResponse {
        val p = r.panel()
        val limit = (r.int("limit") ?: 200).coerceIn(1, 1000)
        val since = r.long("since_ms")
        val list = live.getValue(p.id).filter { since == null || it.tsMs > since }
            .sortedWith(compareBy<LiveEventDto>({ -it.tsMs }, { -it.id })).take(limit)
        return LiveEventsResponse(true, null, p.id, System.currentTimeMillis(), list.maxOfOrNull { it.tsMs }, list.size, list)
    }

    /** Adds a history event and a live event for a command just carried out. */
    private fun record(
        p: Panel, kind: String, entity: String, text: String, zoneNo: Int? = null, lineNo: Int? = null,
        addrNo: Int? = null, ioAddr: Int? = null, old: String? = null, new: String? = null,
    ) {
        val now = System.currentTimeMillis()
        val off = kind == "disable"
        history.getValue(p.id) += HistoryEventDto(
            ++lastHistoryId, now, iso(now), kind, if (off) "warning" else "info", entity, category = kind,
            text = text, zoneNo = zoneNo, lineNo = lineNo, addrNo = addrNo, ioAddr = ioAddr, oldState = old,
            newState = new, source = "app",
        )
        live.getValue(p.id) += LiveEventDto(
            ++lastLiveId, now, if (off) "DISABLED" else "RESTORE", if (off) "WARNING" else "INFO", zoneNo, text,
            acknowledged = kind == "ack",
        )
    }

    // ── Commands ──────────────────────────────────────────────────────────

    private fun cmd(r: Req): CmdResponse {
        val c = parse(r.body, CmdRequest::class.java)
        val p = panel(c.panelId)
        val command = c.command?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val resolved = when (command) {
            "ack" -> {
                live.getValue(p.id).replaceAll { it.copy(acknowledged = true) }
                record(p, "ack", "panel", "Alarms acknowledged")
                CmdResolvedDto(p.id, command = "ack", resolvedFrom = "command")
            }
            "reset" -> {
                val zones = p.zones.filter { it.state in fireStates || it.state == "prealarm" }
                val elements = p.elements.filter { it.state in fireStates || it.state == "prealarm" }
                zones.forEach { it.state = "normal" }
                elements.forEach { it.state = "normal" }
                record(p, "reset", "panel", "Panel reset: ${zones.size} zone(s), ${elements.size} element(s) back to normal")
                CmdResolvedDto(p.id, command = "reset", resolvedFrom = "command")
            }
            null -> toggle(p, c)
            else -> throw Fail("bad_command")
        }
        return CmdResponse(true, ++lastCmdId, action = command ?: c.action?.trim()?.lowercase(), resolved = resolved)
    }

    /** Disable sets "disabled"; enable puts a disabled item back to "normal" and leaves others as they are. */
    private fun toggle(p: Panel, c: CmdRequest): CmdResolvedDto {
        val action = c.action?.trim()?.lowercase()
        if (action != "enable" && action != "disable") throw Fail("bad_command")
        val off = action == "disable"
        fun switched(old: String) = if (off) "disabled" else if (old == "disabled") "normal" else old
        return when (c.target?.trim()?.lowercase()) {
            "zone" -> {
                val no = c.zoneNo ?: throw Fail("bad_address")
                val z = p.zones.find { it.zoneNo == no } ?: throw Fail("not_found")
                val old = z.state
                z.state = switched(old)
                z.disabled = off
                record(p, action, "zone", "Zone $no (${z.description}) ${action}d", zoneNo = no, old = old, new = z.state)
                CmdResolvedDto(p.id, "zone", zoneNo = no, resolvedFrom = "zoneNo")
            }
            "element" -> {
                if (c.lineNo == null || c.elementNo == null) throw Fail("bad_address")
                val e = p.elements.find { it.lineNo == c.lineNo && it.elementNo == c.elementNo } ?: throw Fail("not_found")
                val old = e.state
                e.state = switched(old)
                record(
                    p, action, "element", "Element L${e.lineNo}/E${e.elementNo} (${e.description}) ${action}d",
                    zoneNo = e.zoneNo, lineNo = e.lineNo, addrNo = e.elementNo, old = old, new = e.state,
                )
                CmdResolvedDto(p.id, "element", lineNo = e.lineNo, elementNo = e.elementNo, zoneNo = e.zoneNo, resolvedFrom = "lineNo+elementNo")
            }
            "io" -> {
                val dir = c.direction?.trim()?.lowercase()?.takeIf { it == "input" || it == "output" } ?: throw Fail("bad_address")
                val (io, from) = when {
                    c.lineNo != null && c.elementNo != null && c.ioNr != null -> p.ios.find {
                        it.direction == dir && it.parentLineNo == c.lineNo && it.parentElementNo == c.elementNo && it.ioNr == c.ioNr
                    } to "lineNo+elementNo+ioNr"
                    c.ioAddr != null -> p.ios.find { it.direction == dir && it.ioAddr == c.ioAddr } to "ioAddr"
                    else -> throw Fail("bad_address")
                }
                if (io == null) throw Fail("not_found")
                val old = io.state
                io.state = switched(old)
                val zoneNo = parentOf(p, io)?.zoneNo
                record(
                    p, action, "io", "${dir.replaceFirstChar { it.uppercase() }} ${io.ioAddr} (${io.name}) ${action}d",
                    zoneNo = zoneNo, lineNo = io.lineNo, addrNo = io.parentElementNo, ioAddr = io.ioAddr, old = old, new = io.state,
                )
                CmdResolvedDto(
                    p.id, "io", lineNo = io.parentLineNo, elementNo = io.parentElementNo, zoneNo = zoneNo,
                    direction = dir, ioAddr = io.ioAddr, ioNr = io.ioNr, resolvedFrom = from,
                )
            }
            else -> throw Fail("bad_command")
        }
    }
}
