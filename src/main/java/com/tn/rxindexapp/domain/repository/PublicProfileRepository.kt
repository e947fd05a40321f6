package com.tn.rxindexapp.domain.repository

import com.tn.rxindexapp.domain.model.PublicProfile
import com.tn.rxindexapp.domain.model.SpecialtyCatalogue
import kotlinx.coroutines.flow.Flow

/** The doctor's public profile: the specialty catalogue and the doctor's pick from it. */
interface PublicProfileRepository {
    /** The cached catalogue: the seed until a refresh lands. */
    fun observeSpecialties(): Flow<SpecialtyCatalogue>

    /** Fetches the server's catalogue into the cache. */
    suspend fun refreshSpecialties()

    /** The stored pick. */
    fun observeProfile(): Flow<PublicProfile>

    /** Stores the pick with its label, then pushes it; true when pushed. */
    suspend fun chooseSpecialty(key: String, other: String): Boolean
}
