/*
 * Pins the network layer's rules: unwrapping the response envelope, lenient number parsing, the
 * success and forced-logout codes, the origin override, and share links resolved through the stub
 * server. The share tests sign in through StubBackend, create real shares, then run
 * ShareLinkRouter's slugFromUri and resolveSlug on the results. The other tests make no request.
 */
package com.fenvovel.mryq.network

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.api.share.ShareCreateData
import com.fenvovel.mryq.api.share.ShareCreateRequest
import com.fenvovel.mryq.api.share.ShareRepository
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.share.ShareConfig
import com.fenvovel.mryq.share.ShareLinkRouter
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.navigation.Routes
import com.google.gson.GsonBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiRulesTest {

    @get:Rule
    val backend = StubBackend()

    /**
     * The target for lenient parsing; each field's JSON value below has the wrong type for it.
     */
    private class Numbers(val count: Int = 0, val price: Double? = null, val total: Long? = null, val flag: Int = 0)

    @Test
    fun unwrapTurnsFailedEnvelopesIntoErrorsWithTheirCode() {
        // A blank message gives way to a generic text that carries the code: code 40301 with
        // message " " yields 请求失败(40301), and businessCode returns 40301.
        val failed = ApiResponse(code = 40301, data = null, message = " ").unwrapApiResponse() as NetworkResult.Error
        assertEquals(40301, failed.businessCode())
        assertEquals("请求失败(40301)", failed.errorMessage())
        // The Unit variant treats code 0 with null data as Success.
        assertTrue(ApiResponse(code = 0, data = null).unwrapApiResponseUnit() is NetworkResult.Success)
    }

    @Test
    fun numbersAreReadLeniently() {
        val gson = GsonBuilder().registerTypeAdapterFactory(LenientNumberTypeAdapterFactory()).create()
        // Traced: "12.9" is truncated to 12 for the Int, an empty string becomes null for the
        // Double, "7" is read as 7L, and true becomes 1.
        val n = gson.fromJson("""{"count":"12.9","price":"","total":"7","flag":true}""", Numbers::class.java)
        assertEquals(12, n.count)
        assertNull(n.price)
        assertEquals(7L, n.total)
        assertEquals(1, n.flag)
    }

    @Test
    fun sharedLinkResolvesToTheTargetsRouteAndKeepsTheReferralCode() = runBlocking {
        backend.signIn("13800000031")
        val created = ShareRepository().createShare(
            ShareCreateRequest(scene = "activity", target_type = "activity", target_id = "a42", referral_code = "INV42")
        ) as NetworkResult.Success
        val slug = ShareLinkRouter.slugFromUri(Uri.parse("wenban://open?share_slug=${created.data.slug}"))!!
        val resolved = ShareLinkRouter.resolveSlug(slug)!!
        assertEquals(Routes.activityDetail("a42"), resolved.route)
        assertEquals("INV42", AuthStorage.getPendingInviteCode())
        // An unknown slug resolves to null.
        assertNull(ShareLinkRouter.resolveSlug("no-such-slug"))
    }

    /** A share that comes back with its slug alone gets a /s/ link, and a web link of that form gives the slug back. */
    @Test
    fun slugOnlyShareLinkLeadsBackToItsSlug() = runBlocking {
        backend.signIn("13800000033")
        val created = ShareRepository().createShare(
            ShareCreateRequest(scene = "activity", target_type = "activity", target_id = "a43")
        ) as NetworkResult.Success
        val slug = created.data.slug
        assertEquals(slug, ShareLinkRouter.slugFromUri(Uri.parse(created.data.url)))
        assertEquals(slug, ShareLinkRouter.slugFromUri(Uri.parse(ShareConfig.resolveShareUrl(ShareCreateData(slug = slug)))))
    }

    @Test
    fun successAndAuthFailureCodes() {
        assertTrue(isApiSuccessCode(0))
        assertTrue(isApiSuccessCode(200))
        assertFalse(isApiSuccessCode(500))
        // 401002 on its own forces logout; 500 with a null message does not. A blank message is
        // not read as an auth error.
        assertTrue(shouldForceLogoutForApi(401002))
        assertFalse(shouldForceLogoutForApi(500, null))
        assertFalse(isAuthErrorMessage("   "))
    }

    @Test
    fun originSettingWinsOverSavedServer() {
        System.setProperty("mryq.origin", "http://127.0.0.1:9")
        try {
            ApiEnvironment.init(ApplicationProvider.getApplicationContext())
            // Even after setOrigin picks the first listed server, baseUrl is built on the
            // mryq.origin property with /api/v1/ appended.
            ApiEnvironment.setOrigin(ApiEnvironment.getServers().first())
            assertEquals("http://127.0.0.1:9/api/v1/", ApiEnvironment.baseUrl())
        } finally {
            // Cleared in finally so that no later test inherits the property.
            System.clearProperty("mryq.origin")
        }
    }
}
