/*
 * Renders a searchable app list grouped into letter sections, with an A-Z rail on the right that
 * fades in and out. Section letters are computed off the main thread for each package. The apps
 * are then filtered by the trimmed query from LocalAppQuery, grouped by letter and sorted with "#"
 * last. The same grouping yields the flat item indices that both the LazyColumn layout and the
 * rail's jumps depend on. The rail appears while it is dragged, or while the list scrolls past the
 * first section, and hides one second after it stops being wanted.
 */
package dev.local.sunwindowdemo.features.gamemode

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.local.sunwindowdemo.AppCatalog
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.Hint
import dev.local.sunwindowdemo.core.ui.LocalAppQuery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A-Z + `#`（`#` 放末尾，对应英文排序 `{` 的位置）。 */
private val alphabet = ('A'..'Z').map { it.toString() } + "#"

/** 包名→分节字母（AppCatalog 的拼音首字母分节，"#" 为其他）；较慢，在后台线程调用。 */
private fun packageSections(apps: List<LaunchableApp>): Map<String, String> =
    apps.associate { it.packageName to AppCatalog.sectionForLabel(it.label) }

/** 索引竖条"此刻该不该可见"：拖动中常驻；滚动中且首个分节已滚到顶部（首个可见项不早于首个分节）才出现。 */
fun indexRailVisible(firstVisibleItem: Int, firstSectionItem: Int?, scrolling: Boolean, railDragging: Boolean): Boolean =
    railDragging || (scrolling && firstSectionItem != null && firstVisibleItem >= firstSectionItem)

/**
 * 通用应用选择列表：加载态 + 按首字母分节 + 搜索过滤 + 右侧 A-Z 索引。
 *
 * - [row] 是单行内容（自带点击/样式），列表只负责分节、索引竖条与搜索过滤；
 * - [header] 是始终展示的顶部区块，不随搜索过滤；
 * - [footer] 是始终展示的底部区块，不随搜索过滤；
 * - [loaded] 控制加载进度条；加载完成后列表为空时才显示 [emptyText]；
 * - [title] 为非 null 时，在 header 与列表间渲染一条分组标题（无应用时也显示）；为 null 时不渲染；
 * - [modifier] 由调用方决定尺寸；
 * - [bottomInset] 是列表底部额外留白，让索引竖条与末项不被遮挡。
 */
