/*
 * A DisposableEffect result whose dispose does nothing, for effects needing no cleanup.
 */
package app.evdaren

import androidx.compose.runtime.DisposableEffectResult

class NothingToDispose : DisposableEffectResult {
        override fun dispose() {}
    }
