/*
 * Groups achievements, in a mutable ArrayList, under one title.
 */
package model

data class AchievementCategory(val title: String, val achievements: ArrayList<Achievement>)
