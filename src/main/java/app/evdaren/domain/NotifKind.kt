/*
 * Organiser notification event types, each with a dotted string id grouped by round, tournament,
 * draw or match.
 */
package app.evdaren.domain

/** The event types the organiser-notification feed covers. */
enum class NotifKind(val id: String) {
    ROUND_ENDING("round.ending"),
    ROUND_SCORES_MISSING("round.scores_missing"),
    ROUND_COMPLETE("round.complete"),
    TOURNAMENT_TODAY("tournament.today"),
    DRAW_MISSING("draw.missing"),
    MATCH_UPCOMING("match.upcoming"),
    MATCH_BYE("match.bye");
}
