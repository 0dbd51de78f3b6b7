package app.evdaren.domain

/** A registered pair. The display [label] is the team NAME if set, else the
 *  non-blank player names joined with " & ". */
data class Team(
    val id: String,
    val name: String = "",
    val player1: String = "",
    val player2: String = "",
    val club: String = "",
    val division: String = "advanced",
) {
    /**
     * With one non-blank player the label is that name alone; with a blank name and no players it
     * is empty.
     */
    val label: String get() = name.ifBlank { listOf(player1, player2).filter { it.isNotBlank() }.joinToString(" & ") }

    /** The number parsed from the [id] suffix after '_', or 0 if there is none. */
    val index: Int get() = id.substringAfter('_').toIntOrNull() ?: 0
}
