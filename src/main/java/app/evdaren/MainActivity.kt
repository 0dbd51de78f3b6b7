/*
 * Runs the whole app inside one activity and uses a handful of Compose state values to choose the
 * screen: the team picker, a tournament being drafted or opened, the tournament list, a bare
 * background while restoring, or the sign-in form. MainActivity turns a tapped notification into
 * an opening value, which Root applies once signed in and then clears through onOpened. Root
 * restores any stored session on first composition. The code, Google and emulator sign-in helpers
 * each start the shared TournamentsStore and set the viewer, and signOut resets all of that state.
 * The rest draws the sign-in screen, its background and the team picker.
 */
package app.evdaren

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.evdaren.domain.AppSection
import app.evdaren.domain.Division
import app.evdaren.domain.Team
import app.evdaren.domain.Tournament
import app.evdaren.domain.TournamentState
import app.evdaren.domain.Viewer
import app.evdaren.domain.courtsForVenue
import app.evdaren.domain.needsTeamPick
import app.evdaren.domain.teamsForClub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        // This is read before setContent so the first composition already sees the notification
        // target. Root clears it through the onOpened lambda once it has been applied.
        opening = notifOpenFrom(intent)
        // Root is given false for emulator, so organiser sign-in from this activity always goes
        // through the Google launcher.
        val repo = Repo(false)
        setContent {
            EvdarenTheme {
                Root(repo, false, opening, { opening = null })
            }
        }
    }

    // A notification tapped while the app is open arrives here, not in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so that later reads of intent see this one rather than
        // the launch intent.
        setIntent(intent)
        // Only an intent that parses as a notification open replaces opening; any other intent
        // leaves a still-pending opening untouched.
        notifOpenFrom(intent)?.let { opening = it }
    }
}

private val Wordmark = TextStyle(fontSize = 38.sp, fontWeight = FontWeight.SemiBold, fontFamily = Brand, letterSpacing = (-1).sp, lineHeight = 38.sp)

/**
 * The placeholder and the field share this style, so the placeholder sits exactly where the typed
 * code will appear.
 */
private val CodeField = TextStyle(fontSize = 22.sp, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp, textAlign = TextAlign.Center)

