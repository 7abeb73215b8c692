/*
 * Navigation destinations, each pairing a route string with a display label.
 */
package ro.valdatra.app.ui

sealed class Dest(val route: String, val label: String) {
    data object Live : Dest("live", "Live")
    data object History : Dest("history", "History")
    data object Actions : Dest("actions", "Actions")
    data object Settings : Dest("settings", "Settings")
    data object SettingsPanels : Dest("settings/panels", "Panel selection")
    /**
     * {eventId} is a route argument that must be filled with an event id when navigating.
     */
    data object EventDetail : Dest("event/{eventId}", "Event")
}
