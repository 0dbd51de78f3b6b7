package app.evdaren

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops [store] when the effect that returned this leaves composition.
 */
internal class TournamentsStoreDisposer(
    private val store: TournamentsStore,
) : DisposableEffectResult {

    /**
     * Each dispose stops the store, so leaving composition ends its work.
     */
    override fun dispose() {
        store.stop()
    }
}
