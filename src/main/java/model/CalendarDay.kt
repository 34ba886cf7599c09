/*
 * One calendar cell; year defaults to 0 and the highlight to off.
 */
package model

data class CalendarDay(val dayText: String, val month: Int, val year: Int = 0, val isHighlighted: Boolean = false)
