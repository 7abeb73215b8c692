package ro.valdatra.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Simple in-memory debug bus for the Android app.
 */
object DebugBus {
  private const val MAX_LINES = 80

  private val _lines = MutableStateFlow<List<String>>(emptyList())
  val lines: StateFlow<List<String>> = _lines

  /**
   * Append a log line (keeps the last N lines so the UI stays light).
   */
  fun log(msg: String) {
    // Keeps the newest 80 lines; when full, each new line drops the oldest. The read-then-write is
    // not atomic, so concurrent calls can lose a line.
    _lines.value = (_lines.value + msg).takeLast(MAX_LINES)
  }

  fun clear() {
    _lines.value = emptyList()
  }
}
