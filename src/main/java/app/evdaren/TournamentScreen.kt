package app.evdaren

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.evdaren.domain.AppSection
import app.evdaren.domain.CurrentRound
import app.evdaren.domain.Tournament
import app.evdaren.domain.TournamentState
import app.evdaren.domain.Viewer
import app.evdaren.domain.currentRound
import app.evdaren.domain.isEnding
import app.evdaren.domain.isRunOut
import app.evdaren.domain.secondsRemaining
import app.evdaren.domain.teamsForClub

// How far the buzzer has gone for the current round.
private const val NOT_BUZZED = 0
private const val BUZZED_AT_REMINDER = 1
private const val BUZZED_AT_ZERO = 2

/** Map an app section onto this screen's tab. */
private fun AppSection.asTab(): Tab = when (this) {
    AppSection.SETUP -> Tab.SETUP
    AppSection.DRAW -> Tab.DRAW
    AppSection.RANKS -> Tab.RANKS
    AppSection.LIVE -> Tab.LIVE
}

/**
 * Round-end buzzer: two short pulses as a warning, and a single long buzz when the clock reaches zero.
 * No-ops on hardware without a vibrator motor.
 */
private fun buzz(context: Context, atZero: Boolean) {
    // getSystemService returns null when the service is not available.
    val vibrator = context.getSystemService(Vibrator::class.java) ?: return
    if (!vibrator.hasVibrator()) return
    val effect = if (atZero) {
        // No initial delay, then 400 ms on. A repeat index of -1 plays the waveform once.
        VibrationEffect.createWaveform(longArrayOf(0, 400), -1)
    } else {
        // Pattern timings: 0 ms delay, 90 ms on, 120 ms off, 90 ms on, which gives two short
        // pulses. The -1 means it does not repeat.
        VibrationEffect.createWaveform(longArrayOf(0, 90, 120, 90), -1)
    }
    // A failing vibrator shouldn't take the clock down with it.
    runCatching { vibrator.vibrate(effect) }
}

/**
 * Drives the whole screen off [TournamentStore], keyed on [id]: a spinner while nothing is loaded,
 * then the tabs, the tab bar with its round clock, and the timer and score sheets.
 */