/** Top-level screen: restores the session, then shows sign-in, the tournament list or an open tournament. */
@Composable
fun Root(repo: Repo, emulator: Boolean, opening: NotifOpen? = null, onOpened: () -> Unit = {}) {
    // One store per Root. Each sign-in path starts it, with null for an organiser or with the
    // code's tournament list, and signOut and leaving composition stop it.
    val store = remember { TournamentsStore() }
    val liveVenues by store.venues.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Holds the team picked per tournament on this phone. The restore and redeem paths read it,
    // onTeamPicked writes it and signOut clears it.
    val teams = remember { MyTeams(ctx) }
    var signedIn by remember { mutableStateOf(false) }
    // Id of the open tournament.
    var openedId by remember { mutableStateOf<String?>(null) }
    // A new tournament being composed, not yet saved.
    var composing by remember { mutableStateOf<Tournament?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var organisersOpen by remember { mutableStateOf(false) }
    // A tournament state paired with a club name. While it is non-null the team picker replaces
    // every other screen.
    var pickFor by remember { mutableStateOf<Pair<TournamentState, String>?>(null) }

    var viewer by remember { mutableStateOf<Viewer>(Viewer.Spectator) }
    var code by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Starts true and is set false on every restore outcome. Until then a signed-out Root shows
    // only the background, so the sign-in form does not flash before a stored session comes back.
    var restoring by remember { mutableStateOf(true) }
    // Section named by a tapped notification; cleared once handled.
    var section by remember { mutableStateOf<AppSection?>(null) }

    // Stops the store when Root leaves composition, so its work does not outlive the screen.
    DisposableEffect(Unit) { onDispose { store.stop() } }

    // The launcher's result is handed to onGoogleResult, which finishes the organiser sign-in on
    // this Root's scope.
    val google = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        onGoogleResult(scope, repo, store, { viewer = it }, { signedIn = it }, { busy = it }, { note = it }, r)
    }

    // One per Root, shared by the screens.
    val notifier = remember { Notifier(ctx) }
    val countdown = remember { Countdown(ctx) }
    val push = remember { Push() }

    // Light status-bar appearance (dark icons) once signed in.
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the status-bar icons follow signedIn
    // on each change. The cast takes the view's context to be the Activity.
    SideEffect { WindowCompat.getInsetsController((view.context as Activity).window, view).isAppearanceLightStatusBars = signedIn }

    // Opened from a notification: once signed in, go straight to the tournament and section it names.
    LaunchedEffect(opening, signedIn) {
        // Restarts whenever opening or signedIn changes. A notification that arrives before
        // sign-in is held here until signedIn turns true, and then it is applied.
        val open = opening ?: return@LaunchedEffect
        if (!signedIn) return@LaunchedEffect
        // composing is cleared because the when below ranks a draft above openedId. Without this,
        // an open draft would hide the tournament the notification names. onOpened then nulls
        // opening, and the effect's rerun stops at the null check above.
        section = open.section
        openedId = open.tournament
        composing = null
        onOpened()
    }

    // Restore a stored session, and with a club code the team kept on this phone.
    LaunchedEffect(Unit) {
        // There are three outcomes: an organiser session, a code session that may carry a club, or
        // null when nothing is stored.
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
                // The store starts with the code's tournaments before any team lookup, so the list
                // is live even if the read below fails.
                store.start(s.trns)
                signedIn = true
                // A spectator needs no team, so the restore ends here.
                if (s.club == null) { restoring = false; return@LaunchedEffect }
                // A failed read still ends the restore.
                runCatching { repo.load(s.trns.first()) }.getOrNull()?.let { st ->
                    val team = teams.team(st.tournament.id)
                    // The team kept on this phone for this tournament.
                    if (team != null) viewer = Viewer.Player(s.club, team)
                    // No team kept, so ask for one if needed.
                    else if (needsTeamPick(st, s.club)) pickFor = st to s.club
                }
                // Reached on every code path that does not return early, including after a failed
                // read.
                restoring = false
            }
            // With no stored session, restoring ends and the sign-in form appears.
            null -> restoring = false
        }
    }

    when {
        // The branches are checked in order: a pending team pick, then a draft, then an open
        // tournament, then the list, then the restoring background, and finally sign-in. The first
        // one that matches owns the whole screen.
        pickFor != null -> {
            // The pair is captured once, so the picker's callback hands onTeamPicked the same pair
            // it was drawn from.
            val pair = pickFor!!
            val (tournament, club) = pair
            TeamPicker(tournament, club) { sel ->
                onTeamPicked(teams, pair, { viewer = it }, { pickFor = it }, sel)
            }
        }

        // A draft has no id yet, so it is passed as an empty id together with newDraft. onMoved
        // swaps the draft for the saved tournament's id, which moves the screen into the openedId
        // branch.
        composing != null -> TournamentScreen(
            id = "",
            repo = repo,
            viewer = viewer,
            store = store,
            onBack = { composing = null },
            onMoved = { composing = null; openedId = it },
            newDraft = composing,
            notifier = notifier,
            push = push,
            countdownStore = countdown,
            myTeams = teams,
        )

        // initialSection carries a notification's target into the screen, and onSectionApplied
        // clears it so it is applied only once.
        openedId != null -> TournamentScreen(
            id = openedId!!,
            repo = repo,
            viewer = viewer,
            store = store,
            // Leaving also drops any pending section.
            onBack = { openedId = null; section = null },
            onMoved = { openedId = it },
            initialSection = section,
            onSectionApplied = { section = null },
            notifier = notifier,
            push = push,
            countdownStore = countdown,
            myTeams = teams,
        )

        // Only an organiser may create. A new draft starts from blankTournament, using the venues
        // the store currently holds.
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
            canCreate = viewer is Viewer.Organiser,
            onNew = { composing = blankTournament(liveVenues) },
        )

        // Reached only while signed out and still restoring. It shows the sign-in background
        // without the form.
        restoring -> Box(Modifier.fillMaxSize().signInGround())

        else -> SignIn(
            code = code,
            note = note,
            busy = busy,
            onCode = { code = it; note = "" },
            onEnter = {
                enter(scope, { code }, { busy = it }, { note = it }, repo, store, teams, { viewer = it }, { signedIn = it }, { pickFor = it })
            },
            onOrganiser = {
                enterAsOrganiser(emulator, scope, google, repo, ctx, { busy = it }, { note = it }, store, { viewer = it }, { signedIn = it })
            },
        )

    }

    // Main menu, opened from the tournament list.
    if (menuOpen) {
        // The label names who is signed in: the organiser's email, the player's club, or the word
        // Spectator.
        val who = when (val v = viewer) {
            is Viewer.Organiser -> v.email
            is Viewer.Player -> v.club
            Viewer.Spectator -> "Spectator"
        }
        // Both sign-out entries, here and in the list, call the same signOut, so they reset
        // identical state.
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
        // The sheet is opened with assigning false and an empty current, and its second lambda is
        // the one that closes it.
        OrganisersSheet(assigning = false, repo = repo, current = "", {}, { organisersOpen = false })
    }
}

