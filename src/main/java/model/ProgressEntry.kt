/*
 * A progress milestone: title, description, image resource and hour count.
 */
package model

data class ProgressEntry(val title: String, val description: String, val imageResource: Int, val hours: Int)
