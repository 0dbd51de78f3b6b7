package app.evdaren

/** The sheets that can be opened from setup, each with its title. */
enum class SetupSheet(val title: String) {
    /**
     * values() and ordinal follow this declaration order.
     */
    DATE("Date"),
    START("Starts"),
    END("Ends"),
    LENGTH("Round length"),
    COUNTDOWN("Countdown reminder"),
    VENUE("Venue"),
    RULES("Tournament rules"),
}