/**
 * Shows the exception's message, or a generic one if it has none. It then clears busy so the Enter
 * button reads Enter again.
 */
private fun fail(e: Throwable, note: (String) -> Unit, busy: (Boolean) -> Unit) { note(e.message ?: "Something went wrong"); busy(false) }

/** A state whose every write is also handed to [onSet], for code that writes a MutableState. */
private fun <V> writeThrough(initial: V, onSet: (V) -> Unit): MutableState<V> = object : MutableState<V> {
    // The setter forwards each write to onSet, but the initial value is never forwarded. For
    // example, writeThrough(true, busy) does not call busy(true), and a later write of false calls
    // busy(false). Reads are plain field reads, not snapshot state, so only onSet reaches Compose.
    override var value: V = initial
        set(v) { field = v; onSet(v) }
    // Destructuring yields the current value and a setter that also goes through onSet.
    override fun component1(): V = value
    override fun component2(): (V) -> Unit = { value = it }
}

/**
 * Adapts Root's setter lambdas into the MutableState parameters that signInWithGoogle takes. Any
 * failure comes back through fail, which sets the note and clears busy.
 */
private fun onGoogleResult(
    scope: CoroutineScope,
    repo: Repo,
    store: TournamentsStore,
    viewer: (Viewer) -> Unit,
    signedIn: (Boolean) -> Unit,
    busy: (Boolean) -> Unit,
    note: (String) -> Unit,
    result: ActivityResult,
) {
    // Google sign-in completion (credential → token → session).
    scope.launch {
        // viewer is wrapped as nullable. A null write is dropped, so only a real Organiser reaches
        // Root.
        signInWithGoogle(
            result, repo, store,
            writeThrough<Viewer?>(null) { it?.let(viewer) }, writeThrough(false, signedIn), writeThrough(true, busy),
        ) { fail(it, note, busy) }
    }
}

// Organiser sign-in. With emulator auto-sign-in the Google picker is skipped and the
// emulator organiser is signed in directly; otherwise the real Google flow runs.
private fun enterAsOrganiser(
    emulator: Boolean,
    scope: CoroutineScope,
    googleLauncher: ActivityResultLauncher<Intent>,
    repo: Repo,
    context: Context,
    busy: (Boolean) -> Unit,
    note: (String) -> Unit,
    store: TournamentsStore,
    viewer: (Viewer) -> Unit,
    signedIn: (Boolean) -> Unit,
) {
    // The old error is cleared first.
    busy(true); note("")
    // The emulator path signs in directly and mirrors the Google success branch: set the viewer,
    // start the store with null, mark signed in, then clear busy.
    if (emulator) {
        scope.launch {
            runCatching { repo.signInAsEmulatorOrganiser() }
                .onSuccess { viewer(Viewer.Organiser(it)); store.start(null); signedIn(true); busy(false) }
                .onFailure { fail(it, note, busy) }
        }
    } else {
        // No result arrives here. busy stays true until the launcher's callback runs
        // onGoogleResult.
        googleLauncher.launch(repo.googleSignInIntent(context))
    }
}

