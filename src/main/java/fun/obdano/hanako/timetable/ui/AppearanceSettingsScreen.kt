/*
 * Edits the timetable's appearance settings, keeping an unsaved working copy until the user
 * confirms. Each setting is held in its own piece of Compose state, seeded once from `appearance`
 * on first composition. Sliders, switches, the colour grid and the image picker write only to
 * these local values, and the preview card redraws from them on every change. Only the check
 * button folds them back into `appearance` through `copy`, persists the result via
 * `timetableStore`, and then navigates back; the back arrow leaves without saving. A picked image
 * is first copied into app-private storage on the IO dispatcher, and the resulting path becomes
 * the background value.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `fun`.obdano.hanako.timetable.data.AppearanceSettings
import `fun`.obdano.hanako.timetable.data.TimetableStore
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Because `remember` has no keys here, these states keep their edited values across
 * recompositions, and a later change to the `appearance` argument does not reset them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceSettingsScreen(
    appearance: AppearanceSettings,
    timetableStore: TimetableStore,
    onNavigateBack: () -> Unit
) {
    // Coroutines started from this scope are cancelled when the screen leaves composition, so the
    // image copy and the save run only while the screen is shown.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // UI状态
    var highlightCurrentDay by remember { mutableStateOf(appearance.highlightCurrentDay) }
    var timeFormat24H by remember { mutableStateOf(appearance.timeFormat24H) }

    // 背景设置
    var backgroundOpacity by remember { mutableStateOf(appearance.backgroundOpacity) }
    var cellOpacity by remember { mutableStateOf(appearance.courseCellOpacity) }
    var cornerRadius by remember { mutableStateOf(appearance.courseCellCornerRadius) }
    var cellHeight by remember { mutableStateOf(appearance.courseCellHeight) }

    // 文字设置
    var textSize by remember { mutableStateOf(appearance.courseTextSize) }
    var textBold by remember { mutableStateOf(appearance.courseTextBold) }
    var showLocation by remember { mutableStateOf(appearance.showCourseLocation) }
    var showTeacher by remember { mutableStateOf(appearance.showCourseTeacher) }
    var showTime by remember { mutableStateOf(appearance.showCourseTime) }
    var showGridLines by remember { mutableStateOf(appearance.showGridLines) }
    var showCurrentWeekOnly by remember { mutableStateOf(appearance.showCurrentWeekOnly) }

    var themeColor by remember { mutableStateOf(appearance.themeColor) }
    var backgroundUri by remember { mutableStateOf(appearance.backgroundImageUri) }
    var highlightCurrentTime by remember { mutableStateOf(appearance.highlightCurrentTime) }

    // 图片选择器
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                // The copy runs off the main thread inside `copyUriToInternal`, so the picker
                // callback returns at once and the path is set when the copy finishes.
                scope.launch {
                    // 将URI复制到内部存储
                    val internalPath = copyUriToInternal(context, uri)
                    // A failed copy returns null, which clears any background previously held in
                    // this unsaved state rather than keeping it.
                    backgroundUri = internalPath
                }
            }
        }
    )

    // Wiring this behaviour into the Scaffold's nestedScroll lets the column's vertical scroll
    // collapse the large title bar.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = { Text("外观设置") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                scrollBehavior = scrollBehavior,
                actions = {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // `copy` carries over every field of `appearance` that this screen
                                // does not edit, and overwrites each edited field with its current
                                // local value.
                                timetableStore.saveAppearanceSettings(
                                    appearance.copy(
                                        highlightCurrentDay = highlightCurrentDay,
                                        timeFormat24H = timeFormat24H,
                                        backgroundOpacity = backgroundOpacity,
                                        courseCellOpacity = cellOpacity,
                                        courseCellCornerRadius = cornerRadius,
                                        courseCellHeight = cellHeight,
                                        courseTextSize = textSize,
                                        courseTextBold = textBold,
                                        showCourseLocation = showLocation,
                                        showCourseTeacher = showTeacher,
                                        showCourseTime = showTime,
                                        showGridLines = showGridLines,
                                        showCurrentWeekOnly = showCurrentWeekOnly,
                                        themeColor = themeColor,
                                        backgroundImageUri = backgroundUri,
                                        highlightCurrentTime = highlightCurrentTime
                                    )
                                )
                                // This navigation is reached only after the suspend save returns,
                                // so leaving the screen cannot cancel a save that is still in
                                // progress.
                                onNavigateBack()
                            }
                        }
                    ) {
                        Icon(Icons.Default.Check, "保存")
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // 实时预览区
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                // The preview is built with the constructor, so fields not passed here take the
                // class defaults; the day, time, week and 24-hour options are not reflected in the
                // preview.
                CourseCellPreview(
                    appearance = AppearanceSettings(
                        backgroundImageUri = backgroundUri,
                        backgroundOpacity = backgroundOpacity,
                        courseCellOpacity = cellOpacity,
                        courseCellCornerRadius = cornerRadius,
                        courseCellHeight = cellHeight,
                        courseTextSize = textSize,
                        courseTextBold = textBold,
                        showCourseLocation = showLocation,
                        showCourseTeacher = showTeacher,
                        showCourseTime = showTime,
                        showGridLines = showGridLines,
                        themeColor = themeColor
                    )
                )
            }

            // 背景设置
            SettingsSection(title = "背景设置") {
                ListItem(
                    headlineContent = { Text("背景图片") },
                    supportingContent = { Text(if (backgroundUri.isNullOrEmpty()) "未设置" else "已设置") },
                    modifier = Modifier.clickable { imagePicker.launch("image/*") }
                )
                // The stored opacity is a 0–1 fraction, while the slider works in percent; for
                // example, a stored 0.35 shows as 35, and dragging to 50 stores 0.5.
                SettingsSliderItem(
                    title = "背景透明度",
                    value = backgroundOpacity * 100,
                    onValueChange = { backgroundOpacity = it / 100 },
                    valueRange = 0f..100f
                )
            }

            // 主题颜色
            SettingsSection(title = "主题颜色") {
                // Theme colours are kept as hex strings, and the grid marks a swatch only on an
                // exact string match, so a stored value outside the list shows no check mark.
                ColorPickerGrid(
                    selectedColor = themeColor,
                    onColorSelected = { themeColor = it }
                )
            }

            // 课程格子设置
            SettingsSection(title = "课程格子") {
                // Uses the same percent conversion as the background slider, and feeds `alpha` in
                // the preview cell.
                SettingsSliderItem(
                    title = "格子透明度",
                    value = cellOpacity * 100,
                    onValueChange = { cellOpacity = it / 100 },
                    valueRange = 0f..100f
                )
                // The slider yields floats, and `toInt` truncates them; for example, 12.7 is
                // stored as a 12 dp radius. The range is 0 to 24.
                SettingsSliderItem(
                    title = "圆角大小",
                    value = cornerRadius.toFloat(),
                    onValueChange = { cornerRadius = it.toInt() },
                    valueRange = 0f..24f
                )
                // The cell height in dp is limited to 40 to 120, and the value is truncated to an
                // integer in the same way as the radius.
                SettingsSliderItem(
                    title = "格子高度",
                    value = cellHeight.toFloat(),
                    onValueChange = { cellHeight = it.toInt() },
                    valueRange = 40f..120f
                )
            }

            // 文字设置
            SettingsSection(title = "文字设置") {
                // The course name is drawn at this size in sp, and the other lines at two less; at
                // the minimum of 8, they are drawn at 6 sp.
                SettingsSliderItem(
                    title = "文字大小",
                    value = textSize.toFloat(),
                    onValueChange = { textSize = it.toInt() },
                    valueRange = 8f..20f
                )
                SettingsSwitchItem(
                    title = "粗体",
                    checked = textBold,
                    onCheckedChange = { textBold = it }
                )
            }

            // 显示内容设置
            SettingsSection(title = "显示内容") {
                // Each of these flags adds or removes one sample line in the preview cell.
                SettingsSwitchItem(
                    title = "显示地点",
                    checked = showLocation,
                    onCheckedChange = { showLocation = it }
                )
                SettingsSwitchItem(
                    title = "显示教师",
                    checked = showTeacher,
                    onCheckedChange = { showTeacher = it }
                )
                SettingsSwitchItem(
                    title = "显示时间",
                    checked = showTime,
                    onCheckedChange = { showTime = it }
                )
                SettingsSwitchItem(
                    title = "显示网格线",
                    checked = showGridLines,
                    onCheckedChange = { showGridLines = it }
                )
            }

            // 显示选项
            SettingsSection(title = "显示选项") {
                // The preview does not show these options; they only take effect through the saved
                // settings.
                SettingsSwitchItem(
                    title = "仅显示本周课程",
                    checked = showCurrentWeekOnly,
                    onCheckedChange = { showCurrentWeekOnly = it }
                )
                SettingsSwitchItem(
                    title = "高亮今天",
                    checked = highlightCurrentDay,
                    onCheckedChange = { highlightCurrentDay = it }
                )
                SettingsSwitchItem(
                    title = "高亮当前时间",
                    checked = highlightCurrentTime,
                    onCheckedChange = { highlightCurrentTime = it }
                )
                SettingsSwitchItem(
                    title = "24小时制",
                    checked = timeFormat24H,
                    onCheckedChange = { timeFormat24H = it }
                )
            }
        }
    }
}

/**
 * Draws one sample course cell from the given settings, using fixed sample text.
 */
