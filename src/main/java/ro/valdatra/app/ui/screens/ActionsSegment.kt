package ro.valdatra.app.ui.screens

/**
 * Internal, since the screen and its list content in other files use it. Each constant carries its
 * display label, so IOS shows "I/O".
 */
internal enum class ActionsSegment(val label: String) { ZONES("Zones"), ELEMENTS("Elements"), IOS("I/O") }
