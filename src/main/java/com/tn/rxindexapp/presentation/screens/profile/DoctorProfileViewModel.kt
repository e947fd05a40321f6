package com.tn.rxindexapp.presentation.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tn.rxindexapp.domain.model.Chamber
import com.tn.rxindexapp.domain.model.DoctorProfile
import com.tn.rxindexapp.domain.model.PublicProfile
import com.tn.rxindexapp.domain.model.SpecialtyCatalogue
import com.tn.rxindexapp.domain.model.VerificationStatus
import com.tn.rxindexapp.domain.repository.DoctorProfileRepository
import com.tn.rxindexapp.domain.repository.ProfilePushResult
import com.tn.rxindexapp.domain.repository.ProfileSyncResult
import com.tn.rxindexapp.domain.repository.PublicProfileRepository
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Backs the doctor's profile screen. Every edit is written to the local store through
 * [DoctorProfileRepository] and pushed best-effort; if a push fails the edit is still kept on the
 * device. Field edits are debounced.
 *
 * A verified doctor who changes Name/BMDC is flagged instead of pushed: [identityChangePending]
 * turns true and the change waits for [confirmIdentityChange] or [cancelIdentityChange]. Cancel (and
 * the repository's [ProfilePushResult.LockedWhilePending]) restore the baseline name/BMDC.
 */
class DoctorProfileViewModel(
    internal val repository: DoctorProfileRepository,
    private val publicProfile: PublicProfileRepository,
) : ViewModel() {

    private val _profile = MutableStateFlow(DoctorProfile.EMPTY)
    val profile: StateFlow<DoctorProfile> = _profile.asStateFlow()

    /**
     * Buffered, so a toast sent while no one collects is kept; receiveAsFlow hands each toast to
     * one collector only.
     */
    private val _toast = Channel<String>(Channel.BUFFERED)
    val toast: Flow<String> = _toast.receiveAsFlow()

    /**
     * True while a verified doctor's Name/BMDC edit waits for confirmation; pushes meanwhile send the
     * baseline Name/BMDC instead of the typed ones.
     */
    internal val _identityChangePending = MutableStateFlow(false)
    val identityChangePending: StateFlow<Boolean> = _identityChangePending.asStateFlow()

    /** The specialty catalogue — starts from the seed, then refreshed from the repository. Drives the specialty picker. */
    private val _specialties = MutableStateFlow(SpecialtyCatalogue.SEED)
    val specialties: StateFlow<SpecialtyCatalogue> = _specialties.asStateFlow()

    /** The doctor's specialty pick, observed from the public profile repository. */
    internal val _specialty = MutableStateFlow(PublicProfile.EMPTY)
    val specialty: StateFlow<PublicProfile> = _specialty.asStateFlow()

    private var profileSyncJob: Job? = null
    private val chamberSyncJobs: MutableMap<String, Job> = LinkedHashMap()

    /** The Name/BMDC last loaded or successfully pushed. */
    private var baselineName = ""
    private var baselineBmdc = ""

    internal var verified = false

    /** The last non-blank Name/BMDC typed; [reset] clears them. */
    private var keptName = ""
    private var keptBmdc = ""

    /** Counts local edits so the sign-in sync can tell whether one landed while it was awaited. */
    private var localEditSeq = 0

    init {
        viewModelScope.launch {
            // Only the first emission is taken; later store changes reach the screen only through
            // edits here or the adoption below.
            val initial = repository.observeProfile().first()
            _profile.value = initial
            baselineName = initial.name
            baselineBmdc = initial.bmdc
            keptName = initial.name
            keptBmdc = initial.bmdc
            /**
             * The synced remote copy is adopted only when no local edit landed during the sync;
             * after adoption the baselines reset to the adopted Name/BMDC.
             */
            val editsBefore = localEditSeq
            val result = repository.syncAfterSignIn()
            if (localEditSeq != editsBefore) {
                // A doctor edit landed mid-await: never adopt (it would clobber the screen), but
                // store the local profile and push it.
                repository.update(savable(_profile.value))
                scheduleProfilePush()
            } else if (result is ProfileSyncResult.Synced) {
                // Re-read from the store because the sync writes the remote copy there.
                val adopted = repository.observeProfile().first()
                _profile.value = adopted
                baselineName = adopted.name
                baselineBmdc = adopted.bmdc
                keptName = adopted.name
                keptBmdc = adopted.bmdc
                _identityChangePending.value = false
                // No local edit landed, so the adopted copy stands; a queued push would only send
                // it straight back.
                profileSyncJob?.cancel()
            }
        }

        // Show the cached specialties at once, then refresh them and show the result.
        viewModelScope.launch {
            // Read once, not collected; the catalogue changes only through this refresh.
            _specialties.value = publicProfile.observeSpecialties().first()
            publicProfile.refreshSpecialties()
            _specialties.value = publicProfile.observeSpecialties().first()
        }
        viewModelScope.launch {
            // Follows every repository emission, so the value set in chooseSpecialty stands until
            // the repository emits again.
            publicProfile.observeProfile().collect { _specialty.value = it }
        }
        viewModelScope.launch {
            repository.verification.collect { verification ->
                verified = verification?.status == VerificationStatus.Verified
                /**
                 * A doctor who is no longer verified has no identity change to confirm: the flag
                 * clears and the held-back edit is pushed.
                 */
                if (!verified && _identityChangePending.value) {
                    _identityChangePending.value = false
                    scheduleProfilePush()
                }
            }
        }
    }

    /**
     * A Name/BMDC field cleared mid-edit reverts to the last non-blank value for the *stored*
     * profile — an intermediate blank should never end up as the saved identity. The screen shows
     * what was typed.
     */
    private fun savable(p: DoctorProfile): DoctorProfile {
        val name = p.name.ifBlank { keptName }
        val bmdc = p.bmdc.ifBlank { keptBmdc }
        return p.copy(name = name, bmdc = bmdc)
    }

    private fun edit(transform: (DoctorProfile) -> DoctorProfile) {
        val next = transform(_profile.value)
        // Bumped on every edit, including restores and chamber id swaps, so the sign-in sync in
        // init sees any change made while it was suspended.
        localEditSeq++
        _profile.value = next
        if (next.name.isNotBlank()) keptName = next.name
        if (next.bmdc.isNotBlank()) keptBmdc = next.bmdc
        // Captured before launching, so a later keystroke cannot change what this write stores.
        val stored = savable(next)
        viewModelScope.launch { repository.update(stored) }
    }

    private fun editChamber(id: String, transform: (Chamber) -> Chamber) {
        edit { p -> p.copy(chambers = p.chambers.map { if (it.id == id) transform(it) else it }) }
    }

    /** The "saved on device — will sync" heads-up, surfaced by push failures. */
    internal fun notifySyncFailure() {
        viewModelScope.launch {
            _toast.send("Saved on device — will sync when back online")
        }
    }

    /** A free-typed field (degrees / designation / institute) — persists and pushes. */
    private fun editAndSyncProfile(transform: (DoctorProfile) -> DoctorProfile) {
        edit(transform)
        scheduleProfilePush()
    }

    /**
     * Identity fields (name / BMDC). An unverified doctor's edit is pushed after the debounce. A
     * **verified** doctor's change against the baseline pushes nothing automatically: it raises
     * [identityChangePending] instead; an edit back to the baseline clears the flag and pushes.
     */
    private fun editIdentityField(transform: (DoctorProfile) -> DoctorProfile) {
        edit(transform)
        if (!verified) {
            scheduleProfilePush()
            return
        }
        val saving = savable(_profile.value)
        // Compared trimmed, so "Rahman " against "Rahman" does not count as a change and pushes
        // normally.
        val changed = saving.name.trim() != baselineName.trim() ||
            saving.bmdc.trim() != baselineBmdc.trim()
        _identityChangePending.value = changed
        // A push scheduled earlier is not cancelled here; because pushPayload checks the flag when
        // it fires, it sends the baseline Name/BMDC while the change is pending.
        if (!changed) scheduleProfilePush()
    }

    /**
     * Debounced push — each call cancels the previous push job and schedules another 600 ms out, so
     * only the settled value reaches the repository. A burst of N keystrokes fires one call.
     */
    internal fun scheduleProfilePush() {
        profileSyncJob?.cancel()
        profileSyncJob = viewModelScope.launch {
            // Keystrokes 200 ms apart keep resetting this delay; one push runs 600 ms after the
            // last.
            delay(600L)
            // The payload is built after the delay, so it uses the settled profile and the pending
            // flag as they are at send time.
            push(pushPayload())
        }
    }

    /**
     * The payload a push actually sends: while an identity change is pending the flagged Name/BMDC
     * are held out — [_profile] keeps the typed values for display, the push sends the baseline.
     */
    private fun pushPayload(): DoctorProfile =
        if (_identityChangePending.value) {
            // The baseline is sent as is, not through savable; only the other fields come from the
            // typed profile.
            _profile.value.copy(name = baselineName, bmdc = baselineBmdc)
        } else {
            savable(_profile.value)
        }

    /**
     * Pushes the profile fields and acts on the verdict: [ProfilePushResult.Saved] advances the
     * identity baseline, [ProfilePushResult.LockedWhilePending] restores it and tells the doctor
     * their BMDC is under review, and [ProfilePushResult.Failed] shows the sync-failure toast.
     */
    private suspend fun push(payload: DoctorProfile) {
        when (repository.pushProfileFields(payload)) {
            is ProfilePushResult.Saved -> {
                // While a change is pending the payload carries the baseline, so the baseline does
                // not move until a confirmed or unflagged push succeeds.
                baselineName = payload.name
                baselineBmdc = payload.bmdc
            }
            is ProfilePushResult.LockedWhilePending -> {
                restoreBaselineIdentity()
                _toast.send(
                    "Your BMDC is under review — name and BMDC can't change until it's decided",
                )
            }
            is ProfilePushResult.Failed -> notifySyncFailure()
        }
    }

    /** Reverts Name/BMDC to the baseline and clears the pending flag. */
    private fun restoreBaselineIdentity() {
        _identityChangePending.value = false
        // Goes through edit, so the restored values are stored, counted as a local edit and become
        // the kept non-blank values.
        edit { it.copy(name = baselineName, bmdc = baselineBmdc) }
    }

    /** The doctor keeps the Name/BMDC change: it is pushed right away, without the debounce. */
    fun confirmIdentityChange() {
        _identityChangePending.value = false
        // Drops a queued debounced push that would otherwise resend the baseline after this push.
        profileSyncJob?.cancel()
        profileSyncJob = viewModelScope.launch {
            // Sends the typed identity directly, without the debounce.
            push(savable(_profile.value))
        }
    }

    /** The doctor drops the Name/BMDC change: any pending push is cancelled and the baseline restored. */
    fun cancelIdentityChange() {
        // Cancelled first so a queued push cannot fire between the restore and its own completion.
        profileSyncJob?.cancel()
        restoreBaselineIdentity()
    }

    /** Per-chamber field edits, pushed after a 600 ms debounce per chamber. */
    private fun editChamberAndSync(id: String, transform: (Chamber) -> Chamber) {
        editChamber(id, transform)
        chamberSyncJobs[id]?.cancel()
        // Jobs are keyed by chamber id, so typing in one chamber does not cancel another chamber's
        // pending push.
        chamberSyncJobs[id] = viewModelScope.launch {
            delay(600L)
            // The settled value, not the keystroke: the row is found AT push time.
            val chamber = _profile.value.chambers.firstOrNull { it.id == id } ?: return@launch
            if (chamber.id == "default") {
                // The seed chamber has no server row yet, so it is created rather than updated.
                createAndAdoptChamber(chamber)
                return@launch
            }
            if (!repository.pushChamberUpdated(chamber)) notifySyncFailure()
        }
    }

    /**
     * Creates the chamber on the server and, when the server assigns another id, switches the local
     * chamber (and the active chamber id, if it pointed at it) to the created one.
     */
    private suspend fun createAndAdoptChamber(chamber: Chamber) {
        val created = repository.pushChamberCreated(chamber)
        if (created == null) {
            notifySyncFailure()
            return
        }
        // When the server keeps the local id there is nothing to swap.
        if (created.id != chamber.id) {
            // Matched by the old id at swap time, so edits made during the create call are
            // replaced by the server's copy of the chamber.
            edit { p ->
                p.copy(
                    chambers = p.chambers.map { if (it.id == chamber.id) created else it },
                    activeChamberId = if (p.activeChamberId == chamber.id) created.id else p.activeChamberId,
                )
            }
        }
    }

    fun setName(value: String) = editIdentityField { it.copy(name = value) }
    fun setBmdc(value: String) = editIdentityField { it.copy(bmdc = value) }
    fun setDegrees(value: String) = editAndSyncProfile { it.copy(degrees = value) }
    fun setDesignation(value: String) = editAndSyncProfile { it.copy(designation = value) }
    fun setInstitute(value: String) = editAndSyncProfile { it.copy(institute = value) }

    fun setChamberName(id: String, value: String) = editChamberAndSync(id) { it.copy(name = value) }
    fun setChamberAddress(id: String, value: String) = editChamberAndSync(id) { it.copy(address = value) }
    fun setChamberPhone(id: String, value: String) = editChamberAndSync(id) { it.copy(phone = value) }
    fun setChamberHours(id: String, value: String) = editChamberAndSync(id) { it.copy(hours = value) }
    fun setChamberVisitFee(id: String, value: Int?) = editChamberAndSync(id) { it.copy(visitFee = value) }
    fun setChamberFollowUpFee(id: String, value: Int?) = editChamberAndSync(id) { it.copy(followUpFee = value) }
    fun setChamberReportFee(id: String, value: Int?) = editChamberAndSync(id) { it.copy(reportFee = value) }

    /** A fresh blank chamber, made active and registered on the server. */
    fun addChamber() {
        // A random id keeps chambers added on this device distinct from each other.
        val chamber = Chamber(id = UUID.randomUUID().toString())
        edit { p -> p.copy(chambers = p.chambers + chamber, activeChamberId = chamber.id) }
        viewModelScope.launch {
            createAndAdoptChamber(chamber)
        }
    }

    /** Selects a chamber; the Rx header / metadata read from it. Syncs the active chamber across devices. */
    fun selectChamber(id: String) {
        edit { it.copy(activeChamberId = id) }
        viewModelScope.launch {
            if (!repository.pushActiveChamber(id)) notifySyncFailure()
        }
    }

    /** Removes a chamber (keeps at least one). If it was active, the first remaining becomes active. */
    fun removeChamber(id: String) {
        if (_profile.value.chambers.size <= 1) return
        edit { p ->
            val remaining = p.chambers.filterNot { it.id == id }
            // The size guard leaves at least two chambers before removal, so remaining has a first
            // element whenever the removed id was the active one.
            val active = if (p.activeChamberId == id) remaining.first().id else p.activeChamberId
            p.copy(chambers = remaining, activeChamberId = active)
        }
        viewModelScope.launch {
            if (!repository.pushChamberRemoved(id)) notifySyncFailure()
        }
    }

    /** Sets the specialty — shows instantly, then best-effort pushes it through the repository. */
    fun chooseSpecialty(key: String, other: String = "") {
        // Shown before the push so the picker updates at once; the label comes from the catalogue
        // currently held.
        _specialty.value = _specialty.value.copy(
            specialtyKey = key,
            otherSpecialty = other,
            specialtyLabel = _specialties.value.labelFor(key),
            hasCustomSpecialty = false,
        )
        viewModelScope.launch {
            if (!publicProfile.chooseSpecialty(key, other)) notifySyncFailure()
        }
    }

    fun reset() {
        val cleared = DoctorProfile.EMPTY
        _profile.value = cleared
        _identityChangePending.value = false
        keptName = ""
        keptBmdc = ""
        viewModelScope.launch {
            repository.update(savable(cleared))
            _toast.send("Fields cleared")
        }
    }
}