@Composable
private fun CourseCellPreview(appearance: AppearanceSettings) {
    // `parseColor` throws on a string it cannot read, so `themeColor` must be a valid colour
    // string such as `#2196F3`.
    val cellColor = Color(android.graphics.Color.parseColor(appearance.themeColor))

    // 预览容器
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // 课程格子
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .height(appearance.courseCellHeight.dp)
                .alpha(appearance.courseCellOpacity)
                .clip(RoundedCornerShape(appearance.courseCellCornerRadius.dp)),
            color = cellColor.copy(alpha = 0.8f)
        ) {
            // The padding and 2 dp spacing let up to four lines fit inside the cell height. Taller
            // text is not resized to fit.
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Only the course name uses the bold setting; the secondary lines always use the
                // default weight.
                val fontWeight = if (appearance.courseTextBold)
                    FontWeight.Bold else FontWeight.Normal

                Text(
                    text = "高等数学",
                    color = Color.White,
                    fontSize = appearance.courseTextSize.sp,
                    fontWeight = fontWeight
                )

                // The secondary lines use `courseTextSize - 2` and a slightly faded white, so they
                // read as less important than the name.
                if (appearance.showCourseLocation) {
                    Text(
                        text = "@教学楼A301",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = (appearance.courseTextSize - 2).sp
                    )
                }

                if (appearance.showCourseTeacher) {
                    Text(
                        text = "张教授",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = (appearance.courseTextSize - 2).sp
                    )
                }

                // The time line is faded further, to 0.8 alpha, than the location and teacher
                // lines, which use 0.9.
                if (appearance.showCourseTime) {
                    Text(
                        text = "08:00-09:35",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = (appearance.courseTextSize - 2).sp
                    )
                }
            }
        }
    }
}

