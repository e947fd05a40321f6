/*
 * Three outcomes, so a caller can treat the review lock apart from an ordinary failure such as no
 * answer.
 */
package com.tn.rxindexapp.domain.repository

/** The server's verdict on a push of the profile fields. */
sealed interface ProfilePushResult {
    data object Saved : ProfilePushResult

    /** Refused: Name/BMDC can't change while the BMDC is under review. */
    data object LockedWhilePending : ProfilePushResult

    data object Failed : ProfilePushResult
}