/**
 * Redeems a typed code and signs in as a player, if the code carries a club, or as a spectator,
 * and then settles the team as Root's restore does.
 */
private fun enter(
    scope: CoroutineScope,
    entered: () -> String,
    busy: (Boolean) -> Unit,
    note: (String) -> Unit,
    repo: Repo,
    store: TournamentsStore,
    myTeams: MyTeams,
    viewer: (Viewer) -> Unit,
    signedIn: (Boolean) -> Unit,
    pickTeamFor: (Pair<TournamentState, String>?) -> Unit,
) {
    // Reads the code through a lambda, so it gets the text at tap time rather than at composition.
    val code = entered()
    // A code without a letter or digit is ignored without setting a note.
    if (code.none { it.isLetterOrDigit() }) return; busy(true); note("")
    // busy and note are set before the coroutine starts, so the button shows Checking… while
    // redeem runs.
    scope.launch {
        runCatching {
            // An empty tournament list fails the check. Its message then becomes the note through
            // fail, just like a redeem error.
            val session = repo.redeem(code); check(session.trns.isNotEmpty()) { "That code does not match a tournament." }
            // The user is signed in before the team lookup. If the load below throws, the user
            // stays signed in, busy is cleared and the note shows the error.
            store.start(session.trns); viewer(session.club?.let { Viewer.Player(it) } ?: Viewer.Spectator); signedIn(true)
            // My-team auto-bind, with a one-tap pick fallback. If this device already
            // picked a team for this tournament, re-bind it silently. Otherwise, when the
            // player's club needs a pick, ask "which team are you?". A club that needs no
            // pick stays team-less.
            session.club?.let { club ->
                val state = repo.load(session.trns.first())
                // A team already kept on this phone for that tournament is restored without
                // asking.
                val remembered = myTeams.team(state.tournament.id)
                // There is no else branch, so a club that needs no pick stays a team-less Player.
                when {
                    remembered != null -> viewer(Viewer.Player(club, remembered))
                    needsTeamPick(state, club) -> pickTeamFor(state to club)
                }
            }
        }.onSuccess { busy(false) }.onFailure { fail(it, note, busy) }
    }
}

// Ends the session and resets every piece of signed-in state.
private fun signOut(
    repo: Repo,
    store: TournamentsStore,
    notifier: Notifier,
    push: Push,
    myTeams: MyTeams,
    signedIn: (Boolean) -> Unit,
    openedId: (String?) -> Unit,
    pickTeamFor: (Pair<TournamentState, String>?) -> Unit,
    code: (String) -> Unit,
    note: (String) -> Unit,
    viewer: (Viewer) -> Unit,
) {
    // The session and the services tied to it are stopped first, and then each piece of Root state
    // is reset.
    repo.signOut()
    store.stop()
    notifier.clear()
    push.stop()
    myTeams.clear()
    // Dropping signedIn, openedId and pickFor together sends the when in Root back to the sign-in
    // form.
    signedIn(false)
    openedId(null)
    pickTeamFor(null)
    code("")
    note("")
    // The viewer is reset to Spectator, which also removes the Manage organisers entry from the
    // menu.
    viewer(Viewer.Spectator)
}

// The picked team becomes the viewer's and is remembered per tournament; the pick closes.
private fun onTeamPicked(
    myTeams: MyTeams,
    pick: Pair<TournamentState, String>,
    viewer: (Viewer) -> Unit,
    pickTeamFor: (Pair<TournamentState, String>?) -> Unit,
    team: Team,
) {
    // The club name comes from the pair and the team id from the chosen team.
    viewer(Viewer.Player(pick.second, team.id))
    // The team id is passed first and the tournament id second. A later restore or redeem for that
    // tournament finds it through team(id).
    myTeams.set(team.id, pick.first.tournament.id)
    // Clearing the pick lets the when in Root fall through to the list.
    pickTeamFor(null)
}

