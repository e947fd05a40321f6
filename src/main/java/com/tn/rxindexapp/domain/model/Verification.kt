package com.tn.rxindexapp.domain.model

/** The doctor's BMDC verification; a doctor who never asked for one has none (null). */
data class Verification(val status: VerificationStatus)
