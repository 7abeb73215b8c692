/*
 * Drives a screen for one panel's zones, elements and IOs. It polls them through
 * PanelActionsRepository on a fixed interval and on demand, and it sends panel commands and
 * enable/disable toggles. All results go into one ActionsUiState flow. Filter setters only edit
 * that state, so they take effect on the next poll, and applyFilters forces one. Each poll merges
 * the fresh lists into the current ones so rows keep their places.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.net.CmdRequest
import ro.valdatra.app.data.net.IoDto
import ro.valdatra.app.data.net.PanelActionsRepository

class ActionsViewModel(
  private val authRepo: AuthRepository,
  private val panelId: Long,
  private val intervalMs: Long = 8000
) : ViewModel() {

  private val repo = PanelActionsRepository(authRepo)

  private val _state = MutableStateFlow(ActionsUiState(loading = true))
  val state: StateFlow<ActionsUiState> = _state.asStateFlow()

  init {
    // This first explicit load runs at the same time as the polling loop started next, so two
    // fetches can overlap at startup.
    viewModelScope.launch { pollOnce(explicit = true) }
    startPolling()
  }

  fun refresh() {
    viewModelScope.launch { pollOnce(explicit = true) }
  }

  private fun startPolling() {
    viewModelScope.launch {
      // The loop ends only when viewModelScope is cancelled. The delay counts from the end of each
      // poll, so with 8000 ms and a 2 s fetch, polls start about 10 s apart.
      while (true) {
        pollOnce(explicit = false)
        delay(intervalMs)
      }
    }
  }

  private suspend fun pollOnce(explicit: Boolean) {
    // Background polls keep the previous error on screen until they finish, while explicit ones
    // clear it at once.
    _state.update { it.copy(loading = true, error = if (explicit) null else it.error) }

    // Filters are read once here, so setter changes made during the fetches apply only to the next
    // poll.
    val f = _state.value.filters

    val (zones, zErr) = repo.fetchZones(panelId)
    val (elements, eErr) = repo.fetchElements(panelId, f.lineNo)
    val (ios, iErr) = repo.fetchIos(
      panelId = panelId,
      direction = f.ioDirection,
      lineNo = f.lineNo,
      elementNo = f.elementNo,
      ioNr = f.ioNr,
      state = f.state,
      onlyNonNormal = if (f.allButNormal) true else null
    )

    // Only one error is shown, checked in zone, element, IO order.
    val firstError = listOfNotNull(zErr, eErr, iErr).firstOrNull()

    _state.update { cur ->
      cur.copy(
        loading = false,
        error = firstError,

        zones = keepOrder(cur.zones, zones) { it.zoneNo },
        elements = keepOrder(cur.elements, elements) { "${it.lineNo}:${it.elementNo}" },
        ios = keepOrder(cur.ios, ios) { "${it.direction.lowercase()}:${it.ioAddr}" },
      )
    }
  }

  /**
   * Merges by key so rows keep their places. Old [A,B,C] and new [C,A,D] give kept [A,C] (B
   * dropped) plus added [D], so [A,C,D]. Kept rows are the new objects, so changed fields still
   * show.
   */
  private fun <T, K> keepOrder(
    oldList: List<T>,
    newList: List<T>,
    key: (T) -> K
  ): List<T> {
    // With nothing shown yet, the server order is taken as it is.
    if (oldList.isEmpty()) return newList

    val oldKeys = oldList.asSequence().map(key).toSet()
    val newMap = newList.associateBy(key)

    val kept = oldList.mapNotNull { newMap[key(it)] }          // păstrează ordinea existentă
    val added = newList.filter { key(it) !in oldKeys }         // append item-ele noi (fără sortare)
    return kept + added
  }

  /**
   * Zero or negative numbers become null, meaning no filter.
   */
  fun setLineNo(v: Int?) { _state.update { it.copy(filters = it.filters.copy(lineNo = v?.takeIf { x -> x > 0 })) } }
  fun setElementNo(v: Int?) { _state.update { it.copy(filters = it.filters.copy(elementNo = v?.takeIf { x -> x > 0 })) } }
  fun setIoNr(v: Int?) { _state.update { it.copy(filters = it.filters.copy(ioNr = v?.takeIf { x -> x > 0 })) } }
  fun setIoDirection(dir: String?) {
    // "INPUT" becomes "input", and any other value such as "both" clears the filter.
    val v = dir?.lowercase()?.takeIf { it == "input" || it == "output" }
    _state.update { it.copy(filters = it.filters.copy(ioDirection = v)) }
  }

  fun setZoneNo(v: Int?) { _state.update { it.copy(filters = it.filters.copy(zoneNo = v?.takeIf { x -> x > 0 })) } }
  /**
   * A blank or whitespace-only state becomes null rather than an empty filter.
   */
  fun setState(state: String?) { _state.update { it.copy(filters = it.filters.copy(state = state?.trim()?.takeIf { x -> x.isNotBlank() })) } }
  fun setAllButNormal(enabled: Boolean) { _state.update { it.copy(filters = it.filters.copy(allButNormal = enabled)) } }
  fun applyFilters() = refresh()

  /**
   * Resets every filter and reloads at once instead of waiting for the next poll.
   */
  fun clearFilters() {
    _state.update { it.copy(filters = ActionsFilters()) }
    refresh()
  }

  // --- panel actions (ack/reset) ---
  fun sendAck() = sendPanelCommand("ack")
  fun sendReset() = sendPanelCommand("reset")

  /**
   * lastCmd is cleared first so an old response is not shown while this one is pending. If two
   * commands overlap, the first to finish clears sending.
   */
  private fun sendPanelCommand(cmd: String) {
    viewModelScope.launch {
      _state.update { it.copy(sending = true, cmdError = null, lastCmd = null) }
      val (resp, err) = repo.sendCmd(CmdRequest(panelId = panelId, command = cmd))
      _state.update { it.copy(sending = false, cmdError = err, lastCmd = resp) }
    }
  }

  // --- enable/disable toggles ---
  fun enableElement(lineNo: Int, elementNo: Int) =
    sendToggle(CmdRequest(panelId = panelId, target = "element", action = "enable", lineNo = lineNo, elementNo = elementNo))

  fun disableElement(lineNo: Int, elementNo: Int) =
    sendToggle(CmdRequest(panelId = panelId, target = "element", action = "disable", lineNo = lineNo, elementNo = elementNo))

  fun enableZone(zoneNo: Int) =
    sendToggle(CmdRequest(panelId = panelId, target = "zone", action = "enable", zoneNo = zoneNo))

  fun disableZone(zoneNo: Int) =
    sendToggle(CmdRequest(panelId = panelId, target = "zone", action = "disable", zoneNo = zoneNo))

  fun enableIo(io: IoDto) = sendToggle(ioToggleReq(io, "enable"))
  fun disableIo(io: IoDto) = sendToggle(ioToggleReq(io, "disable"))

  /**
   * The line/element/number address is used only when all three parent fields are present.
   * Otherwise the IO is addressed by ioAddr, with the lowercased direction in both cases.
   */
  private fun ioToggleReq(io: IoDto, action: String): CmdRequest {
    val dir = io.direction.lowercase()
    val line = io.parentLineNo
    val el = io.parentElementNo
    val nr = io.ioNr

    return if (line != null && el != null && nr != null) {
      CmdRequest(
        panelId = panelId,
        target = "io",
        action = action,
        lineNo = line,
        elementNo = el,
        direction = dir,
        ioNr = nr
      )
    } else {
      // fallback: address the IO by ioAddr
      CmdRequest(
        panelId = panelId,
        target = "io",
        action = action,
        direction = dir,
        ioAddr = io.ioAddr
      )
    }
  }

  /**
   * Works like sendPanelCommand, but then refreshes so the toggled state shows without waiting for
   * the next poll.
   */
  private fun sendToggle(req: CmdRequest) {
    viewModelScope.launch {
      _state.update { it.copy(sending = true, cmdError = null, lastCmd = null) }
      val (resp, err) = repo.sendCmd(req)
      _state.update { it.copy(sending = false, cmdError = err, lastCmd = resp) }
      refresh()
    }
  }
}
