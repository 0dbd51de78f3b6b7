/*
 * Declares three fixed urgency levels, whose declaration order sets each constant's ordinal and
 * compareTo order.
 */
package app.evdaren.domain

enum class Urgency { TIME_SENSITIVE, ACTIVE, PASSIVE }
