/*
 * Holds the whole profile as one immutable value, which LocalStore keeps as JSON and the sign-in
 * sync replaces whole. EMPTY is what the store yields before anything was saved.
 */
package com.tn.rxindexapp.domain.model

/** The doctor's profile: identity (Name/BMDC), the other free-typed fields and the chambers. */
data class DoctorProfile(
    val name: String,
    val bmdc: String,
    val degrees: String,
    val designation: String,
    val institute: String,
    val chambers: List<Chamber>,
    val activeChamberId: String,
) {
    companion object {
        /** A blank profile holding the one seed chamber "default", which is active. */
        val EMPTY = DoctorProfile(
            name = "",
            bmdc = "",
            degrees = "",
            designation = "",
            institute = "",
            chambers = listOf(Chamber(id = "default")),
            activeChamberId = "default",
        )
    }
}
