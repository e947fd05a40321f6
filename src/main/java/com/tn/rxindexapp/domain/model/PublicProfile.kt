/*
 * Holds the pick as one immutable value stored as JSON; the all-blank EMPTY is the store's default
 * before any pick.
 */
package com.tn.rxindexapp.domain.model

/** The doctor's specialty pick as the public profile shows it. */
data class PublicProfile(
    val specialtyKey: String,
    val otherSpecialty: String,
    val specialtyLabel: String,
    val hasCustomSpecialty: Boolean,
) {
    companion object {
        val EMPTY = PublicProfile("", "", "", false)
    }
}
