/*
 * One achievement's id, texts, image resource and progress value.
 */
package model

data class Achievement(val id: String, val subtitle: String, val title: String, val image: Int, val progress: Long)
