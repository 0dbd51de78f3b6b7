package app.evdaren

/** Top-level tab order. */
enum class Tab { SETUP, DRAW, LIVE, RANKS }