// Blank for manual entry — no seed/demo leaks into new event setup. Defaults to the venue
// whose name sorts first.
private fun blankTournament(venues: Map<String, Venue>): Tournament {
    // Picks the key whose venue name sorts first, falling back to the key itself when there is no
    // name. For example, {v1 named Zed, v2 named Arena} gives v2. An empty map gives an empty id.
    val venueId = venues.keys.minByOrNull { venues[it]?.name ?: it } ?: ""
    // Courts are built from the chosen venue's courts. A missing venue contributes an empty list.
    val courts = courtsForVenue(venues[venueId]?.courts ?: emptyList(), emptyList())
    // Every other field starts from fixed defaults, with today's date from SystemClock.
    return Tournament("", SystemClock.todayIso(), venueId, "10:00", "14:00", 30, courts = courts)
}

/** The list's main menu: who is signed in, managing organisers (organisers only), signing out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainMenuSheet(
    signedInLabel: String,
    organiser: Boolean,
    onManageOrganisers: () -> Unit,
    onSignOut: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully in one step, with no half-height stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, containerColor = T.bg) {
        GroupHeading("Signed in as", first = true)
        CardGroup { MenuRow(Glyph.PERSON, signedInLabel) }
        Spacer(Modifier.height(22.dp))
        CardGroup {
            // Only organisers get the Manage organisers row and its separator.
            if (organiser) {
                MenuRow(Glyph.PERSON_PLUS, "Manage organisers", onClick = onManageOrganisers)
                Sep()
            }
            MenuRow(Glyph.SIGN_OUT, "Sign out", T.danger, onSignOut)
        }
        Spacer(Modifier.height(32.dp))
    }
}

/** One menu line with its glyph; a line without [onClick] only shows its text. */
@Composable
private fun MenuRow(glyph: Glyph, title: String, color: Color = T.ink, onClick: (() -> Unit)? = null) {
    // With no onClick the row is not clickable, so the signed-in row shows no ripple and ignores
    // taps.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = onClick != null) { onClick?.invoke() }
            .defaultMinSize(minHeight = 52.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The default ink colour swaps to the tint for the glyph only. An explicit colour, such as
        // danger, applies to both the glyph and the text.
        GlyphIcon(glyph, color = if (color == T.ink) T.tint else color)
        Text(title, color = color, style = Body)
    }
}

// Small state readers and setters used by the root screen, plus a perspective
// interpolation helper and a sneaky-throw utility.

private fun readVenues(state: State<Map<String, Venue>>): Map<String, Venue> = state.value

private fun setText(state: MutableState<String>, s: String) { state.value = s }

private fun setTournament(state: MutableState<Tournament?>, tournament: Tournament?) {
    state.value = tournament
}

private fun setResult(
    state: MutableState<Pair<TournamentState, String>?>,
    result: Pair<TournamentState, String>?,
) { state.value = result }

internal fun setViewer(state: MutableState<Viewer?>, viewer: Viewer?) { state.value = viewer }

private fun setEntry(state: MutableState<String>, entry: String) { state.value = entry }

private fun setLabel(state: MutableState<String>, s: String) { state.value = s }

private fun setSection(state: MutableState<AppSection>, section: AppSection) {
    state.value = section
}

/**
 * Perspective interpolation: moves from `near` toward `bottom` by the ratio of
 * `y`'s distance from `far` to its distance from `horizon`.
 */
private fun interpolateReceding(y: Float, horizon: Float, bottom: Float, near: Float, far: Float): Float =
    near + (bottom - near) * ((y - far) / (y - horizon))

