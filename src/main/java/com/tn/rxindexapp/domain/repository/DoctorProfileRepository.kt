/*
 * Declares what the profile screen's view model needs from the data layer: observation of the
 * stored profile and verification, a local update, a sign-in sync, and one push per kind of
 * change. The pushes take values and report only an outcome; none of them hands back an updated
 * profile.
 */
package com.tn.rxindexapp.domain.repository

import com.tn.rxindexapp.domain.model.Chamber
import com.tn.rxindexapp.domain.model.DoctorProfile
import com.tn.rxindexapp.domain.model.Verification
import kotlinx.coroutines.flow.Flow

/** The doctor's profile: stored on the device, synced with and pushed to the profile server. */
interface DoctorProfileRepository {
    /** The doctor's verification as last read from the server; null when there is none. */
    val verification: Flow<Verification?>

    /** The stored profile. */
    fun observeProfile(): Flow<DoctorProfile>

    /** Stores [profile] on the device. */
    suspend fun update(profile: DoctorProfile)

    /** Reads the verification and the profile from the server; a profile it gets is stored. */
    suspend fun syncAfterSignIn(): ProfileSyncResult

    /**
     * Sends the profile's fields; the result tells a save apart from a refused Name/BMDC change
     * under review and from any other failure.
     */
    suspend fun pushProfileFields(profile: DoctorProfile): ProfilePushResult

    /** The server's copy of the created chamber, null on failure. */
    suspend fun pushChamberCreated(chamber: Chamber): Chamber?

    /** Each of these is true when the server took it. */
    suspend fun pushChamberUpdated(chamber: Chamber): Boolean
    suspend fun pushChamberRemoved(id: String): Boolean
    suspend fun pushActiveChamber(id: String): Boolean
}
