package app.evdaren

/**
 * The organiser's dangerous actions, in one place.
 *
 * [destructive] marks the ones that delete data.
 */
enum class DangerAction(
    val title: String,
    val message: String,
    val destructive: Boolean,
) {
    /**
     * Only WIPE and REMOVE set destructive; replacing the draw is not counted as deleting data.
     */
    GENERATE(
        title = "Generate draw",
        message = "This replaces the existing draw and clears every round timer.",
        destructive = false,
    ),
    WIPE(
        title = "Wipe all scores",
        message = "Every score in this tournament is deleted. The draw stays.",
        destructive = true,
    ),
    REMOVE(
        title = "Remove tournament",
        message = "The tournament, its teams, draw and scores are all deleted.",
        destructive = true,
    ),
}
