package app.evdaren.domain

/**
 * Time source in minutes.
 */
fun interface Clock {
    /**
     * Minutes are a Double, so fractional minutes are allowed.
     */
    fun nowMin(): Double
}
