package app.evdaren.domain

/** Two team indices drawn to meet. */
data class Pairing(val a: Int, val b: Int)
