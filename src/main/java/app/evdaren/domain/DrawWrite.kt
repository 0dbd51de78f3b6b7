package app.evdaren.domain

/** Round data and end time to write, with the timers and overrides to clear. */
data class DrawWrite(
    val rounds: Map<String, Map<String, Any?>>,
    val endTime: String,
    val clearedTimers: Map<String, Any?> = emptyMap(),
    val clearedOverrides: Map<String, Any?> = emptyMap(),
)
