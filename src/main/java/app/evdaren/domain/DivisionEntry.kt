package app.evdaren.domain

/**
 * One division entry. [level] selects the division; [teams] is the team
 * count; [roundMins] is an optional round length in minutes; [name] is an
 * optional custom display label.
 */
data class DivisionEntry(
    val level: String,
    val teams: Int = 0,
    val roundMins: Int? = null,
    val name: String? = null
) {
    /** Display label: the custom name when not blank, else the division's label. */
    val label: String get() = name?.takeIf { it.isNotBlank() } ?: (Division.byLevel(level)
        ?: Division.ADVANCED).label
}
