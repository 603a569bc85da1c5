/*
 * Fills the about screen's Compose state holders from the package manager and then three network
 * calls, in order: agreements, app settings and about items. Each step writes its state only when
 * its call reports success, so a failed call leaves that holder with whatever it held before. An
 * exception thrown by any of the three calls ends the remaining steps. isLoading is set to false
 * on every exit path, so a caller can show a loading view until it flips. Being suspend, it must
 * run inside a coroutine.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import `fun`.obdano.hanako.network.AboutItem
import `fun`.obdano.hanako.network.AnnouncementApi

/**
 * 加载关于页所需的全部数据
 */
suspend fun loadAboutScreenData(
    context: Context,
    api: AnnouncementApi,
    appVersionCode: MutableIntState,
    appVersion: MutableState<String>,
    agreements: MutableState<Map<String, AgreementItem>>,
    appName: MutableState<String>,
    appSlogan: MutableState<String>,
    appIcon: MutableState<String>,
    aboutItems: MutableState<List<AboutItem>>,
    isLoading: MutableState<Boolean>
) {
    try {
        // 1. 获取应用版本信息
        try {
            // Reads this app's own package with no extra flags. If this throws, the inner catch
            // leaves both version holders unchanged, and the network steps still run.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersionCode.intValue = packageInfo.longVersionCode.toInt()
            // versionName can be null, and then "1.0.0" is shown instead.
            appVersion.value = packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
        }

        // 2. 加载协议信息
        val agreementsResult = api.getAgreements()
        // The isSuccess check comes before getOrNull, so the non-null assertion only runs once the
        // call has succeeded. On failure, agreements keeps its previous map.
        if (agreementsResult.isSuccess) {
            val data = agreementsResult.getOrNull()!!
            // The map is built locally and assigned only once, after all five sections are
            // checked. Observers therefore never see a half-filled map.
            val agreementsMap = mutableMapOf<String, AgreementItem>()

            // Every section is optional, and a null section gets no entry. The map holds zero to
            // five entries under fixed keys. For example, a response with only service and privacy
            // gives a two-entry map.
            data.service?.let {
                agreementsMap["service"] = AgreementItem(
                    id = "service",
                    title = it.title,
                    content = it.content,
                    linkUrl = it.link_url,
                    icon = Icons.Default.Description,
                    iconTint = Color(0xFF007AFF)
                )
            }
            data.privacy?.let {
                agreementsMap["privacy"] = AgreementItem(
                    id = "privacy",
                    title = it.title,
                    content = it.content,
                    linkUrl = it.link_url,
                    icon = Icons.Default.Lock,
                    iconTint = Color(0xFF34C759)
                )
            }
            data.complaint?.let {
                agreementsMap["complaint"] = AgreementItem(
                    id = "complaint",
                    title = it.title,
                    content = it.content,
                    linkUrl = it.link_url,
                    icon = Icons.Default.Warning,
                    iconTint = Color(0xFFFF9500)
                )
            }
            data.guidelines?.let {
                agreementsMap["guidelines"] = AgreementItem(
                    id = "guidelines",
                    title = it.title,
                    content = it.content,
                    linkUrl = it.link_url,
                    icon = Icons.Default.List,
                    iconTint = Color(0xFF5856D6)
                )
            }
            data.contact?.let {
                agreementsMap["contact"] = AgreementItem(
                    id = "contact",
                    title = it.title,
                    content = it.content,
                    linkUrl = it.link_url,
                    icon = Icons.Default.HelpOutline,
                    iconTint = Color(0xFF007AFF)
                )
            }

            agreements.value = agreementsMap
        }

        // 3. 加载应用设置
        val appSettingsResult = api.getAppSettings()
        if (appSettingsResult.isSuccess) {
            val data = appSettingsResult.getOrNull()!!
            appName.value = data.app_name
            appSlogan.value = data.app_slogan
            appIcon.value = data.app_icon
        }

        // 4. 加载关于项目
        val aboutResult = api.getAboutItems()
        if (aboutResult.isSuccess) {
            val items = aboutResult.getOrNull()!!
            // Drops any item whose name contains "GitHub" in any letter case. "github repo" is
            // removed and "Website" is kept. The other items keep their order.
            aboutItems.value = items.filter {
                !it.name.contains("GitHub", ignoreCase = true)
            }
        }
    } catch (e: Exception) {
    } finally {
        // This is in finally, so it runs after full success and also after the outer catch.
        isLoading.value = false
    }
}
