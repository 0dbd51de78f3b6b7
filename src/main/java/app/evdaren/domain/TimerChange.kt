package app.evdaren.domain

/** New round timers together with a message describing the change. */
data class TimerChange(
    val timers: Map<Int, RoundTimer>,
    val message: String,
)
