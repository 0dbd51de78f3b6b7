package app.evdaren

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop

/** A wheel of [items] five rows tall; the centred row is the selection, committed to [onSelect]
 *  once scrolling stops. Opens on [selected]; [key] names each row. */
@Composable
fun WheelPicker(
    items: List<String>,
    selected: Int,
    key: (Int, String) -> Any? = { _, label -> label },
    onSelect: (Int) -> Unit,
) {
    val itemHeight = 40.dp
    val state = rememberLazyListState(initialFirstVisibleItemIndex = selected.coerceIn(0, items.lastIndex))
    val select by rememberUpdatedState(onSelect)
    val row = remember(items, state) { WheelPickerItem(items, state, itemHeight) }
    val keyOf = remember(items, key) { WheelPickerKey(key, items) }
    // The first value is the resting state the wheel opens in; only a scroll that stops commits.
    LaunchedEffect(state, items) {
        snapshotFlow { state.isScrollInProgress }.drop(1)
            .collect(WheelPickerCollector({ select(it) }, state, items))
    }
    Box(Modifier.fillMaxWidth().height(itemHeight * 5), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(itemHeight)
                .background(T.fill, RoundedCornerShape(8.dp)),
        )
        // Two rows of padding either side put the first visible row in the middle.
        LazyColumn(
            state = state,
            flingBehavior = rememberSnapFlingBehavior(state),
            contentPadding = PaddingValues(vertical = itemHeight * 2),
            modifier = Modifier.fillMaxSize(),
        ) {
            items(items.size, key = { keyOf(it) ?: it }, contentType = WheelPickerContentType(items)) { i ->
                row(this, i)
            }
        }
    }
}