/**
 * The cast to T is erased at runtime, so no check happens and thrown is rethrown unchanged,
 * whatever T the caller names.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): Nothing = throw thrown as T

@Composable
private fun SignIn(
    code: String,
    note: String,
    busy: Boolean,
    onCode: (String) -> Unit,
    onEnter: () -> Unit,
    onOrganiser: () -> Unit,
) {
    // The court lines sit at the bottom of the Box, and the form column is drawn over them.
    Box(Modifier.fillMaxSize().signInGround()) {
        CourtLines(Modifier.align(Alignment.BottomCenter))
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(start = 32.dp, end = 32.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painterResource(R.drawable.logo_mark),
                null,
                Modifier.size(196.dp),
                contentScale = ContentScale.Fit,
            )
            Row(Modifier.padding(top = 10.dp, bottom = 14.dp)) {
                Text("match", color = T.gold, style = Wordmark)
                Text("genie", color = T.flame, style = Wordmark)
            }
            Text(
                "Tournaments.\nGenie-ously easy.",
                Modifier.padding(top = 14.dp),
                color = Color.White.copy(alpha = 0.88f),
                fontSize = 16.sp,
                fontFamily = Brand,
                textAlign = TextAlign.Center,
                lineHeight = 23.2.sp,
            )
            Box(
                Modifier.padding(top = 40.dp).fillMaxWidth().height(52.dp)
                    .background(Color.Black.copy(alpha = 0.24f), RoundedCornerShape(26.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(26.dp))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The placeholder shares the Box with the field and is drawn beneath it, so it
                // shows only while nothing has been typed.
                if (code.isEmpty()) {
                    Text("0-0-0-0", color = Color.White.copy(alpha = 0.35f), style = CodeField)
                }
                // The filter runs before onCode. For example, typing ab 12-cd! stores ab12-cd, and
                // anything past nine characters is cut off.
                BasicTextField(
                    value = code,
                    // Keep only letters, digits and dashes, at most nine characters.
                    onValueChange = { onCode(it.filter { c -> c.isLetterOrDigit() || c == '-' }.take(9)) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = CodeField.copy(color = Color.White),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                )
            }
            // Ready uses the same letter-or-digit test that enter applies, so the button looks
            // active exactly when a tap would be acted on.
            EnterButton(code.any { it.isLetterOrDigit() }, busy, onEnter)
            Row(
                Modifier.padding(top = 22.dp, bottom = 14.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Rule(Modifier.weight(1f))
                Text("or", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, fontFamily = Brand)
                Rule(Modifier.weight(1f))
            }
            // The whole pill is clickable, so the organiser flow starts from a tap anywhere on the
            // row.
            Row(
                Modifier.fillMaxWidth().height(52.dp)
                    .border(2.dp, Color(0xFFC42100), RoundedCornerShape(26.dp))
                    .clickable(onClick = onOrganiser),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(26.dp).background(Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(painterResource(R.drawable.google_g), null, Modifier.size(18.dp))
                }
                Text(
                    "Sign in as organiser",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Brand,
                )
            }
            // A note, such as an error from fail, replaces the hint text and switches to the error
            // colour.
            Text(
                note.ifBlank { "Spectators and players follow scores read-only." },
                Modifier.padding(top = 16.dp).defaultMinSize(minHeight = 18.dp),
                color = if (note.isBlank()) Color.White.copy(alpha = 0.62f) else Color(0xFFFFB4A3),
                fontSize = 13.sp,
                fontFamily = Brand,
                textAlign = TextAlign.Center,
                lineHeight = 18.2.sp,
            )
        }
    }
}

@Composable
private fun Rule(modifier: Modifier) {
    Box(
        modifier
            .height(1.dp)
            .background(Color.White.copy(alpha = 0.16f)),
    )
}

/**
 * Fills the deep colour first, then a wide dark wash, then a smaller bright wash on top, so the
 * red glow sits above the centre of the screen.
 */
private fun Modifier.signInGround(): Modifier = drawBehind {
    // Deep base, then two layered elliptical washes hung high on the screen.
    drawRect(T.deep)
    // On a 400 by 800 screen this wash has radiusX 480 and radiusY 800, so it reaches past both
    // sides and covers the full height.
    ellipticalWash(
        centre = Offset(size.width * 0.50f, size.height * 0.40f), radiusX = size.width * 1.2f, radiusY = size.height,
        Pair(0f, Color(0xFF5C0605)), Pair(0.55f, Color(0xFF3A0101)), Pair(1f, Color(0xFF240000)),
    )
    ellipticalWash(
        centre = Offset(size.width * 0.50f, size.height * 0.26f), radiusX = size.width * 0.78f, radiusY = size.height * 0.52f,
        Pair(0f, Color(0xFFA3160A)), Pair(0.38f, Color(0xFF7D0D06)), Pair(1f, Color.Transparent),
    )
}

