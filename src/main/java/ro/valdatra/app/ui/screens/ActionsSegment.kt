package ro.valdatra.app.ui.screens

/**
 * Private to this file. Each constant carries its display label, so IOS shows "I/O".
 */
private enum class ActionsSegment(val label: String) { ZONES("Zones"), ELEMENTS("Elements"), IOS("I/O") }
