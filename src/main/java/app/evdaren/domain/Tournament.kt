package app.evdaren.domain

/**
 * The tournament document.
 *
 * - [divList] is the stored per-tournament division config; [divisions] is that
 *   mapped to the known divisions, skipping levels with no match.
 * - [courts] holds one value per court; a court whose value is `1` is in play.
 * - [roundTimers]/[roundStartOverrides] are per-round timing data, keyed by
 *   round number.
 */
data class Tournament(
    val id: String,
    val date: String,
    val locationId: String = "",
    val startTime: String = "10:00",
    val endTime: String? = null,
    val roundMins: Int = 30,
    val organiser: String = "",
    val accessCode: String = "",
    val courts: List<Int> = emptyList(),
    val clubs: List<Club> = emptyList(),
    val divList: List<DivisionEntry> = emptyList(),
    val rules: String = "",
    val roundTimers: Map<Int, RoundTimer> = emptyMap(),
    val roundStartOverrides: Map<Int, Double> = emptyMap(),
) {
    /** The divisions configured for this tournament, in [divList] order. */
    val divisions: List<Division> get() = divList.mapNotNull { Division.byLevel(it.level) }

    /**
     * Matches the name exactly and case-sensitively; if two clubs share a name the first in list
     * order wins, and it returns null when none match.
     */
    fun clubNamed(name: String): Club? = clubs.firstOrNull { it.name == name }

    /** Indices of the courts whose value is `1`. */
    val courtsInPlay: List<Int> get() = courts.withIndex().filter { it.value == CourtState.IN_PLAY }.map { it.index }
}
