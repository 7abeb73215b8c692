// Stand-in for the panel server, used by the tests and the README's start command: the shape of
// stubs/stub-data.json, read with the app's Moshi. Zone, element and IO states are mutable, since
// and_cmd.php changes them; history is described by templates that StubServer expands at load.
package ro.valdatra.stub

import ro.valdatra.app.data.net.LiveEventDto

internal class StubData(
    val account: Account,
    val companies: List<Company>,
    val sites: List<Site>,
    val panels: List<Panel>,
)

internal class Account(
    val id: Long,
    val email: String,
    val password: String,
    val name: String? = null,
    val phone: String? = null,
    val companyId: Long? = null,
    val siteId: Long? = null,
    val isAdmin: Boolean = false,
)

internal class Company(val id: Long, val name: String)

internal class Site(val id: Long, val companyId: Long, val name: String)

internal class Panel(
    val id: Long,
    val name: String,
    val model: String,
    val serial: String? = null,
    val ip: String,
    val siteId: Long,
    val zones: List<Zone>,
    val elements: List<Element>,
    val ios: List<Io>,
    val history: HistorySeed,
    val liveEvents: List<LiveEventDto>,
)

internal class Zone(val zoneNo: Int, val description: String, var state: String, var disabled: Boolean)

internal class Element(
    val lineNo: Int,
    val elementNo: Int,
    val zoneNo: Int? = null,
    val description: String? = null,
    val klass: String? = null,
    val typeCode: Int? = null,
    val typeName: String? = null,
    val family: String? = null,
    val serialNr: Long? = null,
    var state: String,
)

/** An input or output; the parent fields name the line element it belongs to, if any. */
internal class Io(
    val direction: String,
    val ioAddr: Int,
    val lineNo: Int,
    val parentLineNo: Int? = null,
    val parentElementNo: Int? = null,
    val ioNr: Int? = null,
    val name: String? = null,
    var state: String,
)

/** [count] events, the i-th made from templates[i % size] at startMs + i * stepMs. */
internal class HistorySeed(val count: Int, val startMs: Long, val stepMs: Long, val templates: List<HistoryTemplate>)

internal class HistoryTemplate(
    val kind: String,
    val severity: String = "info",
    val entityType: String = "panel",
    val zoneNo: Int? = null,
    val lineNo: Int? = null,
    val addrNo: Int? = null,
    val ioAddr: Int? = null,
    val newState: String? = null,
    val text: String,
)
