/*
 * Under Robolectric, checks that ids from the app's R class, from the lifecycle runtime's R and
 * from jlatexmath's R resolve back to their entry names in the loaded resources. An R class that
 * does not match the built resource table fails here and not in a running screen.
 */
package `fun`.obdano.hanako

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The committed R ids resolve to the named resources in the apk that aapt built and Robolectric loaded. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun committedIdsResolve() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals("app_name", res.getResourceEntryName(R.string.app_name))
        assertEquals("widget_course_list", res.getResourceEntryName(R.id.widget_course_list))
        assertEquals("view_tree_lifecycle_owner",
            res.getResourceEntryName(androidx.lifecycle.runtime.R.id.view_tree_lifecycle_owner))
        assertEquals("jlmv_latex", res.getResourceEntryName(ru.noties.jlatexmath.android.R.attr.jlmv_latex))
    }
}
