/*
 * Runs the app end to end under Robolectric. Each test starts MainActivity, whose ApiClient
 * reaches a ProfileServer on the configured URL's port, and checks the view model, the stored
 * preferences and what the server holds. Tasks on the main looper run only while a test idles it,
 * while HTTP calls run on IO threads in real time. Holding the server's lock lets a test act while
 * the sign-in sync is still in flight.
 */
package com.tn.rxindexapp

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.tn.rxindexapp.data.LocalStore
import com.tn.rxindexapp.domain.model.DoctorProfile
import com.tn.rxindexapp.domain.model.SpecialtyCatalogue
import com.tn.rxindexapp.domain.model.Verification
import com.tn.rxindexapp.domain.model.VerificationStatus
import com.tn.rxindexapp.presentation.screens.profile.DoctorProfileViewModel
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ProfileServer

/** The profile's jobs, started from [MainActivity] against the profile-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DoctorProfileTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance per test, so each test gets its own server, listening from
     * construction; stopServer frees the port for the next test.
     */
    private val server = ProfileServer(URL(app.getString(R.string.server_url)).port)
    private val toasts = mutableListOf<String>()
    /**
     * The server-side profile several tests adopt: EMPTY with name, BMDC and degrees set, keeping
     * its "default" chamber.
     */
    private val remote = DoctorProfile.EMPTY.copy(name = "Dr. Rahman", bmdc = "A-1234", degrees = "MBBS")

    @After
    fun stopServer() = server.stop()

    /** Starts the app and collects its view model's toasts. */
    private fun start(): DoctorProfileViewModel {
        val viewModel = Robolectric.buildActivity(MainActivity::class.java).setup().get().viewModel
        viewModel.viewModelScope.launch { viewModel.toast.collect { toasts += it } }
        return viewModel
    }

    /** Starts the app while the server's routes are held, so its sign-in sync is in flight during [during]. */
    private fun startMidSync(during: (DoctorProfileViewModel) -> Unit) = synchronized(server) { start().also(during) }

    /** Starts the app once its sign-in sync adopted [remote], the doctor's verification being [status]. */
    private fun startSynced(status: VerificationStatus): DoctorProfileViewModel {
        server.profile = remote
        server.verification = Verification(status)
        return start().also { viewModel -> waitUntil { viewModel.profile.value == remote } }
    }

    /**
     * A new LocalStore reads the preferences afresh, so this gives what was last set, not any view
     * model's in-memory copy.
     */
    private fun stored() = LocalStore(app).profile.flow.value

    /**
     * Runs the main looper 10 ms of its time a step until [done] holds. Its clock runs slower than the
     * real one, so a server call in flight lands before a 600 ms debounce fires.
     */
    private fun waitUntil(done: () -> Boolean) {
        // The 1000 steps allow 10 s of looper time and at least 5 s of real time before failing. A
        // 600 ms looper delay comes due after 60 steps, which take at least 300 ms of real time.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(5)
        }
        fail("timed out")
    }

    @Test
    fun opensTheStoredProfileThenAdoptsTheServerCopy() {
        val local = DoctorProfile.EMPTY.copy(name = "Dr. Local")
        LocalStore(app).profile.set(local)
        server.profile = remote
        // Inside the hold, the locally stored profile must already be showing; only after release
        // may the server's copy replace it.
        val viewModel = startMidSync { assertEquals(local, it.profile.value) }
        waitUntil { viewModel.profile.value == remote }
    }

    @Test
    fun anEditMadeWhileTheSyncRunsIsKeptAndPushed() {
        server.profile = remote
        // The edit lands while both sync reads are held. The test expects it to reach the server
        // and the store while the name stays blank, so the synced remote name must not overwrite
        // the edit.
        val viewModel = startMidSync { it.setDesignation("Consultant") }
        waitUntil { server.profile?.designation == "Consultant" }
        assertEquals("", viewModel.profile.value.name)
        assertEquals("Consultant", stored().designation)
    }

    @Test
    fun editsAreStoredAndPushedAfterTheDebounce() {
        val viewModel = start()
        viewModel.setName("Dr. Rahman")
        viewModel.setBmdc("A-1234")
        viewModel.setDegrees("MBBS")
        viewModel.setDesignation("Consultant")
        viewModel.setInstitute("DMC")
        val edited = remote.copy(designation = "Consultant", institute = "DMC")
        // The store matches before the looper has run at all; edited is EMPTY plus the five
        // fields, since remote already holds the first three.
        assertEquals(edited, stored())
        // 500 ms of looper time is still short of the debounce, so nothing may have been pushed
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNull(server.profile)
        // With no profile on the server, its PUT copies the five fields onto a blank profile
        // without chambers, which gives the expected copy.
        waitUntil { server.profile == edited.copy(chambers = emptyList(), activeChamberId = "") }
    }

    @Test
    fun withNoAnswerTheEditStaysOnTheDeviceForTheNextStart() {
        // A stopped server makes every call come back with no answer. The second start builds a
        // fresh activity whose LocalStore reads the edit back from the preferences.
        server.stop()
        start().setDegrees("MBBS")
        waitUntil { "Saved on device — will sync when back online" in toasts }
        assertEquals("MBBS", start().profile.value.degrees)
    }

    @Test
    fun aNameClearedMidEditStoresTheLastNonBlankName() {
        val viewModel = start()
        viewModel.setName("Dr. Rahman")
        viewModel.setName("")
        assertEquals("", viewModel.profile.value.name)
        assertEquals("Dr. Rahman", stored().name)
        waitUntil { server.profile?.name == "Dr. Rahman" }
    }

    @Test
    fun aVerifiedDoctorsIdentityChangeWaitsForConfirmation() {
        val viewModel = startSynced(VerificationStatus.Verified)
        viewModel.setName("Dr. Karim")
        viewModel.setDegrees("FCPS")
        assertTrue(viewModel.identityChangePending.value)
        // For a verified doctor the name change is held back while the degrees change goes out
        // alone, so the server keeps the old name until confirmation.
        waitUntil { server.profile?.degrees == "FCPS" }
        assertEquals("Dr. Rahman", server.profile?.name)
        viewModel.confirmIdentityChange()
        waitUntil { server.profile?.name == "Dr. Karim" }
        viewModel.setBmdc("B-99")
        assertTrue(viewModel.identityChangePending.value)
        viewModel.cancelIdentityChange()
        assertFalse(viewModel.identityChangePending.value)
        assertEquals("A-1234", viewModel.profile.value.bmdc)
    }

    @Test
    fun aDoctorNoLongerVerifiedAtSignInHasTheHeldBackEditPushed() {
        // The stored Verified status makes the edit wait. The server holds no verification, so the
        // sync's 404 clears the status and the held-back name is expected to go out.
        LocalStore(app).verification.set(Verification(VerificationStatus.Verified))
        val viewModel = startMidSync {
            it.setName("Dr. Karim")
            assertTrue(it.identityChangePending.value)
        }
        waitUntil { server.profile?.name == "Dr. Karim" }
        assertFalse(viewModel.identityChangePending.value)
    }

    @Test
    fun anIdentityChangeWhileUnderReviewIsRefusedAndRestored() {
        val viewModel = startSynced(VerificationStatus.Pending)
        viewModel.setName("Dr. Karim")
        // ProfileServer answers 423 because the status is Pending and the name differs; the test
        // expects exactly one toast and the name restored in both the view model and the store.
        waitUntil { toasts.isNotEmpty() }
        assertEquals(listOf("Your BMDC is under review — name and BMDC can't change until it's decided"), toasts)
        assertEquals("Dr. Rahman", viewModel.profile.value.name)
        assertEquals("Dr. Rahman", stored().name)
        assertEquals(remote, server.profile)
    }

    @Test
    fun chambersAreEditedAddedAndSelected() {
        val viewModel = start()
        viewModel.setChamberName("default", "City Clinic")
        viewModel.setChamberVisitFee("default", 800)
        // ProfileServer always treats "default" as taken, so the first chamber push comes back
        // under a new UUID, which the view model is expected to adopt as both the chamber's id and
        // the active id.
        waitUntil { viewModel.profile.value.chambers.single().id != "default" }
        val created = viewModel.profile.value.chambers.single()
        assertEquals(created.id, viewModel.profile.value.activeChamberId)
        assertEquals(800, created.visitFee)
        // The server already holds the added chamber's id, so it gives the chamber its own.
        synchronized(server) {
            viewModel.addChamber()
            server.profile = server.profile?.let { it.copy(chambers = it.chambers + viewModel.profile.value.chambers.last()) }
        }
        waitUntil { viewModel.profile.value.chambers.last() == server.profile?.chambers?.last() }
        val added = viewModel.profile.value.chambers.last()
        assertEquals(added.id, viewModel.profile.value.activeChamberId)
        viewModel.selectChamber(created.id)
        waitUntil { server.profile?.activeChamberId == created.id }
        assertEquals(created.id, stored().activeChamberId)
    }

    @Test
    fun removingTheActiveChamberActivatesTheFirstAndTheLastOneStays() {
        val viewModel = start()
        viewModel.addChamber()
        // Once the server holds the added chamber, removing the active chamber must leave exactly
        // EMPTY: the seed chamber alone, and active.
        waitUntil { server.profile?.chambers?.size == 1 }
        viewModel.removeChamber(viewModel.profile.value.activeChamberId)
        assertEquals(DoctorProfile.EMPTY, viewModel.profile.value)
        viewModel.removeChamber("default")
        assertEquals(DoctorProfile.EMPTY, viewModel.profile.value)
        // Removing "default", the last chamber, changes nothing on the device, while the removed
        // added chamber must vanish from the server.
        waitUntil { server.profile?.chambers?.isEmpty() == true }
    }

    @Test
    fun specialtiesShowTheSeedThenTheServersAndAPickIsStoredAndPushed() {
        server.catalogue = SpecialtyCatalogue(linkedMapOf("neurology" to "Neurology", "other" to "Other"))
        // During the hold only the seed catalogue can show; the server's catalogue arrives once
        // the refresh is answered.
        val viewModel = startMidSync { assertEquals(SpecialtyCatalogue.SEED, it.specialties.value) }
        waitUntil { viewModel.specialties.value == server.catalogue }
        viewModel.chooseSpecialty("neurology")
        assertEquals("Neurology", viewModel.specialty.value.specialtyLabel)
        waitUntil { server.specialty == mapOf("key" to "neurology", "other" to "") }
        assertEquals(viewModel.specialty.value, LocalStore(app).specialty.flow.value)
    }

    @Test
    fun resetClearsTheProfile() {
        val viewModel = start()
        viewModel.setDegrees("MBBS")
        // Reset is checked with no looper run: the view model, the toast list and the store must
        // already show its effect.
        viewModel.reset()
        assertEquals(DoctorProfile.EMPTY, viewModel.profile.value)
        assertEquals(listOf("Fields cleared"), toasts)
        assertEquals(DoctorProfile.EMPTY, stored())
    }
}