/**
 * Puts a coloured title above a card and stacks the given items in a Column inside that card.
 */
@Composable
private fun SettingsSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Column {
                // The extra Column gives `content` a ColumnScope, so helpers that emit several
                // siblings, such as the slider item, stack vertically.
                content()
            }
        }
    }
}

// 滑块设置项
@Composable
internal fun SettingsSliderItem(
    title: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int = 0
) {
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = {
            Text(
                text = String.format("%.0f", value),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    )
    // With the default `steps` of 0, the slider is continuous, so callers do any rounding
    // themselves.
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.padding(horizontal = 16.dp),
        valueRange = valueRange,
        steps = steps
    )
}

// 开关设置项
@Composable
internal fun SettingsSwitchItem(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    description: String? = null
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { if (description != null) Text(description) },
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    )
}

// 颜色选择器
@Composable
private fun ColorPickerGrid(
    selectedColor: String,
    onColorSelected: (String) -> Unit
) {
    // Ten pairs of a hex colour and a label. The hex string is both the value stored on selection
    // and the key for the selected check mark.
    val colors = listOf(
        "#2196F3" to "蓝色", "#4CAF50" to "绿色",
        "#FF9800" to "橙色", "#F44336" to "红色",
        "#9C27B0" to "紫色", "#E91E63" to "粉色",
        "#00BCD4" to "青色", "#FFEB3B" to "黄色",
        "#795548" to "棕色", "#607D8B" to "蓝灰"
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The list is split into two rows of five with `take(5)` and `drop(5)`, so extra
            // colours would all land in the second row.
            colors.take(5).forEach { (color, name) ->
                ColorItem(
                    colorHex = color,
                    name = name,
                    isSelected = color == selectedColor,
                    onClick = { onColorSelected(color) }
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The second row shows every colour after the first five.
            colors.drop(5).forEach { (color, name) ->
                ColorItem(
                    colorHex = color,
                    name = name,
                    isSelected = color == selectedColor,
                    onClick = { onColorSelected(color) }
                )
            }
        }
    }
}

/**
 * One colour swatch with its label underneath. The check mark is drawn only when `isSelected` is
 * true.
 */
@Composable
private fun ColorItem(
    colorHex: String,
    name: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The fixed 56 dp width keeps labels of different lengths from pushing swatches out of line in
    // the evenly spaced rows.
    Column(
        modifier = Modifier.width(56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This Surface overload makes the whole 48 dp swatch the click target.
        Surface(
            onClick = onClick,
            modifier = Modifier.size(48.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color(android.graphics.Color.parseColor(colorHex))
        ) {
            if (isSelected) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.fillMaxSize()
                ) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
        }
        Text(
            text = name,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

/**
 * Copies the picked content into the app's files directory on the IO dispatcher and returns the
 * new file's absolute path. It returns null if the resolver gives no stream or if anything throws.
 */
internal suspend fun copyUriToInternal(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    try {
        // `openInputStream` can return null for a URI that has no readable content, and that case
        // returns null without creating a file.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext null
        // Each pick gets its own file, so the saved background stays as it is until the new path
        // is saved. The bytes are copied as they are, whatever the real image type behind the
        // ".jpg" name.
        val file = File(context.filesDir, "background_image_${System.currentTimeMillis()}.jpg")

        // `use` closes the output stream even when `copyTo` throws.
        FileOutputStream(file).use { output ->
            // 复制内容
            inputStream.copyTo(output)
        }
        inputStream.close()

        // A plain file path is returned rather than a content URI, and the caller stores it as the
        // background value.
        file.absolutePath
    } catch (e: Exception) {
        // Every exception becomes null, so the caller cannot tell a missing stream from a failed
        // copy.
        null
    }
}
