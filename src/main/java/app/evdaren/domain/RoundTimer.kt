package app.evdaren.domain

/**
 * The shared clock of one round, in minutes from midnight. [startMin] is null
 * until the round starts; [pausedExtraMin] sums the finished pauses, and
 * [pausedSinceMin] marks when the open pause began.
 */
data class RoundTimer(
    val startMin: Double?,
    val pausedExtraMin: Double = 0.0,
    val paused: Boolean = false,
    val pausedSinceMin: Double? = null,
)
