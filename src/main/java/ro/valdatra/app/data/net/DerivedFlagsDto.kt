/*
 * Holds six status flags, each defaulting to false, so any omitted flag reads as off.
 */
package ro.valdatra.app.data.net

data class DerivedFlagsDto(
    val fire: Boolean = false,
    val fault: Boolean = false,
    val disabled: Boolean = false,
    val test: Boolean = false,
    val service: Boolean = false,
    val ack: Boolean = false
)
