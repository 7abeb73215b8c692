/*
 * Holds one device's line, address, class and state; only label may be null.
 */
package ro.valdatra.app.data.net

data class LiveDeviceStateDto(
    val lineNo: Int = 0,
    val addrNo: Int = 0,
    val klass: String = "",
    val state: String = "",
    val label: String? = null,
)
