/*
 * Holds an element type's family plus nullable integers such as inputs, outputs and sounder.
 */
package ro.valdatra.app.data.net

data class ElementTypeDto(
    val family: String? = null,
    val inputs: Int? = null,
    val outputs: Int? = null,
    val sounder: Int? = null,
    val uv: Int? = null,
    val ir: Int? = null,
    val temp: Int? = null,
    val wireless: Int? = null,
)
