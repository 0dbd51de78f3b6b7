/*
 * Ends a Compose DisposableEffect by stopping the wrapped TournamentStore's listeners and state.
 */
package app.evdaren

import androidx.compose.runtime.DisposableEffectResult

class TournamentStoreDisposer(
        private val tournament: TournamentStore,
    ) : DisposableEffectResult {
        override fun dispose() = tournament.stop()
    }
