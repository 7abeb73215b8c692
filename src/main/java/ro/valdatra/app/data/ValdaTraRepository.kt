/*
 * Keeps a Room database and user preferences in step and exposes both as Flows for the rest of the
 * app. Most setters write one preference or table and then append an audit record whose hash
 * chains to the previous record; verifyAuditChain later walks that chain to detect edits. On
 * construction, demo companies, sites, panels, zones and events are seeded when the demo is on and
 * the event table is empty. Only after seeding finishes does the collection of preference changes
 * start, which drives auto-selection of a panel and the start or stop of the random demo event
 * loop.
 */
package ro.valdatra.app.data

import android.content.Context
import androidx.room.withTransaction
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ValdaTraRepository(
    private val appContext: Context,
    internal val db: AppDatabase
) {
    /**
     * SupervisorJob keeps a failure in one launched coroutine (the seed, the prefs collector or
     * the demo loop) from cancelling the others; nothing here cancels the scope itself, only
     * demoJob.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = Prefs(appContext)

    val prefsFlow: Flow<UserPrefs> = prefs.flow

    val allPanels: Flow<List<PanelEntity>> = db.panelDao().observeAllPanels()

    val selectedPanelIdFlow: Flow<Long?> = SelectedPanelIdFlow(prefsFlow)

    fun observePanel(panelId: Long): Flow<PanelEntity?> = db.panelDao().observePanel(panelId)
    fun observeSite(siteId: Long): Flow<SiteEntity?> = db.siteDao().observeSite(siteId)
    fun observeCompany(companyId: Long): Flow<CompanyEntity?> = db.companyDao().observeCompany(companyId)
    fun observeZones(panelId: Long): Flow<List<ZoneEntity>> = db.zoneDao().observeZones(panelId)

    fun observeLiveEvents(panelId: Long): Flow<List<EventEntity>> = db.eventDao().observeLiveEvents(panelId)
    fun observeHistoryEvents(panelId: Long): Flow<List<EventEntity>> = db.eventDao().observeEventsForPanel(panelId)

    fun observeEvent(eventId: Long): Flow<EventEntity?> = db.eventDao().observeEvent(eventId)

    fun observeLatestAudit(limit: Int = 50): Flow<List<AuditLogEntity>> = db.auditDao().observeLatest(limit)

    init {
        // Seed demo data (first run) + start demo loop based on prefs.
        val seed = scope.launch {
            seedDemoDataIfEmpty()
        }

        scope.launch {
            // Every prefs change re-checks the panel selection and the demo loop; setSelectedPanel
            // below writes prefs again, which triggers one more pass with a non-null selection.
            // The first pass waits for the seed, so it finds the seeded panels to pick from.
            seed.join()
            prefsFlow.collect(UserPrefsCollector(this@ValdaTraRepository))
        }
    }

    // Upsert topology (Company/Site/Panel).
    // Audited as sync operation.
    suspend fun upsertTopology(companies: List<CompanyEntity>, sites: List<SiteEntity>, panels: List<PanelEntity>) {
        // Companies are written before sites, and sites before panels, so each row is stored after
        // the rows it refers to by id; the three writes are not in one transaction, and the audit
        // is only appended if all of them return.
        withContext(Dispatchers.IO) {
            if (companies.isNotEmpty()) db.companyDao().upsertAll(companies)
            if (sites.isNotEmpty()) db.siteDao().upsertAll(sites)
            if (panels.isNotEmpty()) db.panelDao().upsertAll(panels)
        }
        // An empty list skips its DAO call but is still audited with a count of 0, e.g.
        // {"companies":0,"sites":2,"panels":0}.
        appendAudit(actor = "system", action = "sync_panels", detailsJson = """{"companies":${companies.size},"sites":${sites.size},"panels":${panels.size}}""")
    }

    /**
     * Recorded with actor "user"; an automatic choice of panel goes through
     * ensureSelectedPanelOrPickFirst instead and is audited as "auto_select_panel" by "system".
     */
    suspend fun setSelectedPanel(panelId: Long) {
        prefs.setSelectedPanel(panelId)
        appendAudit(actor = "user", action = "select_panel", detailsJson = """{"panelId":$panelId}""")
    }

    suspend fun setDemoEnabled(enabled: Boolean) {
        prefs.setDemoEnabled(enabled)
        appendAudit(actor = "user", action = "demo_enabled", detailsJson = """{"enabled":$enabled}""")
    }

    suspend fun setDemoIntervalSec(seconds: Int) {
        prefs.setDemoIntervalSec(seconds)
        appendAudit(actor = "user", action = "demo_interval", detailsJson = """{"seconds":$seconds}""")
    }


    suspend fun setLiveIntervalSec(seconds: Int) {
        prefs.setLiveIntervalSec(seconds)
        appendAudit(actor = "user", action = "live_interval", detailsJson = """{"seconds":$seconds}""")
    }

    suspend fun setActionsIntervalSec(seconds: Int) {
        prefs.setActionsIntervalSec(seconds)
        appendAudit(actor = "user", action = "actions_interval", detailsJson = """{"seconds":$seconds}""")
    }

suspend fun setBioEnabled(enabled: Boolean) {
        prefs.setBioEnabled(enabled)
        appendAudit(actor = "user", action = "bio_enabled", detailsJson = """{"enabled":$enabled}""")
    }

    suspend fun setBioTimeoutMin(minutes: Int) {
        prefs.setBioTimeoutMin(minutes)
        appendAudit(actor = "user", action = "bio_timeout_min", detailsJson = """{"minutes":$minutes}""")
    }

    /**
     * The two biometric timestamp writers and the two last-site writers below are the only setters
     * here that append no audit record.
     */
    suspend fun setBioLastBackgroundAtMs(tsMs: Long) {
        prefs.setBioLastBackgroundAtMs(tsMs)
    }

    suspend fun clearBioLastBackgroundAtMs() {
        prefs.clearBioLastBackgroundAtMs()
    }

    suspend fun setNotifFire(enabled: Boolean) {
        prefs.setNotifFire(enabled)
        appendAudit(actor = "user", action = "notif_fire", detailsJson = """{"enabled":$enabled}""")
    }

    suspend fun setNotifFault(enabled: Boolean) {
        prefs.setNotifFault(enabled)
        appendAudit(actor = "user", action = "notif_fault", detailsJson = """{"enabled":$enabled}""")
    }

    suspend fun setNotifDisable(enabled: Boolean) {
        prefs.setNotifDisable(enabled)
        appendAudit(actor = "user", action = "notif_disable", detailsJson = """{"enabled":$enabled}""")
    }

    suspend fun setNotifIo(enabled: Boolean) {
        prefs.setNotifIo(enabled)
        appendAudit(actor = "user", action = "notif_io", detailsJson = """{"enabled":$enabled}""")
    }

    suspend fun setNotifLastSiteId(siteId: Long) {
        prefs.setNotifLastSiteId(siteId)
    }

    suspend fun clearNotifLastSiteId() {
        prefs.clearNotifLastSiteId()
    }


    /**
     * The audit record is appended only after the DAO call returns, so a throwing acknowledge
     * leaves no "ack_event" entry.
     */
    suspend fun acknowledgeEvent(eventId: Long) {
        db.eventDao().acknowledge(eventId)
        appendAudit(actor = "user", action = "ack_event", detailsJson = """{"eventId":$eventId}""")
    }

    suspend fun replaceServerLiveEvents(panelId: Long, events: List<EventEntity>) {
        // Only rows with source "server_live" are cleared, so demo events for the panel survive a
        // server sync; one transaction, so observers never see them deleted but not reinserted.
        db.withTransaction {
            db.eventDao().deleteBySource(panelId, "server_live")
            if (events.isNotEmpty()) db.eventDao().insertAll(events)
        }
        // Appended after the transaction commits, so a rolled-back sync is never audited.
        appendAudit(actor = "system", action = "sync_live_events", detailsJson = """{"panelId":$panelId,"count":${events.size}}""")
    }

    /**
     * Reads every record in ascending order and checks two things per record: its prevHash equals
     * the previous record's hash, and its hash matches a fresh computation from its stored fields.
     * For example, with three records where the second's detailsJson was edited, the first passes,
     * and the second fails with "Tamper detected at logId=…". The result is returned at the first
     * failure. An empty log yields true with "OK (0 records)".
     */
    suspend fun verifyAuditChain(): Pair<Boolean, String> {
        return withContext(Dispatchers.Default) {
            val list = db.auditDao().getAllAsc()
            // Must equal the seed that appendAudit uses for the first record, or every existing
            // log fails at its first entry.
            var prev = "GENESIS"
            for (e in list) {
                if (e.prevHash != prev) {
                    return@withContext false to "Broken link at logId=${e.logId}: prevHash mismatch"
                }
                val expected = Hashing.computeAuditHash(prev, e.createdAtMs, e.actor, e.action, e.detailsJson)
                if (e.hash != expected) {
                    return@withContext false to "Tamper detected at logId=${e.logId}: hash mismatch"
                }
                prev = e.hash
            }
            true to "OK (${list.size} records)"
        }
    }

    /**
     * Reads only the first prefs emission, so the demo flag is judged once at startup.
     */
    private suspend fun seedDemoDataIfEmpty() {
        val prefs = prefsFlow.first()
        if (!prefs.demoEnabled) return

        // Counts events of any source, so once any event exists (demo, seeded or server), seeding
        // never runs again, even if companies or panels are missing.
        val hasAny = db.eventDao().countAll() > 0
        if (hasAny) return

        val companies = listOf(
            CompanyEntity(companyId = 1, name = "Demo Holding"),
            CompanyEntity(companyId = 2, name = "ACME Industries")
        )

        val sites = listOf(
            SiteEntity(siteId = 1, companyId = 1, name = "Brașov Thread Factory"),
            SiteEntity(siteId = 2, companyId = 1, name = "Brașov Office"),
            SiteEntity(siteId = 3, companyId = 2, name = "Cluj Logistics Hub")
        )

        val panels = listOf(
            PanelEntity(panelId = 1, siteId = 1, name = "Panel 1", ip = "192.168.0.14", model = "Polon 6000"),
            PanelEntity(panelId = 2, siteId = 1, name = "Panel 2", ip = "192.168.0.21", model = "FireClass FC520"),
            PanelEntity(panelId = 3, siteId = 3, name = "Panel 3", ip = "10.0.0.14", model = "Polon 4000")
        )

        // Seed zones per panel
        val zones = buildList {
            // Panel 1: 16 zones
            for (z in 1..16) {
                // Zones 1–5 get named labels and the rest fall back to the number, e.g. z = 6
                // gives "Zonă 6"; with 16 + 8 + 10 this seeds 34 zones.
                add(ZoneEntity(panelId = 1, zoneNo = z, label = when(z){
                    1 -> "Magazie Materii Prime"
                    2 -> "Linie Producție A"
                    3 -> "Linie Producție B"
                    4 -> "Depozit Ambalaje"
                    5 -> "Cameră Tehnică"
                    else -> "Zonă $z"
                }))
            }
            // Panel 2: 8 zones
            for (z in 1..8) {
                add(ZoneEntity(panelId = 2, zoneNo = z, label = when(z){
                    1 -> "Recepție"
                    2 -> "Open Space"
                    3 -> "Sala Ședințe"
                    4 -> "Arhivă"
                    else -> "Zonă $z"
                }))
            }
            // Panel 3: 10 zones (generic)
            for (z in 1..10) add(ZoneEntity(panelId = 3, zoneNo = z, label = "Zonă $z"))
        }

        // Topology is written before zones and events, matching the parent-before-child order of
        // upsertTopology.
        db.companyDao().upsertAll(companies)
        db.siteDao().upsertAll(sites)
        db.panelDao().upsertAll(panels)
        db.zoneDao().upsertAll(zones)

        // Some starter events
        val now = System.currentTimeMillis()
        // The offsets of 9, 7 and 5 minutes before now place the three events in a fixed order in
        // time; only the fault is left unacknowledged.
        val initialEvents = listOf(
            EventEntity(panelId = 1, createdAtMs = now - 9*60*1000, type = EventType.TEST, severity = EventSeverity.INFO, zoneNo = null, message = "Daily test started", acknowledged = true, source = "demo"),
            EventEntity(panelId = 1, createdAtMs = now - 7*60*1000, type = EventType.FAULT, severity = EventSeverity.WARNING, zoneNo = 4, message = "Line 1 / E87 | Z04: Short circuit suspected", acknowledged = false, source = "demo"),
            EventEntity(panelId = 2, createdAtMs = now - 5*60*1000, type = EventType.DISABLED, severity = EventSeverity.INFO, zoneNo = 2, message = "Zone disabled for maintenance", acknowledged = true, source = "demo")
        )
        // Each event is inserted by its own call rather than in a transaction.
        initialEvents.forEach { db.eventDao().insert(it) }

        appendAudit(actor = "system", action = "seed_demo_data", detailsJson = """{"panels":${panels.size}}""")
    }

    /**
     * Does nothing when a panel is already selected or when there are no panels. Otherwise it
     * takes the first panel in the order the DAO returns them. It writes prefs directly rather
     * than via setSelectedPanel, so the audit shows a system action.
     */
    internal suspend fun ensureSelectedPanelOrPickFirst(selected: Long?) {
        if (selected != null) return
        val first = allPanels.first().firstOrNull() ?: return
        prefs.setSelectedPanel(first.panelId)
        appendAudit(actor = "system", action = "auto_select_panel", detailsJson = """{"panelId":${first.panelId}}""")
    }

    /**
     * Only starts or stops the loop. When it is enabled and already running, nothing changes. A
     * new interval still takes effect because runDemoLoop rereads prefs on each pass. A job that
     * ended on its own is no longer active, so the next enabled call launches a fresh one.
     */
    internal fun configureDemoGenerator(enabled: Boolean, intervalSec: Int) {
        val isRunning = demoJob?.isActive == true
        if (!enabled && isRunning) {
            demoJob?.cancel()
            demoJob = null
        } else if (enabled && !isRunning) {
            demoJob = scope.launch {
                runDemoLoop()
            }
        }
    }

    /**
     * Null before the first start and after a stop; may still hold a finished job if runDemoLoop
     * returned by itself.
     */
    private var demoJob: Job? = null

    /**
     * Each pass reads the latest prefs. The loop ends when the demo is disabled or no panel is
     * selected. Between events it waits the configured interval clamped to 2–60 s, e.g. 1 becomes
     * 2000 ms and 90 becomes 60000 ms. Cancelling demoJob stops it at the next suspension point,
     * most often the delay.
     */
    private suspend fun runDemoLoop() {
        while (true) {
            val prefs = prefsFlow.first()
            if (!prefs.demoEnabled) return

            val panelId = prefs.selectedPanelId ?: return
            val event = makeRandomEvent(panelId)
            db.eventDao().insert(event)

            appendAudit(actor = "system", action = "demo_event", detailsJson = """{"panelId":$panelId,"severity":"${event.severity}"}""")

            // Only ALARM raises a notification, and makeRandomEvent pairs ALARM only with FIRE,
            // about one roll in ten.
            if (event.severity == EventSeverity.ALARM) {
                NotificationHelper.notifyEvent(appContext, "VALDATRA ALARM (demo)", event.message)
            }

            val intervalMs = (prefs.demoIntervalSec.coerceIn(2, 60)) * 1000L
            delay(intervalMs)
        }
    }

    private fun makeRandomEvent(panelId: Long): EventEntity {
        val now = System.currentTimeMillis()
        // A roll of 0–99 gives FIRE for 0–9 (10%), FAULT for 10–34, DISABLED for 35–59 and RESTORE
        // for 60–84 (25% each), and TEST for 85–99 (15%); e.g. 42 gives DISABLED with INFO.
        val roll = Random.nextInt(100)
        val (type, severity) = when {
            roll < 10 -> EventType.FIRE to EventSeverity.ALARM
            roll < 35 -> EventType.FAULT to EventSeverity.WARNING
            roll < 60 -> EventType.DISABLED to EventSeverity.INFO
            roll < 85 -> EventType.RESTORE to EventSeverity.INFO
            else -> EventType.TEST to EventSeverity.INFO
        }

        val zoneNo = when (type) {
            EventType.TEST -> null
            else -> Random.nextInt(1, 9) // demo range
        }

        // Pads to two digits, e.g. 3 becomes "03"; it is null only for TEST, whose message does
        // not use it.
        val zTag = zoneNo?.toString()?.padStart(2, '0')
        val message = when (type) {
            EventType.FIRE -> "FIRE alarm at Z$zTag: Smoke detected"
            EventType.FAULT -> "FAULT at Z$zTag: Device trouble"
            EventType.DISABLED -> "Zone Z$zTag disabled"
            EventType.RESTORE -> "Restore at Z$zTag: back to normal"
            EventType.TEST -> "Heartbeat OK (demo)"
        }

        // ALARM events are always created unacknowledged; the other severities are acknowledged
        // about half the time.
        return EventEntity(
            panelId = panelId,
            createdAtMs = now,
            type = type,
            severity = severity,
            zoneNo = zoneNo,
            message = message,
            acknowledged = severity != EventSeverity.ALARM && Random.nextBoolean(),
            source = "demo"
        )
    }

    /**
     * The timestamp is taken before the transaction. That same value is both stored and hashed, so
     * verifyAuditChain recomputes the identical hash from the stored row.
     */
    private suspend fun appendAudit(actor: String, action: String, detailsJson: String) {
        val now = System.currentTimeMillis()
        // The chain link is read and the new record inserted in one transaction, so two appends
        // running at once cannot both read the same last record and give it two successors.
        db.withTransaction {
            val last = db.auditDao().getLastOrNull()
            // The first record in an empty log links to "GENESIS"; each later one links to the
            // hash of the last record read inside this transaction.
            val prevHash = last?.hash ?: "GENESIS"
            val newHash = Hashing.computeAuditHash(prevHash, now, actor, action, detailsJson)
            db.auditDao().insert(
                AuditLogEntity(
                    createdAtMs = now,
                    actor = actor,
                    action = action,
                    detailsJson = detailsJson,
                    prevHash = prevHash,
                    hash = newHash
                )
            )
        }
    }
}
