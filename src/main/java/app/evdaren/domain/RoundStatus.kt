package app.evdaren.domain

/** Where a round sits relative to the clock (see [roundStatus]). */
enum class RoundStatus { PLAYED, LIVE, NEXT, UPCOMING }
