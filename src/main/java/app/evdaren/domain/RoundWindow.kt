package app.evdaren.domain

/** A round's computed clock window, in minutes from midnight. */
data class RoundWindow(val startMin: Double, val endMin: Double, val started: Boolean, val paused: Boolean) {
    /** The start as "HH:MM". */
    val start: String get() = formatHhMm(startMin)

    /** The window as "HH:MM – HH:MM". */
    val span: String get() = "$start – ${formatHhMm(endMin)}"
}
