/*
 * Shows the section time tables in timetableData as a list and lets the user pick which one the
 * current timetable displays, create an empty table, delete one by swiping its row left, or open
 * one for editing. Local state holds a mirror of the list and the selected table id, and an effect
 * recomputes both from timetableData whenever the list or the current timetable id changes. Each
 * change is written through timetableStore in a coroutine and never applied to the local list, so
 * rows only change when new timetableData arrives. SwipeableListItem keeps each row's drag offset
 * and its delete button.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import compose.icons.FeatherIcons
import compose.icons.feathericons.Check
import compose.icons.feathericons.ChevronDown
import compose.icons.feathericons.ChevronRight

import `fun`.obdano.hanako.timetable.data.SectionTimeTable
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore

import java.util.UUID
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Settings screen for section time tables. onNavigateBack runs only from the back button, and
 * onNavigateToEdit receives the id of the tapped row's table; neither is called anywhere else in
 * this function.
 */
@Composable
fun SectionTimeSettingsScreen(
    timetableData: TimetableData,
    timetableStore: TimetableStore,
    onNavigateBack: () -> Unit,
    onNavigateToEdit: (String) -> Unit
) {
    // The scope is tied to this composition, so store writes launched from clicks are cancelled if
    // the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // These values are read on every recomposition. They seed the remembered state below and
    // supply the current timetable's name, while later syncing happens in the effect.
    val sectionTimeTables = timetableData.sectionTimeTables
    val currentTimetable = timetableData.currentTimetable

    // 使用 mutableStateOf 存储列表，确保可以响应数据变化
    val tables = remember { mutableStateOf(sectionTimeTables) }

    // 当前课表选中的时间表；未设置时取第一个时间表
    var selectedTableId by remember {
        // A blank sectionTimeTableId falls back to the first table's id, and to an empty id when
        // there are no tables. With sectionTimeTableId blank and tables [A, B], the selection
        // starts at A.
        mutableStateOf(
            currentTimetable.sectionTimeTableId.takeIf { it.isNotBlank() }
                ?: sectionTimeTables.firstOrNull()?.id.orEmpty()
        )
    }

    // 用于显示新建对话框
    val showNewDialog = remember { mutableStateOf(false) }
    // 用于显示时间表选择下拉框
    val showDropdown = remember { mutableStateOf(false) }

    // 监听数据变化，更新列表并保持选择同步
    LaunchedEffect(sectionTimeTables, timetableData.currentTimetableId) {
        // The effect reruns when the list or the current timetable id changes, with keys compared
        // by equality. Switching timetables, or adding or deleting a table, therefore refreshes
        // both the mirror and the selection.
        tables.value = timetableData.sectionTimeTables
        // This uses the same fallback rule as the initial value, so a selection made in the picker
        // is replaced by whatever the current timetable stores each time the effect reruns.
        val newSelectedId = timetableData.currentTimetable.sectionTimeTableId.takeIf { it.isNotBlank() }
            ?: tables.value.firstOrNull()?.id.orEmpty()
        if (selectedTableId != newSelectedId) {
            selectedTableId = newSelectedId
        }
    }

    // The two dialogs are declared after this Column. They open as separate dialog windows, so
    // their place in the code does not affect this layout.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .background(Color(0xFFF5F5F7)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部操作栏：返回、标题、新建
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 返回按钮
            OutlinedButton(
                onClick = onNavigateBack,
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(
                    text = "返回",
                    color = Color(0xFF007AFF),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // 标题
            Text(
                text = "上课时间",
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                color = Color.Black,
                fontWeight = FontWeight.Bold
            )

            // 新建按钮
            OutlinedButton(
                onClick = { showNewDialog.value = true },
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(
                    text = "新建",
                    color = Color(0xFF007AFF),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // 当前课表信息卡片
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight takes the remaining width and pushes the timetable name to the row's
                // right end.
                Text(
                    text = "当前课表",
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.Black,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = currentTimetable.name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color(0xFF8E8E93)
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // 时间表选择设置项
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clickable { showDropdown.value = true },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "当前课表显示的时间表",
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.Black,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                // If selectedTableId matches no table, for example an id left behind after that
                // table is gone, the label falls back to the first table. In that case no row in
                // the list or the picker gets a check mark.
                val selectedTable = tables.value.firstOrNull { it.id == selectedTableId }
                    ?: tables.value.firstOrNull()
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With an empty list selectedTable is null and the label is blank. Tapping the
                    // card then sets showDropdown, but the picker stays hidden because it also
                    // requires a non-empty list.
                    Text(
                        text = selectedTable?.name ?: "",
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color(0xFF8E8E93)
                    )
                    Icon(
                        FeatherIcons.ChevronDown,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF8E8E93)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // 时间表列表标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "时间表",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF8E8E93),
                fontWeight = FontWeight.Medium
            )
            // This is the hint for the swipe-to-delete gesture implemented in SwipeableListItem.
            Text(
                text = "条目上左划删除",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF8E8E93)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // 列表卡片
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            // An empty mirror shows a placeholder that points the user to the new button at the
            // top right.
            if (tables.value.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "暂无时间表，请点击右上角\"新建\"按钮创建",
                        color = Color(0xFF8E8E93),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                LazyColumn {
                    // Keying rows by id keeps each row's remembered swipe offset attached to its
                    // table when rows are added, removed or reordered. Ids must be unique, since
                    // LazyColumn rejects duplicate keys.
                    items(
                        tables.value,
                        key = { it.id }
                    ) { table ->
                        // 判断是否被选中（作为当前课表显示的时间表）
                        val isSelected = table.id == selectedTableId

                        // 滑动删除
                        SwipeableListItem(
                            table = table,
                            isSelected = isSelected,
                            onClick = {
                                // 点击行：打开该时间表的编辑界面
                                onNavigateToEdit(table.id)
                            },
                            onDelete = {
                                scope.launch {
                                    // 当前选中的时间表不删除
                                    if (table.id != selectedTableId) {
                                        // The check runs inside the coroutine and compares against
                                        // the selection at that moment, so a delete of the
                                        // selected table is silently skipped. SwipeableListItem
                                        // closes the row before calling onDelete, so that row just
                                        // snaps shut. A removal shows here only once timetableData
                                        // changes.
                                        timetableStore.deleteSectionTimeTable(table.id)
                                    }
                                }
                            }
                        )

                        // 分隔线
                        if (table.id != tables.value.lastOrNull()?.id) {
                            // Each row compares its id with the last table's id, so every row
                            // except the last gets a divider.
                            Divider(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                color = Color(0xFFC6C6C8),
                                thickness = 0.5.dp
                            )
                        }
                    }
                }
            }
        }
    }

    // 时间表选择对话框
    if (showDropdown.value && tables.value.isNotEmpty()) {
        // The only button is cancel. Tapping a row both chooses a table and closes the dialog, so
        // there is no separate confirm step.
        AlertDialog(
            onDismissRequest = { showDropdown.value = false },
            confirmButton = {
                TextButton(onClick = { showDropdown.value = false }) {
                    Text("取消", color = Color(0xFF007AFF))
                }
            },
            title = {
                Text(
                    text = "选择当前课表显示的时间表",
                    color = Color.Black,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                LazyColumn {
                    items(
                        tables.value,
                        key = { it.id }
                    ) { table ->
                        val isSelected = table.id == selectedTableId

                        // The local selection is set first, so the check mark and the label update
                        // at once. The choice is then stored for the current timetable, and the
                        // dialog closes without waiting for the write.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // 选中后应用到当前课表
                                    selectedTableId = table.id
                                    scope.launch {
                                        // This persists the choice. The effect later reads it back
                                        // through currentTimetable.sectionTimeTableId.
                                        timetableStore.updateCurrentTimetableSectionTimeTable(table.id)
                                    }
                                    showDropdown.value = false
                                }
                                .padding(vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Bold text and the check icon below both mark the table whose id
                            // equals selectedTableId.
                            Text(
                                text = table.name,
                                color = Color.Black,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.weight(1f)
                            )
                            if (isSelected) {
                                Icon(
                                    FeatherIcons.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = Color(0xFF007AFF)
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    // 新建时间表对话框
    if (showNewDialog.value) {
        // The text is remembered inside the if block, so it is dropped when the dialog closes and
        // each opening starts with an empty field.
        val newName = remember { mutableStateOf("") }

        // The confirm button is enabled only for a name that is not blank. A name made only of
        // spaces cannot be saved, but a name with a leading space keeps that space.
        AlertDialog(
            onDismissRequest = { showNewDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // A new table gets a random UUID string as its id, the name exactly as
                            // typed, and no slots.
                            val newTable = SectionTimeTable(
                                id = UUID.randomUUID().toString(),
                                name = newName.value,
                                slots = emptyList()
                            )
                            // The dialog has already closed before this write finishes. The table
                            // appears in the list only after timetableData includes it.
                            timetableStore.addSectionTimeTable(newTable)
                        }
                        showNewDialog.value = false
                    },
                    enabled = newName.value.isNotBlank()
                ) {
                    Text("确定", color = Color(0xFF007AFF))
                }
            },
            dismissButton = {
                TextButton(onClick = { showNewDialog.value = false }) {
                    Text("取消", color = Color(0xFF007AFF))
                }
            },
            title = {
                Text(
                    text = "新建时间表",
                    color = Color.Black,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it },
                    label = { Text("时间表名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
}

/**
 * 可左滑删除的列表项
 */
@Composable
private fun SwipeableListItem(
    table: SectionTimeTable,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // Horizontal offset of the row in raw pixels, kept in the range -maxSwipe..0. maxSwipe is 80dp
    // turned into pixels, because offset() takes IntOffset pixels directly. The state stays with its
    // table because the list is keyed by id.
    val offsetX = remember { mutableStateOf(0f) }
    // This is the 80dp limit in pixels at the current density. At density 2.0 it is 160px, and the
    // open/close threshold is 80px.
    val maxSwipe = with(LocalDensity.current) { 80.dp.toPx() }
    // 滑动超过一半视为已展开删除按钮
    val isSwiped = offsetX.value < -maxSwipe / 2

    // IntrinsicSize.Min gives the Box the row's natural height, so the delete layer's fillMaxSize
    // matches the row instead of expanding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        contentAlignment = Alignment.TopStart
    ) {
        // 删除按钮背景（仅在滑动时显示）
        AnimatedVisibility(
            visible = isSwiped,
            enter = slideInHorizontally { fullWidth -> fullWidth },
            exit = slideOutHorizontally { fullWidth -> fullWidth }
        ) {
            // The delete button sits at the end edge, behind the area the row uncovers when it
            // shifts left.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.CenterEnd
            ) {
                Box(
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .height(36.dp)
                        .background(Color(0xFFFF3B30), RoundedCornerShape(18.dp))
                        .clickable {
                            // The offset is reset before onDelete, so the row closes whether or
                            // not the caller actually deletes the table.
                            offsetX.value = 0f
                            onDelete()
                        },
                    contentAlignment = Alignment.Center
                ) {
        Text(
            text = "删除",
                        modifier = Modifier.padding(horizontal = 16.dp),
            color = Color.White,
            fontSize = MaterialTheme.typography.bodyLarge.fontSize,
            fontWeight = FontWeight.Bold
        )
                }
            }
        }

        // 主内容
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(table.id) {
                    // The detector is keyed by table.id, so it restarts only if this row shows
                    // another table. offsetX is read through its state, so each drag step sees the
                    // latest value.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            // 如果滑动超过一半，自动展开删除按钮
                            if (offsetX.value < -maxSwipe / 2) {
                                // On release the row snaps either fully open or fully shut. A
                                // release at -50dp goes to -80dp, one at -30dp goes back to 0.
                                offsetX.value = -maxSwipe
                            } else {
                                // A release short of half the limit, or any release while the row
                                // is already closed, returns the row to 0.
                                offsetX.value = 0f
                            }
                        },
                        onDragCancel = {
                            offsetX.value = 0f
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            // 只允许向左滑动
                            val newOffset = offsetX.value + dragAmount
                            if (newOffset < 0) {
                                // A step that would push the row past 0 to the right is dropped
                                // whole, not clamped. At -10, a +20 step leaves the offset at -10
                                // until release snaps it. Left steps stop at -maxSwipe: at -70dp,
                                // a -30dp step gives -80dp.
                                offsetX.value = newOffset.coerceAtLeast(-maxSwipe)
                            }
                        }
                    )
                }
                .clickable(enabled = !isSwiped) {
                    // 只有在未展开删除按钮时才触发点击
                    if (!isSwiped) {
                        // The clickable is disabled while the row is open, so a tap there neither
                        // opens the editor nor closes the row. Only a drag back past the threshold
                        // or the delete button changes it.
                        onClick()
                    }
                }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = table.name,
                color = Color.Black,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f)
            )

            // 未滑动时：选中显示对勾，否则显示前往标识
            if (isSelected && !isSwiped) {
                // Once the row is past half the limit, neither icon is shown, which leaves that
                // area to the delete button.
                Icon(
                    FeatherIcons.Check,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF007AFF)
                )
            } else if (!isSwiped) {
                // Rows that are not selected show a chevron, because tapping them opens the
                // editor.
                Icon(
                    FeatherIcons.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFC7C7CC)
                )
            }
        }
    }
}
