package app.evdaren

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/** Once scrolling stops, commits the first visible row, clamped to the
 *  item range. */
internal class WheelPickerCollector(
    private val onSelect: (Int) -> Unit,
    private val state: LazyListState,
    private val items: List<String>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // True values are ignored. items must be non-empty: with lastIndex -1, coerceIn(0, -1)
        // throws.
        if (!value) onSelect(state.firstVisibleItemIndex.coerceIn(0, items.lastIndex))
    }
}
