/*
 * Builds a game-side quick panel in Compose: a brightness slider, a volume slider, a media row and
 * a scrolling grid of quick entries, all stacked in one padded column. Slider drags go to
 * GameSliderState, which gets a begin call and a progress update on every change and a commit call
 * when the drag ends. The media buttons call GameMediaState methods and are enabled by its
 * can-flags. Quick entries are split into rows of four and each row is drawn with the shared
 * colour scheme, the on/off states map and the quick callback. gamePanelSectionColor gives all
 * four sections the same background.
 */
package dev.local.sunwindowdemo

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Gives the standard virtual-key haptic on the given view; the Boolean that performHapticFeedback
 * returns is ignored.
 */
internal fun gameQuickFeedback(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}

/**
 * Picks the section background from how light the surface is: a white surface has luminance 1.0,
 * above 0.5, so it gets surfaceContainerLow; a near-black surface gets surfaceContainerHigh
 * instead.
 */
internal fun gamePanelSectionColor(colors: ColorScheme): Color =
    if (colors.surface.luminance() > 0.5f) colors.surfaceContainerLow else colors.surfaceContainerHigh

/**
 * states defaults to an empty map and is only passed on to quickRow along with quick, so every
 * entry row sees the same map and callback.
 */
@Composable
internal fun GameQuickContent(
    sliders: GameSliderState,
    media: GameMediaState,
    entries: List<GameQuickItem>,
    quick: (String) -> Unit,
    states: Map<String, Boolean?> = emptyMap()
) {
    val colors = MaterialTheme.colorScheme
    // Worked out once per composition and reused for all four section surfaces so they always
    // match.
    val sectionColor = gamePanelSectionColor(colors)
    Column(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Surface(modifier = Modifier.testTag("brightness-section"), shape = RoundedCornerShape(20.dp), color = sectionColor) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(56.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Icon(
                        painterResource(R.drawable.gm_brightness),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp).testTag("brightness-icon")
                    )
                }
                // The change lambda is remembered with sliders as its key, so it keeps the same
                // identity until a different sliders instance arrives. Each change calls
                // beginBrightness before setBrightnessProgress, so the begin call repeats on every
                // drag step, not just the first one.
                Slider(
                    value = sliders.brightness,
                    onValueChange = remember(sliders) {
                        { value: Float ->
                            sliders.beginBrightness()
                            sliders.setBrightnessProgress(value)
                        }
                    },
                    modifier = Modifier.weight(3f).padding(end = 12.dp).testTag("brightness-slider")
                        .semantics { contentDescription = "屏幕亮度" },
                    enabled = sliders.brightnessEnabled,
                    valueRange = 0f..1000f,
                    onValueChangeFinished = remember(sliders) { sliders::endBrightness }
                )
            }
        }
        Surface(modifier = Modifier.testTag("volume-section"), shape = RoundedCornerShape(20.dp), color = sectionColor) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(56.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Icon(
                        painterResource(R.drawable.gm_volume),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp).testTag("volume-icon")
                    )
                }
                // Works the same way as the brightness slider: beginVolume then setVolumeProgress
                // on each change, and endVolume when the drag finishes.
                Slider(
                    value = sliders.volume,
                    onValueChange = remember(sliders) {
                        { value: Float ->
                            sliders.beginVolume()
                            sliders.setVolumeProgress(value)
                        }
                    },
                    modifier = Modifier.weight(3f).padding(end = 12.dp).testTag("volume-slider")
                        .semantics { contentDescription = "媒体音量" },
                    enabled = sliders.volumeEnabled,
                    valueRange = sliders.volumeMin..maxOf(sliders.volumeMin + 1f, sliders.volumeMax),
                    onValueChangeFinished = remember(sliders) { sliders::endVolume }
                )
            }
        }
        Surface(modifier = Modifier.testTag("media-section"), shape = RoundedCornerShape(20.dp), color = sectionColor) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(60.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // Reads cover into a local once, so the null check, the recycled check and the
                    // drawing all use the same bitmap; a recycled bitmap can no longer be drawn.
                    val cover = media.cover
                    if (cover != null && !cover.isRecycled) {
                        Image(
                            bitmap = cover.asImageBitmap(),
                            contentDescription = "媒体封面",
                            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).testTag("media-cover"),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // The placeholder has the same 36dp size, corner clip and test tag as the
                        // cover image, so the layout and tests act the same whether or not a cover
                        // is present.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(colors.surfaceContainerHighest)
                                .testTag("media-cover")
                        )
                    }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // Each transport button is disabled by its own can-flag on media, and its
                    // click handler is remembered against that media instance.
                    IconButton(onClick = remember(media) { media::previous }, modifier = Modifier.testTag("media-previous"), enabled = media.canPrevious) {
                        Icon(painterResource(R.drawable.gm_previous), contentDescription = "上一首", modifier = Modifier.size(24.dp))
                    }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    IconButton(onClick = remember(media) { media::toggle }, modifier = Modifier.testTag("media-toggle"), enabled = media.canToggle) {
                        // Both the icon and its accessibility label follow media.playing, so the
                        // button shows the action a tap will do: pause while playing, play
                        // otherwise.
                        Icon(
                            painterResource(if (media.playing) R.drawable.gm_pause else R.drawable.gm_play),
                            contentDescription = if (media.playing) "暂停" else "播放",
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    IconButton(onClick = remember(media) { media::next }, modifier = Modifier.testTag("media-next"), enabled = media.canNext) {
                        Icon(painterResource(R.drawable.gm_next), contentDescription = "下一首", modifier = Modifier.size(24.dp))
                    }
                }
            }
        }
        // weight(1f) gives this section all the height left after the three fixed-height sections
        // above it, so the grid scrolls inside that space.
        Surface(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("quick-section"),
            shape = RoundedCornerShape(20.dp),
            color = sectionColor
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("quick-grid"),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // chunked(4) splits entries into rows of at most four: 10 entries give rows of 4,
                // 4 and 2, and an empty list gives no rows.
                val rows = entries.chunked(4)
                // The index is ignored and no key is given, so rows are identified by their
                // position in the list.
                itemsIndexed(rows) { _, row -> quickRow(row, states, colors, quick) }
            }
        }
    }
}

/**
 * Draws one row of up to four quick entries in equal cells; a short row is padded with empty
 * cells so the columns line up. An entry whose state is true is drawn in the primary colours,
 * while false, unknown (null) or an id with no state uses the plain container colours. A tap
 * calls quick with the entry's id.
 */
@Composable
internal fun quickRow(row: List<GameQuickItem>, states: Map<String, Boolean?>, colors: ColorScheme, quick: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        row.forEach { item ->
            val on = states[item.id] == true
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).clickable { quick(item.id) }.padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(if (on) colors.primary else colors.surfaceContainerHighest),
                    contentAlignment = Alignment.Center
                ) {
                    item.icon?.let {
                        Image(it, null, Modifier.size(24.dp), colorFilter = ColorFilter.tint(if (on) colors.onPrimary else colors.onSurface))
                    }
                }
                Text(item.label, color = colors.onSurface, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}
