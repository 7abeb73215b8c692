/*
 * Defaults select every HistoryKind and leave both time bounds null.
 */
package ro.valdatra.app.ui

data class HistoryFilters(
    val kinds: Set<HistoryKind> = setOf(
        HistoryKind.Fire,
        HistoryKind.Disable,
        HistoryKind.Enable,
        HistoryKind.Active,
    ),
    val fromMs: Long? = null,
    val toMs: Long? = null,
)
