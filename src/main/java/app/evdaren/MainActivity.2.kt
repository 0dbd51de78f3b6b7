package app.evdaren

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evdaren.domain.AppSection
import app.evdaren.domain.Tournament
import app.evdaren.domain.TournamentState
import app.evdaren.domain.Viewer
import app.evdaren.domain.courtsForVenue
import app.evdaren.domain.needsTeamPick
import kotlinx.coroutines.launch

/**
 * Single activity — just hosts the Compose tree. Edge-to-edge lets the themed backgrounds
 * fill behind the system bars.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { EvdaRenRoot() }
    }
}

@Composable
fun EvdaRenRoot() {
    val repo = remember { Repo() }
    val store = remember { TournamentsStore(repo) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val config = rememberAppConfig()
    val notifier = remember { Notifier(context) }
    val push = remember { Push(context) }

    // Once the realtime connection is up, turn the periodic refetch off (0 = off).
    val pushLoopMinutes = if (store.realtimeConnected) 0 else config.pushLoopMinutes

    // Club team picked for the selected tournament (null = not picked yet). Drives the
    // "My team" highlight on the standings and team pickers.
    val myTeams = rememberMyTeams()
    // One-tap onboarding: the tournament just entered, awaiting the player's team selection.
    // Rendered by PostAcceptDialog below. The player's club rides along.
    var pickTeamFor by remember { mutableStateOf<Pair<TournamentState, String>?>(null) }

    // Session: rehydrate the signed-in identity across process death.
    var viewer by rememberSaveable(stateSaver = app.evdaren.domain.Viewer.Saver) { mutableStateOf<Viewer>(app.evdaren.domain.Viewer.Spectator) }
    // Persist any viewer change (sign-in on any entry path, or sign-out) — one place.
    androidx.compose.runtime.LaunchedEffect(viewer) { repo.persistSession(viewer) }
    var signedIn by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    // busy and note use plain remember, so they reset when the activity is recreated, while code
    // and signedIn survive.
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }   // single error slot for every auth control
    // Which top-level destination is showing once signed in. Saveable so a rotation
    // doesn't drop the user back to Home.
    var section by rememberSaveable { mutableStateOf(AppSection.HOME) }
    // Pushed nested detail/roster over the shell; rotation-safe.
    var detailMatch by rememberSaveable { mutableStateOf<String?>(null) }
    var detailDate by rememberSaveable { mutableStateOf<String?>(null) }
    // Roster is Saveable too. One string round-trips [div, homeTeam, awayTeam, '1'/'0', clubId].
    var rosterTarget by rememberSaveable(
        stateSaver = run {
            // Save format, e.g. ClubTarget("d1", "h2", "a3", true, "c4") becomes "d1|h2|a3|1|c4";
            // a null target saves as null.
            val d = { t: ClubTarget? -> if (t == null) null
                      else listOf(t.divisionId, t.homeTeamId, t.awayTeamId, if (t.isHome) "1" else "0", t.clubId).joinToString("|") }
            val l = { s: String? -> s?.split("|")?.let {
                // Anything but exactly five fields restores as no roster.
                val f = it.takeIf { p -> p.size == 5 }
                if (f == null) null else ClubTarget(f[0], f[1], f[2], f[3] == "1", f[4])
            } }
            // The cast widens the saved type from String? to Any so the lambda pair fits the
            // stateSaver parameter of rememberSaveable.
            @Suppress("UNCHECKED_CAST") (androidx.compose.runtime.saveable.Saver(save = { d(it) }, restore = { l(it) }) as androidx.compose.runtime.saveable.Saver<ClubTarget?, Any>)
        },
    ) { mutableStateOf<ClubTarget?>(null) }
    // Push, recovery and store start/stop live in TournamentLoader.
    TournamentLoader(
        loadKey = code, pushLoopMinutes = pushLoopMinutes,
        store = store, notifier = notifier, push = push,
        enabled = signedIn && viewer !is app.evdaren.domain.Viewer.Organiser,
        snapshot = viewer.snapshot().takeIf { (it.mine.isNotEmpty() || it.watching != null) && signedIn },
        onRecovered = { t, d -> store.start(t, d) },
    )
    // Back closes a pushed detail/roster first, otherwise returns to the Home tab.
    BackHandler(signedIn && (detailMatch != null || rosterTarget != null || section != AppSection.HOME)) {
        when {
            // detailDate is cleared together with the match so a later open does not reuse a stale
            // date.
            detailMatch != null || rosterTarget != null -> { rosterTarget = null; detailMatch = null; detailDate = null }
            else -> section = AppSection.HOME
        }
    }

    // Clearing busy re-enables the auth controls; an exception without a message still shows a
    // generic note.
    fun fail(e: Throwable) { note = e.message ?: "Something went wrong"; busy = false }

    // Organiser sign-in. With emulator auto-sign-in the Google picker is skipped and the
    // emulator organiser is signed in directly; otherwise the real Google flow runs.
    val googleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        // Google sign-in completion (credential → token → session).
        scope.launch {
            googleSignInResult(result, repo, store, { busy = it }, { note = it }, { viewer = it }, { signedIn = it })
        }
    }
    fun enterAsOrganiser() {
        // The busy guard stops a second tap from launching a second sign-in; the old error is
        // cleared first.
        if (busy) return; busy = true; note = ""
        if (BuildConfig.EMULATOR_AUTO_SIGNIN) {
            scope.launch {
                // On failure busy is reset through fail; on success signedIn flips only after the
                // viewer is set and the store started.
                runCatching { repo.signInAsEmulatorOrganiser() }
                    .onSuccess { viewer = app.evdaren.domain.Viewer.Organiser(it); store.start(null); signedIn = true; busy = false }
                    .onFailure(::fail)
            }
        } else {
            // busy stays set here; the result callback above receives the setter and clears it.
            googleLauncher.launch(repo.googleSignInIntent(context))
        }
    }
    fun enter() {
        // A blank code is ignored without setting a note.
        if (code.isBlank() || busy) return; busy = true; note = ""
        scope.launch {
            runCatching {
                // check throws with this message, and fail copies it into note for the login
                // screen.
                val session = repo.redeem(code); check(session.trns.isNotEmpty()) { "That code does not match a tournament." }
                // The store is started and the viewer set before signedIn flips; a session without
                // a club enters as a spectator.
                store.start(session.trns); viewer = session.club?.let { app.evdaren.domain.Viewer.Player(clubId = it) } ?: app.evdaren.domain.Viewer.Spectator; signedIn = true
                // My-team auto-bind, with a one-tap pick fallback. If this device already
                // picked a team for this tournament, re-bind it silently. Otherwise, when the
                // player's club needs a pick, ask "which team are you?". A club that needs no
                // pick stays team-less.
                session.club?.let { club ->
                    val state = repo.load(session.trns.first())
                    // The remembered team is looked up by the id of the session's first
                    // tournament.
                    val remembered = myTeams.team(state.tournament.id)
                    // There is no else branch: a club with nothing remembered and no pick needed
                    // stays team-less.
                    when {
                        // A remembered team wins over asking, even when the club would otherwise
                        // need a pick.
                        remembered != null -> viewer = app.evdaren.domain.Viewer.Player(clubId = club, teamId = remembered)
                        needsTeamPick(state, club) -> pickTeamFor = state to club
                    }
                }
            }.onSuccess { busy = false }.onFailure(::fail)
        }
    }
    // Ends the session and resets every piece of signed-in state.
    fun signOut() {
        repo.signOut()
        store.stop()
        notifier.clear()
        push.stop()
        myTeams.clear()
        signedIn = false
        detailMatch = null
        pickTeamFor = null
        // Clearing code also changes TournamentLoader's loadKey.
        code = ""
        note = ""
        // Changing viewer triggers the LaunchedEffect above, which persists the spectator session.
        viewer = app.evdaren.domain.Viewer.Spectator
    }

    val status by store.status.collectAsState()
    val runAt by store.runAt.collectAsState()

    // Venues for the tournament currently loaded, fetched from the backend by the venue ids
    // the tournament carries, and refetched whenever the loaded tournament changes.
    val t = (status as? Status.Loaded)?.tournament
    // Venues are kept in a host-owned cache so a failed refetch keeps the last-known list.
    // fetchVenues == null leaves the [EmptyMap].
    val venuesState = remember { mutableStateOf(EmptyMap) }
    // Venue loading flag; never set while fetchVenues is null.
    val loadingVenues = remember { mutableStateOf(false) }
    // Keyed on the id rather than the tournament, so venues are refetched only when a different
    // tournament loads, not on every update of the same one.
    LaunchedEffect(t?.id) {
        // Venues of the previous tournament are dropped before the new fetch starts.
        venuesState.value = EmptyMap
        // With nothing to fetch, the loading flag is forced off so no spinner is left showing.
        if (t == null || fetchVenues == null) { loadingVenues.value = false; return@LaunchedEffect }
        loadingVenues.value = true
        // A failed fetch (null) keeps the last-known venues; a blank list is a real answer.
        venuesState.value = runCatching { fetchVenues(t.venueIds) }.getOrNull() ?: venuesState.value
        loadingVenues.value = false
    }
    val venues = venuesState.value

    // The splash overlays every screen while a transition is running and cross-fades out
    // to the real screen once it ends.
    val tab = booleanResource(R.bool.is_tablet)
    Crossfade(targetState = showSplash(busy, store.loaded), label = "navigation") { target ->
      when (target) {
        true -> Splash(tab)
        else -> {
            if (viewer == null) {
                LoginScreen(
                    bodyScroll = rememberScrollState(),
                    loginCode = code, onLoginCodeChange = { code = it }, onEnterCode = ::enter,
                    busy = busy, showError = note,
                    onGetStarted = ::enterAsOrganiser,
                    emulatorAutoSignIn = BuildConfig.EMULATOR_AUTO_SIGNIN,
                    fetchVenues = fetchVenues, tablet = tab,
                    fetchStory = fetchStory, tournamentCount = tournamentCount,
                )
            } else AppShell(
                section = section, onSelectSection = { section = it; detailMatch = null; detailDate = null },
                title = store.tournament?.name ?: "",

                home = {
                    if (detailMatch != null) {
                        // Local copies pin the values for this composition, so the lambdas and the
                        // LaunchedEffect below see one consistent match and date.
                        val dm = detailMatch!!
                        val dd = detailDate
                        MatchDetailScreen(
                            matchId = dm, date = dd,
                            clubId = viewer.clubIdOrNull, onOpenRoster = { t -> rosterTarget = t },
                            // Publishes the detail's scrollable content height and drives the
                            // reveal from the scroll position.
                            containerDecoration = { scroll, content ->
                                val cinema = rememberCinemaMotion()
                                // Fades the detail in once a date is set.
                                val closeE = remember { Animatable(0f) }
                                LaunchedEffect(dd) { if (dd != null) closeE.animateTo(1f, ELEMENT to EaseOut) else closeE.snapTo(0f) }
                                BoxWithConstraints(
                                    Modifier.fillMaxWidth().matAccent(cinema, "scheduleView").onSizeChanged { onContentHeight(it.height.toFloat()) },
                                    contentAlignment = Alignment.TopCenter,
                                ) {
                                    // Lift, scale and fade follow the scroll value.
                                    val lift = ((1f - scroll.cv) * cinema.choreDepth).dp * 1.4f
                                    // Offscreen compositing draws the whole card group into one
                                    // layer before alpha is applied, so overlapping children fade
                                    // together instead of showing through each other.
                                    Box(Modifier.graphicsLayer {
                                        compositingStrategy = CompositingStrategy.Offscreen
                                        // At cv = 1 the lift is 0; at cv = 0 it is choreDepth ×
                                        // 1.4 dp, so the card settles upward as cv grows.
                                        translationY = lift.toPx()
                                        // Scale runs linearly from baseScale at cv = 0 to
                                        // baseScale + scaleSpan at cv = 1, the same on both axes.
                                        scaleX = cinema.baseScale + cinema.scaleSpan * scroll.cv
                                        scaleY = cinema.baseScale + cinema.scaleSpan * scroll.cv
                                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                                        // Alpha is the product of scroll and date fade, so the
                                        // card stays invisible until both are above zero.
                                        alpha = scroll.cv * closeE.value
                                        // Elevation follows cv, e.g. cv = 0.5 gives 12.
                                        shadowElevation = scroll.cv * 24f
                                        // Save the current value for the re-enter.
                                        matLaunchE = scroll.cv
                                    }) {
                                        // With no content, the layer draws nothing, not even the
                                        // close card.
                                        if (content != null) {
                                            // The close button is the content's first card and the
                                            // reveal target.
                                            Column(Modifier.onGloballyPositioned {
                                                matRevealTarget = snapAnchorFor(top + it.positionInRoot().y)
                                            }) { mccToolbarCard(onClose = { detailMatch = null; detailDate = null }) }
                                            content()
                                        }
                                    }
                                }
                            },
                        )
                    } else {
                        AppHome(
                            store = store, venues = venues, loadingVenues = loadingVenues.value,
                            myTeams = myTeams, viewer = viewer, tablet = tab,
                            summary = summary,
                            // Tapping a past-day card opens its live detail over the venue map.
                            onOpenDate = { date, teams -> detailMatch = teams; detailDate = date },
                        )
                    }
                },
                reseed = { store.reseed() },
            )
          }
      }
    }

    // One-tap onboarding: "which team are you?" after entering with a club code. Pick → the
    // schedule re-scopes to "my team"; dismissing leaves them on club scope. The pick is
    // remembered per tournament. Rendered whenever a pick is pending, independent of the
    // store's load state.
    pickTeamFor?.let { pick ->
        val apiTeams = rememberTeamsForTown(repo, pick.first.tournament.town)
        // The Clubs CSV is the fallback for a club's team list.
        val csvTeams = rememberCsvCompetitions(repo, str(R.string.placeholder_town))
        // Recomputed when either team source or the viewer changes.
        val clubTeams = androidx.compose.runtime.remember(apiTeams, csvTeams, viewer) {
            // A viewer without a club gets an empty team list.
            val club = viewer.clubIdOrNull ?: return@remember emptyList<app.evdaren.domain.Team>()
            // The CSV list is used only when the API returns no teams for the club.
            apiTeams.teamsForClub(club).ifEmpty { teamsFromCompetitions(csvTeams, club) }
        }
        PostAcceptDialog(viewer = viewer, tournament = pick.first, teams = clubTeams, onPick = { team ->
            val current = viewer
            if (current is app.evdaren.domain.Viewer.Player) viewer = current.copy(teamId = team.id)
            myTeams.set(team.id, pick.first.tournament.id)
            pickTeamFor = null
        }, onDismiss = { pickTeamFor = null })
    }
}

// Blank for manual entry — no seed/demo leaks into new event setup. Defaults to the venue
// whose name sorts first.
private fun blankTournament(venues: Map<String, Venue>): Tournament {
    // Venues are compared by name, falling back to the id when the name is null; an empty map
    // yields "" as venueId and no courts.
    val venueId = venues.keys.minByOrNull { venues[it]?.name ?: it } ?: ""
    val courts = courtsForVenue(venues[venueId]?.courts ?: emptyList(), emptyList())
    return Tournament("", SystemClock.todayIso(), venueId, "10:00", "14:00", 30, courts = courts)
}

/** Initial loading overlay — a spinning logo over a status line. Used during any transition. */
@Composable
private fun Splash(tablet: Boolean) {
    val motion = rememberCinemaMotion()
    val shield = rememberInfiniteTransition("cc.shield")
    // Calm motion spins at half speed with linear easing. The 250 ms delay applies before every
    // turn, not just the first.
    val spin by shield.animateFloat(0f, 360f, infiniteRepeatable(tween(if (motion.calm) 2400 else 1200, easing = if (motion.calm) Linear else EaseInRadius, delayMillis = 250), RepeatMode.Restart), label = "cc.spin")
    Column(Modifier.fillMaxSize().background(ccCream), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Box(contentAlignment = Alignment.Center) { // the logo spins as a whole
            Image(painterResource(R.drawable.brew_logo), contentDescription = null, modifier = Modifier.size(72.dp).graphicsLayer { rotationZ = spin })
        }
        Text(stringResource(R.string.shield_checking), color = ccInkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = gridStep()))
    }
}

/**
 * Back handling for the whole app:
 *  - a pushed [detailMatch]/[rosterTarget] takes precedence and is reset;
 *  - otherwise a non-Home [section] collapses to the tab root;
 *  - [isLeaf] (Home at the root) exits;
 *  - anything else collapses to the tab root.
 *
 * Pure `when` with no composable dependency.
 */
internal fun handleAppBack(
    detailMatch: String?,
    rosterTarget: ClubTarget?,
    section: AppSection,
    isLeaf: Boolean,
    resetDetail: () -> Unit,
    collapseToRoot: () -> Unit,
    exit: () -> Unit,
) {
    // Order matters: a pushed detail or roster is handled before the section check.
    when {
        detailMatch != null || rosterTarget != null -> resetDetail()
        section != AppSection.HOME -> collapseToRoot()
        // Reached only when the section is already HOME.
        isLeaf -> exit()
        else -> collapseToRoot()
    }
}
