package app.evdaren.domain

/**
 * Playing division. [prefix] followed by "_" starts the ids of the
 * division's teams.
 */
enum class Division(val level: String, val docValue: String, val prefix: String, val label: String) {
    /**
     * Team ids start with the prefix plus an underscore, so "adv_3" maps to ADVANCED.
     */
    ADVANCED("adv", "advanced", "adv", "Advanced"),
    INTERMEDIATE("int", "intermediate", "int", "Intermediate");

    companion object {
        /**
         * A null or unmatched level yields null, and byDocValue behaves the same.
         */
        fun byLevel(level: String?): Division? = entries.firstOrNull { it.level == level }

        fun byDocValue(v: String?): Division? = entries.firstOrNull { it.docValue == v }

        /** Division whose prefix (plus "_") starts [id], or null. */
        fun ofTeamId(id: String): Division? = entries.firstOrNull { id.startsWith(it.prefix + "_") }
    }
}
