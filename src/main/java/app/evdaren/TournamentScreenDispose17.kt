package app.evdaren

import androidx.compose.runtime.DisposableEffectResult

/**
 * A no-op result for an effect that has nothing to release.
 */
class TournamentScreenDispose17 : DisposableEffectResult {
        override fun dispose() {}
    }
