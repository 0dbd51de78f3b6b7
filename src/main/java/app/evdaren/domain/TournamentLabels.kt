package app.evdaren.domain

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A list row's title: "Wednesday 16 December 2026" for "2026-12-16"; a date that does not parse stays as stored. */
fun dayLabel(date: String): String =
    runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.UK)) }
        .getOrDefault(date)

/** A list row's subtitle: the clubs met ("A v B") and the venue, "A v B · Riverside"; no clubs leaves the venue alone. */
fun tournamentSubtitle(t: Tournament, venue: String): String {
    val clubs = t.clubs.joinToString(" v ") { it.name }
    return if (clubs.isBlank()) venue else "$clubs · $venue"
}
