/*
 * Maps each repository call onto LocalStore entries and one or two ApiClient requests. Observation
 * and update go straight to the store's StateFlows, so a collector gets the current value at once.
 * The sign-in sync copies the server's records into the store, while every push only reports the
 * server's verdict and never writes the store. A null Reply, meaning no answer, always counts as
 * failure.
 */
package com.tn.rxindexapp.data

import com.tn.rxindexapp.domain.model.Chamber
import com.tn.rxindexapp.domain.model.DoctorProfile
import com.tn.rxindexapp.domain.model.Verification
import com.tn.rxindexapp.domain.repository.DoctorProfileRepository
import com.tn.rxindexapp.domain.repository.ProfilePushResult
import com.tn.rxindexapp.domain.repository.ProfileSyncResult
import kotlinx.coroutines.flow.Flow

/** [DoctorProfileRepository] on the [LocalStore] and the profile server. */
class DoctorProfileRepositoryImpl(
    private val store: LocalStore,
    private val api: ApiClient,
) : DoctorProfileRepository {

    override val verification: Flow<Verification?> = store.verification.flow

    override fun observeProfile(): Flow<DoctorProfile> = store.profile.flow

    override suspend fun update(profile: DoctorProfile) = store.profile.set(profile)

    /** A 404 on the verification means there is none; with no answer the stored one stays. */
    override suspend fun syncAfterSignIn(): ProfileSyncResult {
        // Beyond the documented cases, any other error code also keeps the stored verification,
        // and the sync's result depends only on the profile read.
        val verification = api.call("GET", "verification")
        if (verification?.ok == true) {
            store.verification.set(verification.read(Verification::class.java))
        } else if (verification?.code == 404) {
            store.verification.set(null)
        }
        val profile = api.call("GET", "profile")
        // A non-2xx code, such as 404 when the server holds no profile, or no answer leaves the
        // stored profile untouched. Otherwise the server's copy replaces it whole, including
        // fields edited on the device.
        if (profile?.ok != true) return ProfileSyncResult.Failed
        store.profile.set(profile.read(DoctorProfile::class.java))
        return ProfileSyncResult.Synced
    }

    override suspend fun pushProfileFields(profile: DoctorProfile): ProfilePushResult {
        val reply = api.call("PUT", "profile", profile)
        return when {
            reply?.ok == true -> ProfilePushResult.Saved
            // The code 423 is taken as the review lock; every other non-2xx code and no answer map
            // to Failed.
            reply?.code == 423 -> ProfilePushResult.LockedWhilePending
            else -> ProfilePushResult.Failed
        }
    }

    /**
     * The reply body is decoded, so the returned chamber carries the server's fields, its id
     * included, and these may differ from the chamber sent.
     */
    override suspend fun pushChamberCreated(chamber: Chamber): Chamber? =
        api.call("POST", "chambers", chamber)?.takeIf { it.ok }?.read(Chamber::class.java)

    override suspend fun pushChamberUpdated(chamber: Chamber): Boolean =
        api.call("PUT", "chambers/${chamber.id}", chamber)?.ok == true

    override suspend fun pushChamberRemoved(id: String): Boolean =
        api.call("DELETE", "chambers/$id")?.ok == true

    override suspend fun pushActiveChamber(id: String): Boolean =
        api.call("PUT", "active-chamber", mapOf("id" to id))?.ok == true
}
