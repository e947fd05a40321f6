/*
 * Keeps each value as a JSON string under its own key in one private SharedPreferences file,
 * mirrored in a StateFlow that Stored loads once at construction and updates on each set. Two
 * LocalStore objects share the file but not the flows. A new one therefore reads what another last
 * set, since apply() updates the preferences in memory at once, but the older object's flows never
 * see the newer one's writes.
 */
package com.tn.rxindexapp.data

import android.content.Context
import com.google.gson.Gson
import com.tn.rxindexapp.domain.model.DoctorProfile
import com.tn.rxindexapp.domain.model.PublicProfile
import com.tn.rxindexapp.domain.model.SpecialtyCatalogue
import com.tn.rxindexapp.domain.model.Verification
import java.lang.reflect.Type
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's local store: each value is JSON (Gson) under its own key of the app's SharedPreferences. */
class LocalStore(context: Context) {
    private val prefs = context.getSharedPreferences("profile_store", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * These must be declared below prefs and gson, because each Stored reads prefs in its
     * initializer and would meet them still unset if declared above.
     */
    val profile = Stored("profile", DoctorProfile::class.java, DoctorProfile.EMPTY)
    val verification = Stored<Verification?>("verification", Verification::class.java, null)
    val specialties = Stored("specialties", SpecialtyCatalogue::class.java, SpecialtyCatalogue.SEED)
    val specialty = Stored("specialty", PublicProfile::class.java, PublicProfile.EMPTY)

    /** One stored value; [flow] is read from the preferences at start and set on each [set]. */
    inner class Stored<T>(private val key: String, type: Type, default: T) {
        private val state = MutableStateFlow(
            prefs.getString(key, null)?.let { gson.fromJson<T>(it, type) } ?: default,
        )
        val flow: StateFlow<T> = state.asStateFlow()

        fun set(value: T) {
            prefs.edit().putString(key, gson.toJson(value)).apply()
            state.value = value
        }
    }
}
