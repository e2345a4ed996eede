/*
 * Drives the fun-club ViewModels on a Robolectric main looper against the server held by the
 * StubBackend rule, signing in through that rule first so every request carries a user. Each test
 * builds a ViewModel, polls with waitUntil until its data arrives and its loading flag drops, then
 * acts and checks either the ViewModel's fields or the server's answer read through
 * ClubRemoteRepository. Results that come back through callbacks are captured in local vars that
 * waitUntil watches.
 */
package com.fenvovel.mryq.ui.feature.club

import android.app.Application
import android.os.Looper
import com.fenvovel.mryq.data.repository.ClubRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.funclub.model.DiscoverFunClubViewModel
import com.fenvovel.mryq.ui.feature.profile.EditFunClubViewModel
import com.fenvovel.mryq.ui.feature.profile.model.MyFunClubViewModel
import com.fenvovel.mryq.ui.feature.login.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The fun-club jobs through their ViewModels against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClubJobsTest {
    /**
     * JUnit sets this rule up before every test and tears it down after it; server below is a
     * getter, so it reads the rule's server on each access rather than keeping its own copy.
     */
    @get:Rule
    val backend = StubBackend()
    private val server get() = backend.server

    private fun signIn(phone: String): String = backend.signIn(phone)

    /**
     * Polls cond for up to 10 s. Each round idles the Robolectric main looper so results posted
     * there are delivered, then sleeps 10 ms so background threads can progress. Once the deadline
     * passes, check throws IllegalStateException naming what, e.g. "timed out waiting for join".
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun discoverJoinThenDetailShowsMembership() {
        signIn("13900001402")
        val discover = DiscoverFunClubViewModel()
        // No load is called, so the ViewModel must fetch on construction. Both conditions are
        // needed because clubs can be non-empty while a refresh is still running.
        waitUntil("clubs") { discover.clubs.isNotEmpty() && !discover.isRefreshing }
        val club = discover.clubs.first()
        var joined: Boolean? = null
        // joined stays null until joinClub calls back, and that change is what the wait below
        // watches.
        discover.joinClub(club.id) { ok, _ -> joined = ok }
        waitUntil("join") { joined != null }
        assertTrue(joined!!)
        // The entry already in the list is expected to show the membership without any reload.
        assertTrue(discover.clubs.first { it.id == club.id }.is_join)

        val detail = ClubDetailViewModel()
        detail.load(club.id)
        waitUntil("detail") { detail.club != null && !detail.isLoading }
        assertTrue(detail.isJoined)
        // A count of 1 expects that this join is the club's only membership.
        assertEquals(1, detail.club!!.member_count)
    }

    @Test
    fun joiningAMissingClubFails() {
        signIn("13900001403")
        var result: Pair<Boolean, String?>? = null
        // An id the server has no club for. Only the success flag is asserted; the message is not.
        DiscoverFunClubViewModel().joinClub("nope") { ok, msg -> result = ok to msg }
        waitUntil("join") { result != null }
        assertFalse(result!!.first)
    }

    @Test
    fun ownerSeesTheirClubWithAnnouncementAndEditsIt() {
        val owner = signIn("13900001404")
        // The club is written straight into the server's state with the signed-in user as owner.
        // The announcement then goes through the repository as that user.
        val clubId = server.createClub(owner, "书法社", "周三练字")
        runBlocking { ClubRemoteRepository().createClubAnnouncement(clubId, "本周活动", "周三下午练字") }

        val mine = MyFunClubViewModel()
        // Unlike the other ViewModels' plain properties, clubs is read through value. single()
        // also requires that the user has exactly one club.
        waitUntil("my clubs") { mine.clubs.value.isNotEmpty() }
        assertEquals("本周活动", mine.clubs.value.single().announcement?.title)

        val edit = EditFunClubViewModel()
        edit.load(clubId)
        // A non-empty name shows the form was filled from the server before it is edited.
        waitUntil("edit form") { !edit.isLoading && edit.name.isNotEmpty() }
        edit.name = "书法研习社"
        var saved: Boolean? = null
        edit.save(clubId) { ok, _ -> saved = ok }
        waitUntil("save") { saved != null }
        assertTrue(saved!!)
        // The name is read back from the server rather than from the ViewModel, so the rename must
        // have been sent. The cast fails the test on any result that is not Success.
        val detail = runBlocking { ClubRemoteRepository().getClubDetail(clubId) } as NetworkResult.Success
        assertEquals("书法研习社", detail.data.club.name)
    }

    @Test
    fun rulesBlankNameAndOwnerCannotLeave() {
        val owner = signIn("13900001405")
        val clubId = server.createClub(owner, "象棋社")
        val edit = EditFunClubViewModel()
        edit.name = "  "
        var message: String? = null
        // The assert below runs with no wait, so a whitespace-only name must be refused through
        // the callback at once, before any request.
        edit.save(clubId) { _, msg -> message = msg }
        assertEquals("请输入俱乐部名称", message)

        val discover = DiscoverFunClubViewModel()
        waitUntil("clubs") { discover.clubs.any { it.id == clubId } && !discover.isRefreshing }
        var left: Pair<Boolean, String?>? = null
        // This is also asserted at once, so the owner rule is settled locally.
        // isCurrentUserClubOwner gets the id that signIn returned.
        discover.leaveClub(clubId) { ok, msg -> left = ok to msg }
        assertEquals(false to "群主不能退出自己的俱乐部", left)
        assertTrue(isCurrentUserClubOwner(owner))
    }
}
