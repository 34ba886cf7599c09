/*
 * One relapse: id, note, epoch-millisecond time and cigarette amount.
 */
package model

data class Relapse(val id: String, val comment: String, val time: Long, val amount: Long)
