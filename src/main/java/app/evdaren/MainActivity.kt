package app.evdaren

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The activity the whole app runs in.
 *
 * It draws edge to edge and hands everything to [Root].
 */
class MainActivity : ComponentActivity() {

    /**
     * Which tournament the last notification opened.
     *
     * Held as state rather than consumed in [onCreate], because the intent
     * also arrives through [onNewIntent] when a notification is tapped while
     * the app is already open, a path that does not call [onCreate] again.
     */
    private var opening by mutableStateOf<NotifOpen?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        opening = notifOpenFrom(intent)
        val repo = Repo(false)
        setContent {
            EvdarenTheme {
                // Root calls the lambda to clear the request; until then the same tournament stays
                // pending.
                Root(repo, false, opening, { opening = null })
            }
        }
    }

    // A notification tapped while the app is open arrives here, not in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent then see this one rather than the launch intent.
        setIntent(intent)
        // Intents without a notification target leave any pending opening untouched.
        notifOpenFrom(intent)?.let { opening = it }
    }
}
