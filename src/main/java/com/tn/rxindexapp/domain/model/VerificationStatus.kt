package com.tn.rxindexapp.domain.model

/** Where the review of the doctor's BMDC stands. */
enum class VerificationStatus { Pending, Verified, Rejected }
