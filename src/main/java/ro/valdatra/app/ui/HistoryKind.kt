/*
 * Event kinds, each pairing a lowercase API name with a display label.
 */
package ro.valdatra.app.ui

enum class HistoryKind(val apiName: String, val label: String) {
    Fire("fire", "Fire"),
    Disable("disable", "Disable"),
    Enable("enable", "Enable"),
    Active("active", "Active"),
}
