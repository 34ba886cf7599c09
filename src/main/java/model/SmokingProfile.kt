/*
 * The saved smoking profile; every field is nullable, and currency, goals and relapses default to
 * null.
 */
package model

data class SmokingProfile(
    var startTime: Long?,
    var dailyCigars: Int?,
    var cigarsPerPack: Int?,
    var packPrice: Float?,
    var yearsSmoking: Float?,
    var currency: String? = null,
    var goals: String? = null,
    var relapses: ArrayList<Relapse>? = null
)
