package com.tn.rxindexapp.domain.model

/** One of the doctor's chambers; a fee is null until the doctor sets it. */
data class Chamber(
    val id: String,
    val name: String = "",
    val address: String = "",
    val phone: String = "",
    val hours: String = "",
    val visitFee: Int? = null,
    val followUpFee: Int? = null,
    val reportFee: Int? = null,
)
