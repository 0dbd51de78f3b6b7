package app.evdaren

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SheetShell(
    bottomPadding: Dp, title: String, cancel: Pair<String, () -> Unit>?,
    primary: Pair<String, () -> Unit>?, titleStart: Boolean, onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Full-screen scrim: any tap outside the sheet calls onDismiss, with no ripple since
    // indication is null.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.42f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
    ) {
    androidx.compose.animation.AnimatedVisibility(
        visible = true,
        modifier = Modifier.fillMaxSize(),
        enter = slideInVertically(tween(260, easing = FastOutSlowInEasing)) { it } +
            fadeIn(tween(200)),
        exit = slideOutVertically(tween(220, easing = FastOutSlowInEasing)) { it } +
            fadeOut(tween(180)),
    ) {
        // The sheet is capped at 90% of the screen height and pinned to the bottom, shrinking to
        // its content below that cap. The empty clickable swallows taps on the sheet so they never
        // reach the scrim's onDismiss.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .wrapContentHeight(Alignment.Bottom)
                .background(T.bg, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .padding(bottom = bottomPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // grab handle
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .width(36.dp)
                        .height(5.dp)
                        .background(T.hair, RoundedCornerShape(3.dp)),
                )
            }
            // header: cancel | title | primary; the title is centred unless titleStart is set
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With titleStart set, the cancel action is never drawn, even when one is passed,
                // and the title sits at the leading edge.
                if (!titleStart) {
                    SheetAction(cancel, false)
                    // The two equal-weight spacers share the free width evenly, so the title is
                    // exactly centred only when the cancel and primary slots have the same width.
                    Spacer(Modifier.weight(1f))
                }
                Text(
                    title,
                    color = T.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.4).sp,
                )
                // This spacer pushes the primary action to the trailing edge in both layouts.
                Spacer(Modifier.weight(1f))
                SheetAction(primary, true)
            }
            // Only this part scrolls; the handle and header stay fixed within the 90% cap.
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { content() }
        }
    }
    }
}

@Composable
private fun SheetAction(action: Pair<String, () -> Unit>?, bold: Boolean) {
    // A missing action keeps the header balanced with an empty slot.
    if (action == null) {
        // 52dp matches the header height; a shown action takes its text width, so the two sides
        // may still differ.
        Spacer(Modifier.width(52.dp))
        return
    }
    Text(
        action.first,
        modifier = Modifier.clickable(onClick = action.second),
        color = T.tint,
        fontSize = 17.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        letterSpacing = (-0.4).sp,
    )
}
