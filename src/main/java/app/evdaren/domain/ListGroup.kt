package app.evdaren.domain

/** Grouping bucket: today, upcoming or past. */
enum class ListGroup { TODAY, UPCOMING, PAST }

/** The list group of a tournament dated [date] ("YYYY-MM-DD", compared as strings). */
fun listGroupFor(date: String, today: String): ListGroup = when {
    date == today -> ListGroup.TODAY
    date > today -> ListGroup.UPCOMING
    else -> ListGroup.PAST
}
