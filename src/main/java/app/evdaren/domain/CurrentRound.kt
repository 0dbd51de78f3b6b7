/*
 * Holds the current round's position among its round windows.
 */
package app.evdaren.domain

data class CurrentRound(val index: Int, val windows: List<RoundWindow>, val over: Boolean) {
    /**
     * A negative index means no round, so window is null.
     */
    val exists: Boolean get() = index >= 0
    val window: RoundWindow? get() = windows.getOrNull(index)
}