@Composable
fun TournamentScreen(
    id: String,
    repo: Repo,
    viewer: Viewer,
    store: TournamentsStore,
    onBack: () -> Unit,
    onMoved: (String) -> Unit,
    newDraft: Tournament? = null,
    initialSection: AppSection? = null,
    onSectionApplied: () -> Unit = {},
    notifier: Notifier? = null,
    push: Push? = null,
    countdownStore: Countdown? = null,
    myTeams: MyTeams? = null,
) {
    // Listener for just this tournament, restarted when the id changes. A new draft never listens.
    val tournament = remember { TournamentStore() }
    val currentId = remember { mutableStateOf(id) }
    // A draft being composed in Setup before the tournament exists.
    val draft = remember { mutableStateOf(newDraft) }
    val state by tournament.state.collectAsStateWithLifecycle()
    val allVenues by store.venues.collectAsStateWithLifecycle()

    // A draft opens on Setup; otherwise the requested section, or Live.
    val tab = remember {
        mutableStateOf(if (newDraft != null) Tab.SETUP else (initialSection?.asTab() ?: Tab.LIVE))
    }
    // At most one sheet at a time: the countdown, or a court's score entry.
    val sheet = remember { mutableStateOf<MatchSheet?>(null) }

    // Apply the requested section once, then report it applied.
    LaunchedEffect(initialSection) {
        // With no requested section, onSectionApplied is not called.
        val section = initialSection ?: return@LaunchedEffect
        // A draft stays on Setup.
        if (newDraft == null) tab.value = section.asTab()
        // Reported applied even when a draft kept the tab on Setup.
        onSectionApplied()
    }

    // Ticks every second so the clock values below are recomputed.
    val ticker = rememberSecondTicker()
    // One "today" for the whole screen.
    val today = SystemClock.todayIso()
    val context = LocalContext.current
    val isOrganiser = viewer is Viewer.Organiser

    // Listen to this tournament, but not while a draft holds no id to read.
    DisposableEffect(currentId.value, draft.value == null) {
        // Reruns when the id changes or a draft is cleared. While a draft exists, start is not
        // called.
        if (draft.value == null) tournament.start(currentId.value)
        onDispose { }
    }
    // This is the only place the listener is stopped, when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { tournament.stop() } }

    // The draft wins over anything the listener reports.
    val loaded = draft.value?.let { TournamentState(it) } ?: state
    if (loaded == null) {
        // Nothing loaded yet: a full-screen spinner.
        Box(
            modifier = Modifier.fillMaxSize().background(T.bg),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = T.tint)
        }
        return
    }

    // With no countdown store, the countdown is taken as 0 (off).
    val countdownSec = countdownStore?.seconds ?: 0

    // Keyed on ticker, so the round, remaining time and run-out state are recomputed on every tick
    // rather than only on data changes.
    val round = remember(loaded, ticker) { loaded.currentRound(SystemClock, today) }
    val secondsLeft = remember(loaded, ticker) { loaded.secondsRemaining(SystemClock, today) }
    val runOut = remember(loaded, ticker) { loaded.isRunOut(SystemClock, today) }
    // The buzzer is driven off the shared clock, not off an action, so every viewer gets it.
    val ending = remember(loaded, ticker, countdownSec) {
        loaded.isEnding(countdownSec, SystemClock, today)
    }
    // round.index is zero-based: index 0 is shown as "Round 1".
    val roundNum = round.index + 1
    // A paused flag on a round that has not started does not count as paused.
    val paused = round.window?.started == true && round.window?.paused == true
    // The buzzer fires once per stage per round; keyed on the round, so a new round re-arms it.
    val buzzed = remember(currentId.value, round.index, round.window?.started) {
        mutableIntStateOf(NOT_BUZZED)
    }
    // Buzz once at the warning and once when the round runs out.
    LaunchedEffect(ending, runOut) {
        // Run-out is checked before the warning, so the long buzz still fires at zero even if the
        // warning never did. Once either has fired, the warning can no longer fire for this round.
        if (runOut) {
            if (buzzed.intValue != BUZZED_AT_ZERO) {
                buzz(context, atZero = true)
                buzzed.intValue = BUZZED_AT_ZERO
            }
        } else if (ending && buzzed.intValue == NOT_BUZZED) {
            buzz(context, atZero = false)
            buzzed.intValue = BUZZED_AT_REMINDER
        }
    }

    // ── Notifications ─────────────────────────────────────────────────────────
    val notifyAllowed = remember { mutableStateOf(notifier?.allowed ?: false) }
    val askNotifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> notifyAllowed.value = granted }

    // Ask for notification permission (Android 13+) once no draft is being composed.
    LaunchedEffect(draft.value) {
        // POST_NOTIFICATIONS only became a runtime permission at API 33. Below that, nothing is
        // requested.
        if (draft.value != null || Build.VERSION.SDK_INT < 33) return@LaunchedEffect
        if (notifier != null && !notifier.allowed) {
            askNotifications.launch("android.permission.POST_NOTIFICATIONS")
        }
    }

    // Which team is mine: the one saved for this tournament, or failing that, the player's own team.
    val tournamentId = loaded.tournament.id
    // Re-created when the tournament id changes, so a team chosen for one tournament is never
    // carried into another.
    val myTeamId = remember(tournamentId) {
        mutableStateOf(
            myTeams?.team(loaded.tournament.id) ?: (viewer as? Viewer.Player)?.team,
        )
    }
    // If no team is saved yet, pin the only team of the player's club.
    LaunchedEffect(loaded, viewer) {
        val store = myTeams ?: return@LaunchedEffect
        // A saved team always wins. A team is saved only when none is stored yet and the player's
        // club has exactly one team. singleOrNull gives null for zero teams or several, and then
        // nothing is saved.
        store.team(loaded.tournament.id)?.let { myTeamId.value = it; return@LaunchedEffect }
        val player = viewer as? Viewer.Player ?: return@LaunchedEffect
        val club = player.club ?: return@LaunchedEffect
        val mine = loaded.teamsForClub(club).singleOrNull() ?: return@LaunchedEffect
        store.set(mine.id, loaded.tournament.id)
        myTeamId.value = mine.id
    }

    // Keep the alarms in step with the data; simplest to redo on every relevant change.
    LaunchedEffect(loaded, viewer, myTeamId.value, draft.value, notifyAllowed.value) {
        if (draft.value != null) return@LaunchedEffect
        if (notifier != null) {
            // The venue may be unknown; an empty name is sent then.
            val venueName = allVenues[loaded.tournament.locationId]?.name ?: ""
            notifier.sync(loaded, viewer, myTeamId.value, venueName)
        }
        // Tell the server which tournament and team this phone follows.
        push?.follow(loaded.tournament.id, viewer, myTeamId.value)
    }

    // The tab bar's measured height, so the scrolling content can clear it.
    val bottomBarHeight = remember { mutableIntStateOf(0) }
    // onSizeChanged reports pixels, and this converts them to dp for the Spacer.
    val bottomPad = with(LocalDensity.current) {
        bottomBarHeight.intValue.toDp()
    }

    Box(modifier = Modifier.fillMaxSize().background(T.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            val title = when (tab.value) {
                Tab.LIVE -> "Live: Round $roundNum"
                Tab.DRAW -> "Draw"
                Tab.SETUP -> "Setup"
                Tab.RANKS -> "Ranks"
            }
            Header(
                title = title,
                onBack = onBack,
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                when (tab.value) {
                    Tab.LIVE -> LiveScreen(
                        tournament = loaded,
                        round = round,
                        isOrganiser = isOrganiser,
                        onScore = { r, c -> sheet.value = MatchSheet.ScoreEntry(r, c) },
                    )
                    Tab.DRAW -> DrawScreen(
                        tournament = loaded,
                        ticker = ticker,
                        isOrganiser = isOrganiser,
                        onScore = { p, c -> sheet.value = MatchSheet.ScoreEntry(p, c) },
                    )
                    Tab.SETUP -> SetupScreen(
                        loaded,
                        repo,
                        viewer,
                        allVenues,
                        { movedId -> currentId.value = movedId; onMoved(movedId) },
                        countdownStore ?: remember { Countdown(context) },
                        draft.value != null,
                        { createdId -> draft.value = null; currentId.value = createdId; onMoved(createdId) },
                        onBack,
                    )
                    Tab.RANKS -> RanksScreen(loaded)
                }
                Spacer(Modifier.height(24.dp))
                Spacer(Modifier.height(bottomPad))
            }
        }

        // Round timer sheet; stays composed while it animates out.
        val timerSheetShown = remember { MutableTransitionState(false) }
            .apply { targetState = sheet.value == MatchSheet.Timer }
        // The sheet stays composed until its exit transition settles, so closing it still
        // animates.
        if (timerSheetShown.currentState || timerSheetShown.targetState) {
            RoundTimerSheet(
                state = loaded,
                repo = repo,
                current = round,
                ticker = ticker,
                isOrganiser = isOrganiser,
                countdownSec = countdownSec,
                navBarHeight = bottomPad,
                paused = paused,
                expired = runOut,
                roundNum = roundNum,
                visibleState = timerSheetShown,
                onClose = { sheet.value = null },
            )
        }

        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .onSizeChanged { bottomBarHeight.intValue = it.height },
        ) {
            TabBar(
                selected = tab.value,
                onSelect = { tab.value = it; sheet.value = null },
                seconds = secondsLeft,
                round = round,
                roundNum = roundNum,
                warning = ending,
                paused = paused,
                expired = runOut,
                onOpenTimer = {
                    sheet.value = if (sheet.value == MatchSheet.Timer) null else MatchSheet.Timer
                },
            )
        }
        // ── Score entry (pinned over everything, incl. the tab bar) ──────────────
        val liveSheet = sheet.value
        // The last opened score entry, kept so the sheet still has content while it animates out.
        val lastScoreEntry = remember {
            mutableStateOf<MatchSheet.ScoreEntry?>(null)
        }
            .apply { if (liveSheet is MatchSheet.ScoreEntry) value = liveSheet }
        val scoreSheetShowing = remember { MutableTransitionState(false) }
            .apply { targetState = liveSheet is MatchSheet.ScoreEntry }
        // Nothing to draw until a score entry has actually been opened.
        val sheetEntry = lastScoreEntry.value
        // Requires an entry to have been opened at least once, and the sheet to be shown or still
        // animating.
        if (sheetEntry != null && (scoreSheetShowing.currentState || scoreSheetShowing.targetState)) {
            // Navigation bar height, so the sheet sits just above the system bar.
            val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            ScoreSheet(
                state = loaded,
                repo = repo,
                roundNumber = sheetEntry.roundNumber,
                courtIdx = sheetEntry.courtIdx,
                isOrganiser = isOrganiser,
                navBarHeight = navBarBottom,
                visibleState = scoreSheetShowing,
                onClose = { sheet.value = null },
            )
        }
    }
}

