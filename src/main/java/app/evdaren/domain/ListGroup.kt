package app.evdaren.domain

/** Grouping bucket: today, upcoming or past. */
enum class ListGroup { TODAY, UPCOMING, PAST }
