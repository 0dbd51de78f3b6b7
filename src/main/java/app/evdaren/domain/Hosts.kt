package app.evdaren.domain

/** The nll_hosts document id for an email: trimmed and lower-cased. */
fun hostKey(email: String): String = email.trim().lowercase()

/** Only the roster's "organiser" role may organise; a missing doc (null) may not. */
fun isOrganiserRole(role: String?): Boolean = role == "organiser"
