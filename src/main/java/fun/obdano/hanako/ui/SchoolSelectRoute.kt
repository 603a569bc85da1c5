/*
 * Composable route that shows the school list. Picking a school with a configured URL opens the
 * browser route for that URL and school name. Otherwise a long toast tells the user to enter the
 * URL manually through search. The back action pops the navigation stack.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.timetable.ui.SchoolSelectScreen

/** 导入 — 选择学校 */
internal class SchoolSelectRoute(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SchoolSelectScreen(
            onBack = { navController.popBackStack() },
            onSchoolSelected = { school ->
                if (school.url.isNotBlank()) {
                    navController.navigate(browserRoute(school.url, school.name))
                } else {
                    // Two messages exist: one names the school's configured system, the other
                    // names only the school. Which one shows depends on whether the system field
                    // is blank.
                    val msg = if (school.system.isNotBlank())
                        "「${school.name}」的${school.system}教务网址未配置，请联系管理员或点右上角搜索手动输入网址"
                    else
                        "「${school.name}」暂未配置教务网址，请点右上角搜索手动输入"
                    // The toast uses the context passed to the constructor.
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            },
        )
    }
}
