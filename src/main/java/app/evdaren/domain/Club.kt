package app.evdaren.domain

/**
 * A club with an optional abbreviation and code.
 */
data class Club(val name: String, val abbr: String = "", val code: String = "") {
    /**
     * Short badge label (explicit [abbr] preferred, else the first three
     * ASCII letters of [name], upper-cased).
     */
    val badge: String
        get() = abbr.ifBlank {
            // Digits, punctuation and non-ASCII letters are skipped: "St. Mary's" gives "STM"; a
            // name with none gives an empty badge.
            name.filter { it in 'A'..'Z' || it in 'a'..'z' }.take(3).uppercase()
        }
}
