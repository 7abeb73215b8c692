/*
 * SHA-256 helpers for chained audit hashes. Each hash covers the previous hash plus its own
 * fields, so changing an earlier entry changes every hash after it.
 */
package ro.valdatra.app.data

import java.security.MessageDigest

object Hashing {

    fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, which gives a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun computeAuditHash(
        prevHash: String,
        createdAtMs: Long,
        actor: String,
        action: String,
        detailsJson: String
    ): String {
        // Deterministic payload format for audit hash
        val payload = listOf(
            prevHash,
            createdAtMs.toString(),
            actor,
            action,
            detailsJson
        ).joinToString("|")
        return sha256Hex(payload)
    }
}
