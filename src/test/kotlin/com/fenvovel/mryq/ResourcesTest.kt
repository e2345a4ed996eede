/*
 * Checks that two resource ids held as literal numbers still equal the generated R fields, and
 * that both the literal ids and an R id resolve through the application context to a drawable and
 * to the expected app name. It runs with a plain Application, so none of the app's own start-up
 * code takes part.
 */
package com.fenvovel.mryq

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {

    @Test
    fun firstCommitIdsLoadThroughR() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The ids the first commit's R.java gave stay the ids that the generated R gives.
        assertEquals(2131230721, R.drawable.a_address)
        assertEquals(2131820574, R.string.app_name)
        assertNotNull(context.getDrawable(2131230721))
        assertEquals("问伴", context.getString(2131820574))
        assertNotNull(context.getDrawable(R.drawable.error_pic))
    }
}
