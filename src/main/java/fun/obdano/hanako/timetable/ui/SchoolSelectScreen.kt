/*
 * Shows a list of schools fetched from AnnouncementApi, lets the user narrow it by tab and by a
 * search query, and reports the picked school through onSchoolSelected as a SchoolInfo built from
 * the fetched entry. The spinner, error text and list are driven by isLoading, errorMessage and
 * apiSchools, which both the first fetch and the retry button write. The filtered list is grouped
 * by an initial from getPinyinInitial, which looks in pinyinMap first and then falls back to a
 * code point estimate. The groups are shown as lettered headers followed by SchoolItem rows. When
 * the query looks like an address, a confirm button hands it back as a custom school.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `fun`.obdano.hanako.network.AnnouncementApi
import `fun`.obdano.hanako.network.SchoolInfo as ApiSchoolInfo
import kotlinx.coroutines.launch

/**
 * onSchoolSelected defaults to a no-op, so callers that only need back navigation can leave it
 * out. Every selection path passes it a local SchoolInfo, not the network type, and this screen
 * does not navigate after a pick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchoolSelectScreen(
    onBack: () -> Unit,
    onSchoolSelected: (SchoolInfo) -> Unit = {}
) {
    // Index into both tabs and categoryMap, so the two lists must keep the same length and order.
    var selectedTab by remember { mutableIntStateOf(0) }
    val tabs = listOf("专科及本科", "研究生", "通用教务")
    // Index 0 maps to "undergraduate", but the filter below treats tab 0 as matching every
    // category, so this entry only has an effect for tabs 1 and 2.
    val categoryMap = listOf("undergraduate", "postgraduate", "general")

    // Remembered so that recomposition reuses one client instead of building a new one each time.
    val api = remember { AnnouncementApi() }
    val scope = rememberCoroutineScope()
    var searchQuery by remember { mutableStateOf("") }
    var showSearch by remember { mutableStateOf(false) }
    // Starts as true so the first frame shows the spinner rather than the empty-list message
    // before the fetch begins.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var apiSchools by remember { mutableStateOf<List<ApiSchoolInfo>>(emptyList()) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        scope.launch {
            isLoading = true
            errorMessage = null
            try {
                apiSchools = api.getSchools()
            } catch (e: Exception) {
                // An exception with no message still yields non-null text, so the error branch is
                // reached and the errorMessage!! below cannot throw.
                errorMessage = e.message ?: e.toString()
            } finally {
                // Runs on both success and failure, so the spinner is cleared whether the call
                // returns or throws.
                isLoading = false
            }
        }
    }

    // Recomputed only when the fetched list, the query or the tab changes. A school passes if its
    // category is empty, equals the tab's category, or tab 0 is selected, and also if the query is
    // blank or appears in its name, ignoring case. Example: on tab 1, a school with category
    // "general" is dropped, while one with category "" stays.
    val filteredSchools = remember(apiSchools, searchQuery, selectedTab) {
        // The fallback applies only if selectedTab leaves categoryMap's range. The three tabs keep
        // it in range.
        val category = categoryMap.getOrElse(selectedTab) { "" }
        apiSchools.filter { s ->
            val matchesCategory = s.category.isEmpty() || s.category == category || selectedTab == 0
            val matchesSearch = searchQuery.isBlank() || s.name.contains(searchQuery, ignoreCase = true)
            matchesCategory && matchesSearch
        }
    }

    // Maps each initial to its schools in filtered order. A school with an empty name has no first
    // character, so it lands under '*'.
    val groupedSchools = remember(filteredSchools) {
        filteredSchools.groupBy { school ->
            val firstChar = school.name.firstOrNull()
            getPinyinInitial(firstChar)
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Column {
                        Text("选择学校")
                        Text("约9Wifi智能平台", fontSize = 12.sp, fontWeight = FontWeight.Normal)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = { showSearch = !showSearch }) {
                        Icon(Icons.Default.Search, contentDescription = "搜索")
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            TabRow(selectedTabIndex = selectedTab, modifier = Modifier.fillMaxWidth()) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        text = {
                            Text(title, color = if (selectedTab == index) MaterialTheme.colorScheme.primary else Color.Gray)
                        }
                    )
                }
            }

            // Hiding the field does not clear searchQuery, so the list stays filtered by the last
            // query while the field is hidden.
            if (showSearch) {
                // A query that looks like an address can be used directly as a custom school
                val isUrl = searchQuery.isNotBlank() && (searchQuery.startsWith("http", true) || searchQuery.contains("."))
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    placeholder = { Text("搜索学校名称或输入URL") },
                    trailingIcon = {
                        if (isUrl) {
                            // Passes the raw query unchanged as url, with system "custom" and an
                            // empty category. The button only appears while the
                            // startsWith/contains test above holds.
                            TextButton(onClick = {
                                onSchoolSelected(SchoolInfo(name = "自定义", url = searchQuery, system = "custom", category = ""))
                            }) {
                                Text("确定")
                            }
                        }
                    },
                    singleLine = true
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text("我的学校", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                }
            }

            // The order of checks matters: loading comes before error and error before empty.
            // During a retry, the spinner shows even if the previous list was empty.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (errorMessage != null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(errorMessage!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                        Spacer(modifier = Modifier.height(8.dp))
                        // Repeats the first fetch inline. Setting isLoading first swaps this
                        // branch for the spinner until the call finishes.
                        Button(onClick = {
                            scope.launch {
                                isLoading = true
                                errorMessage = null
                                try {
                                    // On failure this assignment is skipped, so apiSchools keeps
                                    // its previous value.
                                    apiSchools = api.getSchools()
                                } catch (e: Exception) {
                                    errorMessage = e.message ?: e.toString()
                                } finally {
                                    isLoading = false
                                }
                            }
                        }) {
                            Text("重试")
                        }
                    }
                }
            } else if (filteredSchools.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Tells a query that matched nothing apart from a list that is empty for the
                    // current tab.
                    Text(
                        if (searchQuery.isNotBlank()) "未找到匹配的学校" else "暂无学校数据",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize().padding(end = 24.dp)) {
                    // Groups are ordered by the upper-cased initial, so '*' (code 42) sorts ahead
                    // of 'A'. Schools inside a group keep the filtered order.
                    groupedSchools.keys.sortedBy { it.uppercaseChar() }.forEach { initial ->
                        val schools = groupedSchools[initial] ?: emptyList()
                        // Header keys carry a "header_" prefix, so they cannot collide with school
                        // keys, which start with "id_" or "name_".
                        item(key = "header_$initial") {
                            Text(
                                initial.toString(),
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                        // Lazy list keys must be unique across the whole list. An id of 0 is
                        // treated as no id, and the key then comes from name and system. Example:
                        // id 0, name X and system Y give "name_X_Y". The id itself is not passed
                        // on in the SchoolInfo built on click.
                        items(schools, key = { s -> if (s.id != 0) "id_${s.id}" else "name_${s.name}_${s.system}" }) { s ->
                            SchoolItem(name = s.name, onClick = {
                                onSchoolSelected(SchoolInfo(name = s.name, url = s.url, system = s.system, category = s.category))
                            })
                        }
                    }
                }
            }
        }
    }
}

/**
 * The whole padded row is the click target, because clickable comes before padding in the modifier
 * chain.
 */
