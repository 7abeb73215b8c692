package ro.valdatra.app.data.net

// ── Auth ──────────────────────────────────────────────────────────────

data class LoginRequest(
    val email: String,
    val password: String,
    val deviceLabel: String? = null,
)
