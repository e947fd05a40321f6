/*
 * Maps specialty keys to display labels. linkedMapOf keeps SEED in insertion order, so the picker
 * order is the order written here. On SEED, labelFor("surgery") gives "Surgery" and
 * labelFor("ent") gives "ent".
 */
package com.tn.rxindexapp.domain.model

/** The specialties the picker offers, key → label, in picker order. */
data class SpecialtyCatalogue(val specialties: Map<String, String>) {

    /** The label of [key]; the key itself when the catalogue lacks it. */
    fun labelFor(key: String): String = specialties[key] ?: key

    companion object {
        /** The built-in list shown until the server's catalogue arrives. */
        val SEED = SpecialtyCatalogue(
            linkedMapOf(
                "medicine" to "Medicine",
                "cardiology" to "Cardiology",
                "pediatrics" to "Pediatrics",
                "gynecology" to "Gynecology",
                "surgery" to "Surgery",
                "other" to "Other",
            ),
        )
    }
}
