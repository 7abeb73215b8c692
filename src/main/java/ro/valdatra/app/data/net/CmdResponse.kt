/*
 * Reports a command's outcome: ok flag, optional id, slave-id, register and value, action,
 * CmdResolvedDto addressing, error text.
 */
package ro.valdatra.app.data.net

data class CmdResponse(
    val ok: Boolean,

    val cmdId: Long? = null,

    // slave-id and register semantics
    val slaveId: Int? = null,
    val registerNo: Int? = null,
    val value: Int? = null,

    val action: String? = null,
    val resolved: CmdResolvedDto? = null,
    val error: String? = null
)
