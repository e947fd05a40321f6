/*
 * In DoctorProfileRepositoryImpl, Failed covers both no answer and a non-2xx profile read.
 */
package com.tn.rxindexapp.domain.repository

/** How the sign-in sync went: [Synced] when the server's profile was written to the local store. */
sealed interface ProfileSyncResult {
    data object Synced : ProfileSyncResult
    data object Failed : ProfileSyncResult
}