/** A radial gradient that squashes into a short ellipse instead of a circle. */
private fun DrawScope.ellipticalWash(
    centre: Offset,
    radiusX: Float,
    radiusY: Float,
    vararg stops: Pair<Float, Color>,
) {
    // Draws a circle of radius radiusX and then scales it vertically about the centre. For
    // example, radiusX 312 and radiusY 416 give a scale of about 1.33, which turns the circle into
    // an ellipse 416 tall.
    val scaleY = radiusY / radiusX // squash ring → ellipse, no GPU shader
    // Strict save/restore and a temporary drawing size — a thrown exception
    // must not strand the scale(centre) on the shared draw-scope and move
    // everything after it.
    val heldSize = drawContext.size
    // save and restore bracket the scale, and the finally puts back the saved drawing size, so
    // later draws in the same scope see neither change.
    drawContext.canvas.save()
    try {
        drawContext.transform.scale(1f, scaleY, centre)
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = *stops,
                center = centre,
                radius = radiusX,
            ),
            radius = radiusX,
            center = centre,
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = heldSize
    }
}

@Composable
private fun CourtLines(modifier: Modifier) {
    // The strip's height is 22% of the screen height in dp, so it takes the same share of the
    // screen on any device.
    val screen = LocalConfiguration.current
    // The last rect uses DstIn to keep each line only as much as the gradient's alpha allows.
    // Lines vanish at the top edge and stay whole from 45% of the height down.
    Canvas(
        modifier
            .fillMaxWidth()
            .height(screen.screenHeightDp.dp * 0.22f) // single lines, faded to transparent
            .alpha(0.22f)
            // Required: BlendMode.DstIn below masks only within this layer,
            // instead of punching the fade-out straight through the content.
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
    ) {
        // Drawn in a reference space and scaled — identical geometry on every screen.
        val w = size.width / 400f
        val h = size.height / 190f
        val margin = 10f
        val baseY = 190f
        // The horizon lies 40 above the top edge, so the lines converge just past the canvas.
        // receding scales the distance from the centre by (y + 40) / 230. For example, x = 10
        // stays at 10 at y = 190 and moves to about 167 at y = 0.
        val horizonY = -40f
        val centreX = 200f

        // Pulls x toward the centre as y rises toward the horizon.
        fun receding(x: Float, y: Float): Float =
            centreX + (x - centreX) * (y - horizonY) / (baseY - horizonY)

        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(
                color = Color(0xFFFF8A00),
                start = Offset(x1 * w, y1 * h),
                end = Offset(x2 * w, y2 * h),
                strokeWidth = h * 1.5f,
            )
        }

        /** One depth-corrected segment from the base up to the top edge. */
        fun sideline(x: Float) =
            line(receding(x, baseY), baseY, receding(x, 0f), 0f)

        /** A cross-line between the margins, receding the same way. */
        fun across(y: Float) =
            line(receding(margin, y), y, receding(400f - margin, y), y)

        // There are outer sidelines at 10 and 390 and inner ones at 55 and 345, each drawn from
        // the base up to the top edge.
        sideline(margin); sideline(400f - margin); sideline(55f); sideline(345f)
        // The cross-lines get closer together as y nears the top, and receding shortens them there
        // as well.
        across(186f); across(120f); across(60f); across(22f); across(4f)
        // A centre line runs between the cross-lines at 120 and 22, and a short stub sits at the
        // base.
        line(centreX, 120f, centreX, 22f); line(centreX, 186f, centreX, 176f)

        // Fade: bright up close, dissolving upward.
        drawRect(
            brush = Brush.verticalGradient(
                0.0f to Color.Transparent,
                0.45f to Color.Black,
                1f to Color.Black,
            ),
            blendMode = BlendMode.DstIn,
        )
    }
}

/* ── Enter button ──────────────────────────────────────────────────────────── */

