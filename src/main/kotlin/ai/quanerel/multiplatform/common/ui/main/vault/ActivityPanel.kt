/*
 * Builds the vault screen's activity side panel in Compose. The panel has a header with a
 * conditional "Clear All" link, an optional global error line, and a scrollable list with one row
 * per entry of LoginManager.model.activityList. ActivityPanel reads that shared model on each
 * composition and passes every ProgressState to ActivityRow. Each row shows an upload or download
 * icon, the file name, a progress text and bar, and action links. Running items wrap their icon in
 * Pulsating. The row links call cancelOrClearJob and openProgressFile inside runBlocking, which
 * blocks the click handler's thread until the call returns.
 */
package ai.quanerel.multiplatform.common.ui.main.vault

import ai.quanerel.multiplatform.common.fileoperations.OperationState
import ai.quanerel.multiplatform.common.fileoperations.OperationType
import ai.quanerel.multiplatform.common.fileoperations.ProgressState
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.backgroundColor
import ai.quanerel.multiplatform.common.ui.util.lightButtonColor
import ai.quanerel.multiplatform.common.ui.util.lineColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.multiplatform.common.ui.util.unselectedColor

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.runBlocking

import androidx.compose.ui.res.painterResource

/**
 * Lays out the panel from top to bottom: a divider, the header row, the error block when there is
 * one, then a box that fills the remaining height with the scrollable activity list and its two
 * scrollbars.
 */
@Composable
fun ActivityPanel() {

    Column(
        modifier = Modifier.fillMaxHeight().padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = lineColor, thickness = 1.dp,
            startIndent = 0.dp
        )
        Spacer(Modifier.height(5.dp))
        Row(
            Modifier.fillMaxWidth().background(backgroundColor),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                "Activity",
                color = unselectedColor, fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Fonts.montserrat()
            )
            // "Clear All" appears only when the list has at least one entry. The weighted spacer
            // takes all free width in the row, which pushes the link to the right edge. Clicking
            // the link calls ClearDownloadJobs.
            if (LoginManager.model.activityList.size > 0) {
                Spacer(Modifier.weight(1f))
                Text(
                    "Clear All",
                    modifier = Modifier.clickable(onClick = {
                        ClearDownloadJobs()
                    }),
                    color = lightButtonColor, fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = Fonts.montserrat()
                )
            }
        }

        // The block is skipped when globalError is null. The Row and the "Clear" text are separate
        // children of the outer Column, so the link sits on its own line below the red message
        // rather than beside it.
        LoginManager.model.globalError?.let {
            Row(
                Modifier.fillMaxWidth().background(backgroundColor),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    it,
                    color = Color.Red, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            }
            Text(
                "Clear",
                modifier = Modifier.clickable(onClick = {
                    ClearGlobalError()
                }),
                color = lightButtonColor, fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = Fonts.montserrat()
            )
        }

        // The scrollbars live in this outer box rather than the scrolled one, so they stay fixed
        // while the content moves beneath them.
        Box(modifier = Modifier.fillMaxSize().padding(top = 10.dp)) {
            val stateVertical = rememberScrollState()
            val stateHorizontal = rememberScrollState()

            // Modifier order matters here. Vertical scroll comes first, then 12 dp end and bottom
            // padding, then horizontal scroll. The padding leaves room for the overlaid
            // scrollbars, and the content scrolls in either direction when a row is wider or the
            // list is taller than the panel.
            Box(
                Modifier.fillMaxSize()
                    .verticalScroll(stateVertical).padding(end = 12.dp, bottom = 12.dp)
                    .horizontalScroll(stateHorizontal)
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Rows are drawn in list order. The index check puts a 15 dp gap only between
                    // rows. With three items, gaps follow indexes 0 and 1 but not 2, so no extra
                    // space is left under the last row.
                    LoginManager.model.activityList.onEachIndexed() { index, item ->
                        ActivityRow(item)
                        if (index < LoginManager.model.activityList.size - 1) {
                            Spacer(Modifier.height(15.dp))
                        }
                    }
                }
            }
            VerticalScrollbar(
                modifier = Modifier.align(Alignment.CenterEnd)
                    .fillMaxHeight(),
                adapter = rememberScrollbarAdapter(stateVertical)
            )
            // The 12 dp end padding stops the horizontal bar short of the vertical bar's column in
            // the bottom-right corner.
            HorizontalScrollbar(
                modifier = Modifier.align(Alignment.BottomStart)
                    .fillMaxWidth().padding(end = 12.dp),
                adapter = rememberScrollbarAdapter(stateHorizontal)
            )
        }
    }
}

