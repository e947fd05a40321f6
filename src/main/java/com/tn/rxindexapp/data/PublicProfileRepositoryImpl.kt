/*
 * Serves the specialty catalogue and the doctor's pick from LocalStore, refreshes the catalogue
 * from the server, and pushes picks to it.
 */
package com.tn.rxindexapp.data

import com.tn.rxindexapp.domain.model.PublicProfile
import com.tn.rxindexapp.domain.model.SpecialtyCatalogue
import com.tn.rxindexapp.domain.repository.PublicProfileRepository
import kotlinx.coroutines.flow.Flow

/** [PublicProfileRepository] on the [LocalStore] and the profile server. */
class PublicProfileRepositoryImpl(
    private val store: LocalStore,
    private val api: ApiClient,
) : PublicProfileRepository {

    override fun observeSpecialties(): Flow<SpecialtyCatalogue> = store.specialties.flow

    /** Keeps the cached catalogue when the server gives none. */
    override suspend fun refreshSpecialties() {
        val reply = api.call("GET", "specialties")
        if (reply?.ok == true) store.specialties.set(reply.read(SpecialtyCatalogue::class.java))
    }

    override fun observeProfile(): Flow<PublicProfile> = store.specialty.flow

    override suspend fun chooseSpecialty(key: String, other: String): Boolean {
        // The pick is stored before the push and stays even when the push fails. Its label comes
        // from the cached catalogue, so with the seed "cardiology" gets "Cardiology" and an
        // unknown "neurology" keeps "neurology".
        val label = store.specialties.flow.value.labelFor(key)
        store.specialty.set(PublicProfile(key, other, label, hasCustomSpecialty = false))
        return api.call("PUT", "specialty", mapOf("key" to key, "other" to other))?.ok == true
    }
}
