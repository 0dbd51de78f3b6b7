package app.evdaren

import app.evdaren.domain.COURT_COUNT
import app.evdaren.domain.CourtState

/** A physical venue (nll_locations/{id}): name + a mode for each of 8 courts (missing entries default to 2). */
data class Venue(val name: String, val courts: List<Int>) {
    /** Courts whose mode isn't 2. */
    val playable get() = courts.count { it != CourtState.ABSENT }

    companion object {
        fun from(data: Map<String, Any?>): Venue {
            val raw = data["courts"] as? List<*> ?: emptyList<Any?>()
            val name = data["name"] as? String ?: ""
            // There are always exactly 8 courts. Extra entries are dropped, and gaps or
            // non-numbers become 2, e.g. [1, 3] → [1, 3, 2, 2, 2, 2, 2, 2].
            return Venue(name, List(COURT_COUNT) { (raw.getOrNull(it) as? Number)?.toInt() ?: CourtState.ABSENT })
        }
    }
}
