package app.evdaren.domain

/**
 * Top-level app section (Setup / Draw / Live / Ranks).
 */
enum class AppSection {
    /**
     * Reordering these entries changes each one's ordinal value.
     */
    SETUP, DRAW, LIVE, RANKS
}