@Composable
fun AppListPicker(
    apps: List<LaunchableApp>,
    title: String?,
    bottomInset: Dp,
    emptyText: String = "暂无可显示的应用",
    modifier: Modifier = Modifier,
    loaded: Boolean = true,
    header: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    row: @Composable (LaunchableApp) -> Unit,
) {
    // Trimming means a whitespace-only query counts as blank for filtering and as empty for the
    // hint text below.
    val query = LocalAppQuery.current.trim()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // 跳转滚动 job：新的跳转先取消在途的旧滚动
    var scrollJob by remember { mutableStateOf<Job?>(null) }

    // 异步构建 包名→分节字母（新分节就绪前沿用旧分节）
    val sections by produceState<Map<String, String>?>(initialValue = null, apps) {
        // The producer restarts whenever apps changes, and any unfinished run is cancelled. The
        // state holder itself is not keyed, so the previous map stays visible until the new one is
        // assigned.
        value = withContext(Dispatchers.Default) { packageSections(apps) }
    }

    // sections == null 表示分节尚未就绪，返回空映射
    val indexed = remember(apps, query, sections) {
        if (sections == null) {
            emptyMap<String, List<Int>>()
        } else {
            // The code groups indices into apps rather than the apps themselves, so rows and item
            // keys look up apps[i] later. A query matches the label or the package name, ignoring
            // case. A package with no entry in sections falls under "#". The comparator maps "#"
            // to "{", which sorts after "Z": the keys {"#", "B", "A"} iterate as A, B, #.
            apps.indices
                .filter { i ->
                    query.isBlank() ||
                        apps[i].label.contains(query, ignoreCase = true) ||
                        apps[i].packageName.contains(query, ignoreCase = true)
                }
                .groupBy { i -> sections!![apps[i].packageName] ?: "#" }
                .toSortedMap(compareBy { if (it == "#") "{" else it })
        }
    }

    // 分节起始 flat index ↔ 字母（一处定义多处消费，防跳转与分节脱节）
    val targets = remember(indexed) {
        // Worked example: the header is item 0, so A with 3 apps starts at 1, where its title item
        // sits. B with 2 apps then starts at 1+3+1=5, and a third section would start at 8. This
        // must match the order in which the LazyColumn emits its items below.
        var idx = 1 // +1 跳过顶部 header item
        indexed.entries.associate { (key, idxs) ->
            val target = key to idx
            idx += idxs.size + 1 // +1 跳过分节标题 item
            target
        }
    }

    /** 跳转到 [letter] 的 section：取消在途滚动 → 记新 job（连点只执行最后一个）。 */
    fun jump(letter: String) {
        // A letter with no section does nothing, and any scroll already running is left alone.
        targets[letter]?.let {
            scrollJob?.cancel()
            scrollJob = scope.launch { listState.scrollToItem(it) }
        }
    }

    // This is null when no section exists, and then scrolling alone never shows the rail.
    // Otherwise it is always 1, because the header comes first.
    val firstSection = targets.values.minOrNull()
    var railDragging by remember { mutableStateOf(false) }
    // derivedStateOf reads the list state and railDragging as snapshot state, so wanted changes
    // only when the Boolean result flips. It is keyed on firstSection because that value is a
    // plain capture, not state.
    val wanted by remember(firstSection) {
        derivedStateOf {
            indexRailVisible(listState.firstVisibleItemIndex, firstSection, listState.isScrollInProgress, railDragging)
        }
    }
    var showRail by remember { mutableStateOf(false) }

    // 需要时立即显示竖条；不再需要时延迟 1 秒再隐藏
    LaunchedEffect(wanted) {
        // Any change to wanted restarts this effect. If wanted turns true again during the
        // one-second delay, the pending hide is cancelled and the rail stays up.
        if (wanted) {
            showRail = true
        } else if (showRail) {
            delay(1000L)
            showRail = false
        }
    }

    // 搜索词变化 → 结果列表重排，回到顶部避免停在旧滚动位置
    LaunchedEffect(query) { listState.scrollToItem(0) }

    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 32.dp, end = 32.dp, top = 4.dp, bottom = 32.dp + bottomInset),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The header item is always emitted, even when it is empty. The first section title
            // therefore sits at index 1, as targets assumes.
            item(key = "header") {
                Column {
                    header()
                    // A blank title still renders a group title, using the default label.
                    if (title != null) GroupTitle(title.ifBlank { "应用列表" })
                    if (!loaded || sections == null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    if (loaded && sections != null && indexed.isEmpty()) {
                        // emptyText appears only when there is no query; a query that filters
                        // everything out shows the no-match text instead.
                        Hint(if (query.isEmpty()) emptyText else "没有匹配的应用")
                    }
                }
            }
            indexed.forEach { (key, idxs) ->
                item(key = "section:$key") {
                    Text(
                        text = key,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(start = 8.dp, top = 10.dp, bottom = 2.dp),
                    )
                }
                // Lazy list keys must be unique, so each package name can appear only once in
                // apps.
                items(idxs, key = { "app:${apps[it].packageName}" }) { i -> row(apps[i]) }
            }
            // The footer comes after every section and is not counted in targets, so it never
            // serves as a jump target.
            item(key = "footer") { footer() }
        }

        // 右侧 A-Z 索引竖条：点击或按住上下滑动跳转到对应分节
        AnimatedVisibility(
            visible = showRail,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.CenterEnd)
                .padding(top = 8.dp, end = 4.dp, bottom = 8.dp + bottomInset),
        ) {
            // This Surface sits inside AnimatedVisibility, so it is composed only while showRail
            // is true or its fade-out is still running.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                tonalElevation = 3.dp,
                shadowElevation = 2.dp,
            ) {
                // pointerInput is keyed on targets, so the gesture handler restarts whenever the
                // sections change and never jumps using a stale index map.
                Column(
                    modifier = Modifier
                        .width(28.dp)
                        .fillMaxHeight()
                        .padding(vertical = 6.dp)
                        .pointerInput(targets) {
                            // 按触点所在的字母格跳转
                            fun letterAt(y: Float): String =
                                alphabet[(y / size.height * alphabet.size).toInt().coerceIn(0, alphabet.lastIndex)]
                            // letterAt splits the padded height into 27 equal cells. With a height
                            // of 270px and y=15, it computes 15/270*27 = 1.5, truncates to 1 and
                            // returns "B". Values outside the rail are clamped to "A" or "#".
                            // Starting a drag sets railDragging, which keeps the rail visible even
                            // when the list is not scrolling. Each move calls jump, which cancels
                            // the previous scroll.
                            detectVerticalDragGestures(
                                onDragStart = { offset ->
                                    railDragging = true
                                    jump(letterAt(offset.y))
                                },
                                onDragEnd = { railDragging = false },
                                onDragCancel = { railDragging = false },
                            ) { change, _ ->
                                jump(letterAt(change.position.y))
                            }
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The weighted cells match the equal split that letterAt assumes, so a tap and
                    // a drag on the same spot pick the same letter. Letters with no section are
                    // dimmed and cannot be clicked.
                    alphabet.forEach { letter ->
                        Box(
                            modifier = Modifier
                                // 弹性均分竖条全高 → 每个字母 = 一个格，格间无间距
                                .weight(1f)
                                .fillMaxWidth()
                                .clickable(enabled = letter in targets) { jump(letter) }
                                .semantics {
                                    // This gives screen readers a spoken target for each letter,
                                    // since the visible text is a single character.
                                    contentDescription = "跳转到$letter"
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = letter,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (letter in targets) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                            )
                        }
                    }
                }
            }
        }
    }
}
