package app.evdaren.domain

/**
 * Court state codes.
 */
object CourtState {
    /**
     * Plain compile-time Int constants, inlined at each use.
     */
    const val FREE = 0

    const val IN_PLAY = 1

    const val ABSENT = 2
}
