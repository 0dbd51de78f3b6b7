/*
 * Draws one fixed-height, centered wheel-picker row, and highlights it when its index equals the
 * list's first visible index.
 */
package app.evdaren

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/** One wheel row: the first visible row is drawn larger, bolder and in ink,
 *  the others dimmed. */
internal class WheelPickerItem(
    private val items: List<String>,
    private val state: LazyListState,
    private val itemHeight: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items, or this lookup throws.
        val s = items[i]
        // Reading the scroll state here makes rows restyle as the list scrolls; it is the same
        // index that WheelPickerCollector commits once scrolling stops.
        val isCentered = i == state.firstVisibleItemIndex
        Box(
            Modifier.fillMaxWidth().height(itemHeight),
            contentAlignment = Alignment.Center,
        ) {
            Text(s,
                color = if (isCentered) T.ink else T.dim,
                fontSize = if (isCentered) 22.sp else 20.sp,
                fontWeight = if (isCentered) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}