@Composable
private fun EnterButton(
    ready: Boolean,
    busy: Boolean,
    onEnter: () -> Unit,
) {
    // The not-ready stops use the same hues and positions at reduced alpha, so the button only
    // fades when it is not ready.
    val amber =
        if (ready) {
            arrayOf(
                0.0f to Color(0xFFFDC300),
                0.38f to Color(0xFFFDC300),
                0.74f to Color(0xFFFF9500),
                1f to Color(0xFFFF4B00),
            )
        } else {
            arrayOf(
                0.0f to Color(0x4DFDC300),
                0.38f to Color(0x4DFDC300),
                0.74f to Color(0x47FF9500),
                1f to Color(0x42FF4B00),
            )
        }
    // The box is clickable even when not ready. In that case a tap reaches enter, which returns
    // without doing anything.
    Box(
        modifier =
            Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(26.dp))
                .drawBehind {
                    // The gradient runs corner to corner, from the top left to the bottom right.
                    drawRect(Brush.linearGradient(*amber, start = Offset.Zero, end = Offset(size.width, size.height)))
                    // Two soft blobs shade the gradient, one dark at the left and one red-orange
                    // at the right, with slightly different strengths when not ready.
                    blob(Offset(size.width * 0.30f, size.height * 0.40f), size.width * 0.36f, Color(if (ready) 0x1C000000 else 0x1F000000))
                    blob(Offset(size.width * 0.68f, size.height * 0.60f), size.width * 0.39f, Color(if (ready) 0x4DC62200 else 0x38C62200))
                }.clickable(onClick = onEnter),
        contentAlignment = Alignment.Center,
    ) {
        // busy only changes the label, not the click target, so repeated taps still reach onEnter.
        Text(
            if (busy) "Checking…" else "Enter",
            color = if (ready) T.deep else T.deep.copy(alpha = 0.5f),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Brand,
        )
    }
}

// Soft radial highlight fading out to transparent at 82% of the radius.
private fun DrawScope.blob(
    centre: Offset,
    radius: Float,
    colour: Color,
) = drawCircle(
    Brush.radialGradient(
        0.0f to colour,
        0.32f to colour.copy(alpha = colour.alpha * 0.5f),
        0.58f to colour.copy(alpha = colour.alpha * 0.15f),
        0.82f to Color.Transparent,
        center = centre,
        radius = radius,
    ),
    radius,
    centre,
)

// ---- Team picker -----------------------------------------------------------

@Composable
private fun TeamPicker(
    state: TournamentState,
    clubName: String,
    onTeamChosen: (Team) -> Unit,
) {
    // Stands in for every other screen until a team is chosen. There is no back or dismiss, so a
    // choice is the only way out.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(T.bg)
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(52.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("Which team are you?", color = T.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            GroupHeading(clubName, first = true)
            CardGroup {
                // Only the club's own teams are listed, and a separator goes before every row
                // except the first.
                val teams = state.teamsForClub(clubName)
                teams.forEachIndexed { i, team ->
                    if (i > 0) Sep()
                    // The callback is remembered per team and onTeamChosen, so the same lambda
                    // instance is reused between recompositions.
                    val onClick = remember(onTeamChosen, team) { { onTeamChosen(team) } }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onClick)
                            .defaultMinSize(minHeight = 52.dp)
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A division that byDocValue cannot resolve shows a dash instead of a
                        // level.
                        val level = Division.byDocValue(team.division)?.level?.uppercase() ?: "—"
                        Text(
                            level,
                            modifier = Modifier
                                .background(T.bg, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = T.dim,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.44.sp,
                            textAlign = TextAlign.Center,
                        )
                        Text(team.label, color = T.ink, fontSize = 17.sp, letterSpacing = (-0.4).sp)
                        Spacer(Modifier.weight(1f))
                        Chevron()
                    }
                }
            }
            // The note beneath the list tells the player that a new sign-in is the way to change
            // the choice.
            Text(
                "Only used to highlight your matches. You can change it by signing in again.",
                modifier = Modifier.padding(horizontal = 32.dp).padding(top = 14.dp),
                color = T.dim,
                fontSize = 13.sp,
            )
        }
    }
}
