/*
 * One draw fixture pairing teamA against teamB on court courtIdx.
 */
package app.evdaren.domain

data class Match(val courtIdx: Int, val teamA: String, val teamB: String)
