package app.evdaren.domain

/** Output of the draw generator: rounds (1-based) + schedule end time. */
data class GeneratedDraw(
    val rounds: List<Round>,
    val endTime: String, // "HH:MM"
) {
    /**
     * True when no round could be built.
     */
    val isEmpty get() = rounds.isEmpty()
}
