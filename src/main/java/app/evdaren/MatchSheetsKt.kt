package app.evdaren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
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
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.Division

/**
 * The fixed 52dp width with full parent height gives a tall tap target. A disabled button ignores
 * taps.
 */
@Composable
private fun StepButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .width(52.dp)
            .fillMaxHeight()
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = T.Ink, fontSize = 24.sp) }
}

/**
 * An unknown docValue is returned as it is. It is neither lowercased nor mapped to a label.
 */
private fun divisionLabel(docValue: String): String =
    Division.entries.firstOrNull { it.docValue == docValue }?.label?.lowercase() ?: docValue

/**
 * Full-width sheet that rises from the bottom edge.
 */
@Composable
private fun BoxScope.SheetShell(
    onDismiss: () -> Unit,
    leading: Pair<String, () -> Unit>,
    title: String,
    trailing: Pair<String, () -> Unit>?,
    titleAtStart: Boolean = false,
    bottomInset: Dp = 0.dp,
    shown: MutableTransitionState<Boolean>,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Backdrop — fades in behind the sheet.
    AnimatedVisibility(
        visibleState = shown,
        enter = fadeIn(tween(340)),
        exit = fadeOut(tween(340)),
    ) {
        // No ripple is drawn on the backdrop. The clickable still takes taps on the dimmed area,
        // so they dismiss the sheet instead of reaching whatever lies beneath.
        val interaction = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(interactionSource = interaction, indication = null, onClick = onDismiss),
        )
    }
    // Sheet — slides up from below the bottom edge. AnimatedVisibility sits
    // directly in the Box scope so it can take the align modifier itself.
    AnimatedVisibility(
        visibleState = shown,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(tween(380)) { it },
        exit = slideOutVertically(tween(380)) { it },
    ) {
        // The sheet covers 85% of the Box height. The slide offset of { it } is the sheet's full
        // height, so it starts and ends fully below the edge. bottomInset pads inside the paper
        // background.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .background(T.Paper)
                .padding(bottom = bottomInset),
        ) {
            // Hairline + title bar.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(T.SoftRule.copy(alpha = 0.6f))
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { Text(title, color = T.Ink, fontSize = 18.sp) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(leading.first, color = T.Green, fontSize = 16.sp,
                    modifier = Modifier.clickable(onClick = leading.second))
                // With titleAtStart, the title also appears in this row. SpaceBetween then spreads
                // leading, title and trailing across the width.
                if (titleAtStart) Text(title, color = T.Ink, fontSize = 18.sp)
                // With no trailing action, SpaceBetween leaves the leading label alone at the
                // start.
                if (trailing != null)
                    Text(trailing.first, color = T.Green, fontSize = 16.sp,
                        modifier = Modifier.clickable(onClick = trailing.second))
            }
            content()
        }
    }
}