// ── Header ────────────────────────────────────────────────────────────────────

@Composable
private fun Header(title: String, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(T.bar)
            .statusBarsPadding()
            .height(44.dp)
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clickable(onClick = onBack)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Chevron(
                color = T.tint,
                back = true,
            )
            Text(
                text = "Tournaments",
                color = T.tint,
                fontSize = 17.sp,
                letterSpacing = (-0.4).sp,
            )
        }
        Text(
            text = title,
            color = T.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(horizontal = 12.dp),
        )
        // Hairline bottom rule.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(T.hair)
        )
    }
}

// ── Tab bar + round clock ─────────────────────────────────────────────────────

@Composable
private fun TabBar(
    selected: Tab,
    onSelect: (Tab) -> Unit,
    seconds: Int,
    round: CurrentRound,
    roundNum: Int,
    warning: Boolean,
    paused: Boolean,
    expired: Boolean,
    onOpenTimer: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(T.bar)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(T.hair)
        )
        // The tabs, at least 49.dp tall, with the round clock in the middle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .heightIn(min = 49.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TabButton(Modifier.weight(1f), Glyph.SETUP, "Setup", selected == Tab.SETUP) { onSelect(Tab.SETUP) }
            TabButton(Modifier.weight(1f), Glyph.SHUFFLE, "Draw", selected == Tab.DRAW) { onSelect(Tab.DRAW) }
            RoundClock(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onOpenTimer),
                seconds = seconds,
                round = round,
                roundNum = roundNum,
                warning = warning,
                paused = paused,
                expired = expired,
            )
            TabButton(Modifier.weight(1f), Glyph.CLOCK, "Live", selected == Tab.LIVE) { onSelect(Tab.LIVE) }
            TabButton(Modifier.weight(1f), Glyph.BARS, "Ranks", selected == Tab.RANKS) { onSelect(Tab.RANKS) }
        }
        // System nav-bar inset.
        Spacer(Modifier.navigationBarsPadding())
    }
}