/**
 * Renders one activity entry. The icon file depends on type: download items use downloading.png
 * and every other type uses uploading.png.
 */
@Composable
fun ActivityRow(item: ProgressState) {
    Row(
        Modifier.fillMaxWidth().background(Color.Transparent),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {

        // Only a running item pulses; every other state shows the same icon without animation.
        // Both branches build the same Image, so a change to the icon has to be made in both.
        if (item.state == OperationState.running) {
            Pulsating {
                Image(
                    modifier = Modifier.width(25.dp).height(25.dp),
                    painter = painterResource(if (item.type == OperationType.download) "downloading.png" else "uploading.png"),
                    contentDescription = "Sample",
                    colorFilter = ColorFilter.tint(selectedColor)
                )
            }
        } else {
            Image(
                modifier = Modifier.width(25.dp).height(25.dp),
                painter = painterResource(if (item.type == OperationType.download) "downloading.png" else "uploading.png"),
                contentDescription = "Sample",
                colorFilter = ColorFilter.tint(selectedColor)
            )
        }


        Spacer(Modifier.width(10.dp))
        Column(
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    item.fileName,
                    color = selectedColor, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // percent is a fraction that is multiplied by 100 and formatted to two decimals. A
                // value of 0.5 appends "(50.00%)" after the progress string. String.format uses
                // the default locale, so the decimal separator can be a comma.
                Text(
                    item.progress + " (${
                        String.format(
                            "%.2f",
                            item.percent * 100.0
                        )
                    }%)",
                    color = unselectedColor, fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = Fonts.montserrat()
                )
            }
            Spacer(Modifier.height(2.dp))
            // The bar takes percent unchanged, on the 0 to 1 scale LinearProgressIndicator uses.
            // This is the same fraction the text above multiplies by 100.
            LinearProgressIndicator(
                progress = item.percent,
                modifier = Modifier.fillMaxWidth(),
                color = selectedColor
            )
            Spacer(Modifier.height(3.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label reads "Cancel" while the item is running and "Clear" in every other
                // state.
                var title = "Clear"
                if (item.state == OperationState.running) {
                    title = "Cancel"
                }
                // Both labels call cancelOrClearJob. The label only tells the user which of the two
                // applies to the item's current state.
                Text(
                    title,
                    modifier = Modifier.clickable(onClick = {
                        runBlocking { cancelOrClearJob(item) }
                    }),
                    color = lightButtonColor, fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = Fonts.montserrat()
                )

                // "Open" is shown only for a completed download. Uploads, and downloads in any
                // other state, get no open link.
                if (item.type == OperationType.download && item.state == OperationState.completed) {
                    Spacer(Modifier.width(10.dp))

                    Text(
                        "Open",
                        modifier = Modifier.clickable(onClick = {
                            runBlocking { openProgressFile(item) }
                        }),
                        color = lightButtonColor, fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Fonts.montserrat()
                    )
                }
            }
        }
    }
}

// Fades the content in and out endlessly while it is shown.
@Composable
fun Pulsating(
    pulseFraction: Float = 1.2f,
    content: @Composable () -> Unit) {
    // rememberInfiniteTransition keeps the animation running across recompositions. It stops once
    // Pulsating leaves the composition, as happens when the item is no longer running.
    val infiniteTransition = rememberInfiniteTransition()
    // Alpha rises linearly from 0 to 1 over 500 ms after a 10 ms delay, then runs back down to 0.
    // One full fade out and back takes about 1,020 ms and repeats while the content stays
    // composed.
    val lightFlashing by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 500, delayMillis = 10, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        )
    )
    // The alpha applies to the whole box, so all of the content fades together. At alpha 0 the
    // icon is invisible but still takes up its 25 dp space, so the row layout does not shift
    // during the pulse.
    Box(
        modifier = Modifier.alpha(lightFlashing)
    ) {
        content()
    }
}