@Composable
private fun SchoolItem(name: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(name, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp)
    }
}

/**
 * Characters listed here get a fixed initial, which getPinyinInitial checks before its code point
 * estimate. An entry therefore overrides the estimate for that character, and adding one moves
 * that character's schools to its group without touching the ranges.
 */
private val pinyinMap = mapOf(
    // A
    '安' to 'A', '澳' to 'A',  // Ao
    // B
    '北' to 'B', '滨' to 'B', '保' to 'B', '包' to 'B', '巴' to 'B', '百' to 'B', '宝' to 'B', '碧' to 'B',
    // C
    '成' to 'C', '重' to 'C', '长' to 'C', '常' to 'C', '城' to 'C', '昌' to 'C', '池' to 'C', '赤' to 'C',
    '楚' to 'C', '川' to 'C', '传' to 'C', '创' to 'C',
    '春' to 'C',
    // D
    '东' to 'D', '大' to 'D', '德' to 'D', '电' to 'D', '丹' to 'D', '定' to 'D', '顶' to 'D',
    // F
    '福' to 'F', '复' to 'F', '纺' to 'F', '防' to 'F', '佛' to 'F', '阜' to 'F', '飞' to 'F',
    // G
    '广' to 'G', '贵' to 'G', '国' to 'G', '甘' to 'G', '赣' to 'G', '钢' to 'G', '高' to 'G', '公' to 'G',
    '工' to 'G', '桂' to 'G',
    // H
    '华' to 'H', '黄' to 'H', '湖' to 'H', '杭' to 'H', '河' to 'H', '海' to 'H', '哈' to 'H', '合' to 'H',
    '衡' to 'H', '呼' to 'H', '淮' to 'H', '环' to 'H', '惠' to 'H', '徽' to 'H', '葫' to 'H', '汉' to 'H',
    '黑' to 'H', '红' to 'H', '宏' to 'H',
    // J
    '江' to 'J', '济' to 'J', '金' to 'J', '京' to 'J', '暨' to 'J', '吉' to 'J', '锦' to 'J', '晋' to 'J',
    '九' to 'J', '佳' to 'J', '建' to 'J', '交' to 'J', '教' to 'J',
    '警' to 'J', '军' to 'J',
    // K
    '开' to 'K', '科' to 'K', '昆' to 'K',
    '空' to 'K',
    // L
    '兰' to 'L', '鲁' to 'L', '辽' to 'L', '联' to 'L', '柳' to 'L', '洛' to 'L', '旅' to 'L', '立' to 'L',
    '丽' to 'L', '六' to 'L', '龙' to 'L', '乐' to 'L',
    // M
    '民' to 'M', '闽' to 'M', '蒙' to 'M', '绵' to 'M', '明' to 'M', '牟' to 'M',
    // N
    '南' to 'N', '农' to 'N', '宁' to 'N', '内' to 'N',
    // P
    '平' to 'P', '莆' to 'P', '攀' to 'P',
    // Q
    '青' to 'Q', '清' to 'Q', '齐' to 'Q', '秦' to 'Q', '泉' to 'Q', '曲' to 'Q', '全' to 'Q', '秋' to 'Q',
    // R
    '人' to 'R', '日' to 'R', '荣' to 'R', '融' to 'R',
    // S
    '上' to 'S', '深' to 'S', '四' to 'S', '苏' to 'S', '山' to 'S', '陕' to 'S', '沈' to 'S', '石' to 'S',
    '首' to 'S', '顺' to 'S', '水' to 'S', '松' to 'S', '宿' to 'S', '遂' to 'S',
    // T
    '天' to 'T', '同' to 'T', '铜' to 'T', '铁' to 'T', '台' to 'T', '泰' to 'T', '通' to 'T',
    // W
    '武' to 'W', '温' to 'W', '无' to 'W', '皖' to 'W', '潍' to 'W', '文' to 'W', '万' to 'W',
    // X
    '西' to 'X', '新' to 'X', '信' to 'X', '星' to 'X', '兴' to 'X', '许' to 'X', '厦' to 'X', '咸' to 'X',
    '湘' to 'X', '孝' to 'X', '忻' to 'X', '秀' to 'X', '锡' to 'X', '夏' to 'X',
    // Y
    '云' to 'Y', '玉' to 'Y', '银' to 'Y', '烟' to 'Y', '延' to 'Y', '燕' to 'Y', '扬' to 'Y', '宜' to 'Y',
    '应' to 'Y', '营' to 'Y', '永' to 'Y', '邮' to 'Y', '运' to 'Y', '渝' to 'Y', '豫' to 'Y', '越' to 'Y',
    '雅' to 'Y',
    // Z
    '中' to 'Z', '浙' to 'Z', '珠' to 'Z', '职' to 'Z', '郑' to 'Z', '枣' to 'Z', '张' to 'Z', '湛' to 'Z',
    '遵' to 'Z', '紫' to 'Z', '仲' to 'Z', '自' to 'Z', '资' to 'Z', '支' to 'Z'
)

