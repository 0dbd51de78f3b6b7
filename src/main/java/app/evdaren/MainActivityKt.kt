package app.evdaren

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.evdaren.domain.AppSection
import app.evdaren.domain.Tournament
import app.evdaren.domain.TournamentState
import app.evdaren.domain.Viewer
import app.evdaren.domain.needsTeamPick

private val Wordmark = TextStyle(fontSize = 38.sp, fontWeight = FontWeight.SemiBold, fontFamily = brand, letterSpacing = (-1).sp, lineHeight = 38.sp)

private val CodeField = TextStyle(fontSize = 22.sp, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp, textAlign = TextAlign.Center)

/** Top-level screen: restores the session, then shows sign-in, the tournament list or an open tournament. */
@Composable
fun Root(repo: Repo, emulator: Boolean, opening: NotifOpen? = null, onOpened: () -> Unit = {}) {
    val store = remember { TournamentsStore() }
    val liveVenues by store.venues.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val teams = remember { MyTeams(ctx) }
    var signedIn by remember { mutableStateOf(false) }
    // Id of the open tournament.
    var openedId by remember { mutableStateOf<String?>(null) }
    // A new tournament being composed, not yet saved.
    var composing by remember { mutableStateOf<Tournament?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var organisersOpen by remember { mutableStateOf(false) }
    var pickFor by remember { mutableStateOf<Pair<TournamentState, String>?>(null) }

    // Spectator until a restore or sign-in says otherwise.
    var viewer by remember { mutableStateOf<Viewer>(Viewer.Spectator) }
    var code by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var restoring by remember { mutableStateOf(true) }
    // Section named by a tapped notification; cleared once handled.
    var section by remember { mutableStateOf<AppSection?>(null) }

    // The store is remembered for Root's lifetime and stopped when Root leaves the composition.
    DisposableEffect(Unit) { onDispose { store.stop() } }

    val google = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        onGoogleResult(scope, repo, store, { viewer = it }, { signedIn = it }, { busy = it }, { note = it }, r)
    }

    // One per Root, shared by the screens.
    val notifier = remember { Notifier(ctx) }
    val countdown = remember { Countdown(ctx) }
    val push = remember { Push() }

    // Light status-bar appearance (dark icons) once signed in.
    val view = LocalView.current
    // Runs after every composition; the view's context must be an Activity or the cast throws.
    SideEffect { WindowCompat.getInsetsController((view.context as Activity).window, view).isAppearanceLightStatusBars = signedIn }

    // Opened from a notification: once signed in, go straight to the tournament and section it names.
    LaunchedEffect(opening, signedIn) {
        // Keyed on signedIn too, so a notification that arrives before the session is restored
        // waits and is applied once signedIn turns true.
        val open = opening ?: return@LaunchedEffect
        if (!signedIn) return@LaunchedEffect
        section = open.section
        openedId = open.tournament
        composing = null
        // Called only after the target is applied, so the caller can clear the opening without
        // losing it.
        onOpened()
    }

    // Restore a stored session, and with a club code the team kept on this phone.
    LaunchedEffect(Unit) {
        when (val s = repo.restoreSession()) {
            is Repo.Restored.Organiser -> {
                viewer = Viewer.Organiser(s.email)
                store.start(null)
                signedIn = true
                restoring = false
            }
            is Repo.Restored.Code -> {
                // A code without a club is a spectator's.
                viewer = s.club?.let { Viewer.Player(it) } ?: Viewer.Spectator
                // Started with the code's tournaments; an organiser session starts the store with
                // null instead.
                store.start(s.trns)
                signedIn = true
                // A spectator has no team to look up, so the restore ends here.
                if (s.club == null) { restoring = false; return@LaunchedEffect }
                // A failed read still ends the restore.
                runCatching { repo.load(s.trns.first()) }.getOrNull()?.let { st ->
                    val team = teams.team(st.tournament.id)
                    // The team kept on this phone for this tournament.
                    if (team != null) viewer = Viewer.Player(s.club, team)
                    // No team kept, so ask for one if needed.
                    else if (needsTeamPick(st, s.club)) pickFor = st to s.club
                }
                // Reached whether or not the read succeeded; signedIn is already true, so the list
                // shows during the read and the picker may replace it afterwards.
                restoring = false
            }
            null -> restoring = false
        }
    }

    when {
        // Order matters: a pending team pick covers everything, and the restore sets signedIn
        // before it may set pickFor, so the picker must be tested before the list.
        pickFor != null -> {
            // The whole pair is kept because onTeamPicked receives it along with the selection.
            val pair = pickFor!!
            val (tournament, club) = pair
            TeamPicker(tournament, club) { sel ->
                onTeamPicked(teams, pair, { viewer = it }, { pickFor = it }, sel)
            }
        }

        // A tournament being composed has no id yet, so an empty id is passed; opening a match
        // drops the draft so the openedId branch takes over.
        composing != null -> TournamentScreen(
            tournamentId = "",
            repo = repo,
            viewer = viewer,
            store = store,
            onBack = { composing = null },
            onOpenMatch = { composing = null; openedId = it },
            composing = composing,
            notifier = notifier,
            push = push,
            countdown = countdown,
            teams = teams,
        )

        openedId != null -> TournamentScreen(
            tournamentId = openedId!!,
            repo = repo,
            viewer = viewer,
            store = store,
            // Leaving also drops any pending section.
            onBack = { openedId = null; section = null },
            onOpenMatch = { openedId = it },
            section = section,
            onSectionHandled = { section = null },
            notifier = notifier,
            push = push,
            countdown = countdown,
            teams = teams,
        )

        signedIn -> TournamentListScreen(
            store = store,
            onOpen = { t -> section = null; openedId = t.tournament.id },
            onSignOut = {
                signOut(
                    repo, store, notifier, push, teams,
                    { signedIn = it }, { openedId = it }, { pickFor = it },
                    { code = it }, { note = it }, { viewer = it },
                )
            },
            onMenu = { menuOpen = true },
            organiser = viewer is Viewer.Organiser,
            onCompose = { composing = blankTournament(liveVenues) },
        )

        // Checked only when not signed in, so a blank ground shows while restoreSession runs
        // instead of the sign-in form.
        restoring -> Box(signInGround(Modifier.fillMaxSize()))

        else -> SignIn(
            code = code,
            note = note,
            busy = busy,
            onCodeChanged = { code = it; note = "" },
            onEnter = {
                enter(scope, { code }, { busy = it }, { note = it }, repo, store, teams, { viewer = it }, { signedIn = it }, { pickFor = it })
            },
            onEnterAsOrganiser = {
                enterAsOrganiser(emulator, scope, google, repo, ctx, { busy = it }, { note = it }, store, { viewer = it }, { signedIn = it })
            },
        )

    }

    // Main menu, opened from the tournament list.
    if (menuOpen) {
        // The label shown in the menu: the organiser's email, the player's club, or a fixed word
        // for spectators.
        val who = when (val v = viewer) {
            is Viewer.Organiser -> v.email
            is Viewer.Player -> v.club
            Viewer.Spectator -> "Spectator"
        }
        MainMenuSheet(
            signedInLabel = who,
            organiser = viewer is Viewer.Organiser,
            onManageOrganisers = {
                menuOpen = false
                organisersOpen = true
            },
            onSignOut = {
                menuOpen = false
                signOut(
                    repo, store, notifier, push, teams,
                    { signedIn = it }, { openedId = it }, { pickFor = it },
                    { code = it }, { note = it }, { viewer = it },
                )
            },
            onDismiss = { menuOpen = false },
        )
    }

    // Opened from the menu's manage-organisers entry.
    if (organisersOpen) {
        OrganisersSheet(organiser = false, repo = repo, uid = "", {}, { organisersOpen = false })
    }
}