@Composable
private fun TabButton(
    modifier: Modifier,
    glyph: Glyph,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val c = if (isSelected) T.tint else T.dim
    Column(
        modifier = modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlyphIcon(glyph = glyph, color = c, size = 25, stroke = 1.8f)
        Text(text = label, color = c, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The round clock in the middle of the tab bar: the remaining time on a rounded block, with
 * "Round N" beneath. The block is red and blinks when the round is ending or has run out, and
 * blinks while paused.
 */
@Composable
private fun RoundClock(
    modifier: Modifier,
    seconds: Int,
    round: CurrentRound,
    roundNum: Int,
    warning: Boolean,
    paused: Boolean,
    expired: Boolean,
) {
    // Running means started and not yet over. A round that has not started, or is over, shows the
    // dim colour unless warning or expired.
    val running = round.window?.started == true && !round.over
    val transition = rememberInfiniteTransition(label = "clock")
    // Jumps between full and faded instead of fading smoothly.
    val step = remember { Easing { fraction -> if (fraction < 0.5f) 0f else 1f } }
    val blink by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.28f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1000, easing = step), RepeatMode.Restart),
        label = "blink",
    )
    // Whole minutes and zero-padded seconds, e.g. 125 seconds shows as 2:05.
    val mm = seconds / 60
    val ss = seconds % 60
    // Paused blinks too, but without turning red unless the round is also ending or expired.
    val blinking = warning || paused || expired
    val blockColor = when {
        // Warning and run-out turn the block red even while the round is running. A paused round
        // that has started still counts as running here, so it keeps the tint and only blinks.
        warning || expired -> T.danger
        running -> T.tint
        else -> T.dim
    }

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Text(
            text = String.format("%d:%02d", mm, ss),
            color = T.card,
            fontSize = 23.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = (-1).sp,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .alpha(if (blinking) blink else 1f)
                .background(blockColor, RoundedCornerShape(9.dp))
                .padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 5.dp),
        )
        Text(
            text = "Round $roundNum",
            color = T.dim,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