/**
 * Returns the group letter for a name's first character. Latin letters are upper-cased, characters
 * in pinyinMap use their mapped letter, and other characters in the range 一..鿿 are estimated from
 * their offset. Null and anything else, such as digits, return '*'.
 */
private fun getPinyinInitial(ch: Char?): Char {
    if (ch == null) return '*'
    // Example: a name starting with 'h' groups under 'H', together with names whose first
    // character maps to 'H'.
    if (ch in 'A'..'Z' || ch in 'a'..'z') return ch.uppercaseChar()
    // Unmapped CJK ideographs fall back to a rough estimate by code point offset
    return pinyinMap[ch]
        ?: if (ch in '一'..'鿿') {
            // Offset from the start of the range. The first threshold the offset falls below picks
            // the letter, and this branch never yields I, O, U or V. Example: a character 85 past
            // the start fails < 80 and passes < 200, giving 'B'.
            val offset = ch.code - 0x4E00
            when {
                offset < 80 -> 'A'
                offset < 200 -> 'B'
                offset < 350 -> 'C'
                offset < 480 -> 'D'
                offset < 620 -> 'E'
                offset < 700 -> 'F'
                offset < 820 -> 'G'
                offset < 940 -> 'H'
                offset < 1000 -> 'J'
                offset < 1080 -> 'K'
                offset < 1160 -> 'L'
                offset < 1300 -> 'M'
                offset < 1440 -> 'N'
                offset < 1500 -> 'P'
                offset < 1600 -> 'Q'
                offset < 1700 -> 'R'
                offset < 1900 -> 'S'
                offset < 2050 -> 'T'
                offset < 2100 -> 'W'
                offset < 2200 -> 'X'
                offset < 2300 -> 'Y'
                else -> 'Z'
            }
        } else '*'
}
