/*
 * Renders the tournament list. It collects tournament states and venues from the store, turns each
 * state into a title, a subtitle and a date group, and drops rows whose text doesn't contain the
 * search query. The remaining rows are split into Today, Upcoming and Past cards, with an
 * empty-state message or an "Add tournament" row when needed. The search query lives in local
 * state that SearchField updates through its callback. A once-a-second counter from
 * rememberSecondTicker reaches each ListRow so that Today's status lines stay current.
 */
package app.evdaren

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.evdaren.domain.ListGroup
import app.evdaren.domain.TournamentState
import app.evdaren.domain.dayLabel
import app.evdaren.domain.listGroupFor
import app.evdaren.domain.tournamentSubtitle
import app.evdaren.domain.listStatus

import kotlinx.coroutines.delay

/**
 * TournamentListScreen — the "Tournaments" list: a searchable, date-grouped view over
 * [TournamentsStore].
 */

/**
 * A counter bumped once a second; used to refresh the status line of Today's rows.
 */
@Composable
fun rememberSecondTicker(): Int {
    // The counter starts at 0 when first composed; the caller only uses its changing value, never
    // its size.
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        // The loop has no exit of its own; it ends only when the effect is cancelled as this call
        // leaves the composition.
        while (true) { delay(1_000); tick++ }
    }
    return tick
}

private fun groupLabel(g: ListGroup) = when (g) {
    ListGroup.TODAY -> "Today"
    ListGroup.UPCOMING -> "Upcoming"
    ListGroup.PAST -> "Past"
}

/**
 * Picks the lead badge glyph that ListRow draws for each group.
 */
private fun glyphFor(g: ListGroup): Glyph = when (g) {
    ListGroup.TODAY -> Glyph.CLOCK
    ListGroup.UPCOMING -> Glyph.CALENDAR
    ListGroup.PAST -> Glyph.TROPHY
}

@Composable
fun TournamentListScreen(
    store: TournamentsStore,
    onOpen: (TournamentState) -> Unit,
    onSignOut: () -> Unit,
    onMenu: () -> Unit,
    /** Viewer may add a tournament — shows an "Add tournament" row in an own group. */
    canCreate: Boolean = false,
    /** Opens the new-tournament flow. */
    onNew: () -> Unit = {},
) {
    // Both flows are collected only while the lifecycle is at least STARTED, so the list stops
    // updating in the background.
    val states by store.states.collectAsStateWithLifecycle()
    val venues by store.venues.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    // 1 Hz recomposition drives the status line of Today's rows.
    val tick = rememberSecondTicker()

    // The ticker's value is read in this scope, so the screen recomposes every second and today
    // and the grouping are recalculated each time.
    val today = SystemClock.todayIso()

    // Trimming means a query of only spaces filters nothing. " Open " becomes "open" and matches
    // any row whose title or subtitle contains it in any letter case.
    val needle = query.trim().lowercase()
    // Display rows; a tournament whose venue isn't known yet shows its location id instead.
    val rows = states.map { state ->
        val t = state.tournament
        val venueName = venues[t.locationId]?.name ?: t.locationId
        // Each row is state, then the (title, subtitle) pair, then its group; the filter and the
        // grouping below read these by position.
        Triple(state, dayLabel(t.date) to tournamentSubtitle(t, venueName), listGroupFor(t.date, today))
    }.filter { r ->
        needle.isEmpty() ||
            "${r.second.first} ${r.second.second}".lowercase().contains(needle)
    }

    // The group order is fixed, and groups with no rows after filtering are dropped entirely. Rows
    // are sorted by the date value, so each group runs oldest first. Past is reversed so the
    // newest past event leads: past rows dated A before B show as B, then A.
    val displayGroups = listOf(ListGroup.TODAY, ListGroup.UPCOMING, ListGroup.PAST)
        .mapNotNull { group ->
            val groupRows = rows
                .filter { it.third == group }
                .sortedBy { it.first.tournament.date }
            // sortedBy is stable, so rows sharing a date keep store order; Past's reversal then
            // also flips that order.
            if (groupRows.isEmpty()) null
            else group to (if (group == ListGroup.PAST) groupRows.reversed() else groupRows)
        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(T.bg)
    ) {
        // The header sits outside the scrolling column, so it stays put while the search field
        // scrolls away with the list.
        Header(onMenu)
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
        ) {
            SearchField(query) { query = it }

            // Only the first group shown is passed first = true.
            displayGroups.forEachIndexed { index, (group, groupRows) ->
                GroupHeading(groupLabel(group), first = index == 0)
                CardGroup {
                    // A separator goes before every row except the first, so a card with n rows
                    // has n - 1 separators.
                    groupRows.forEachIndexed { i, (state, line, _) ->
                        if (i > 0) Sep()
                        ListRow(
                            state = state,
                            title = line.first,
                            sub = line.second,
                            group = group,
                            today = today,
                            tick = tick,
                            onOpen = { onOpen(state) },
                        )
                    }
                }
            }
            // The message tells an empty store apart from a query that hides every row.
            if (displayGroups.isEmpty()) {
                Text(
                    if (states.isEmpty()) "No tournaments yet." else "Nothing matches that.",
                    color = T.dim, fontSize = 15.sp,
                    modifier = Modifier.padding(horizontal = 32.dp).padding(top = 24.dp),
                )
            }

            // Add a tournament — a row, never a button (it navigates to the New flow).
            if (canCreate) {
                // With no groups shown, this heading is the first one and gets first = true.
                GroupHeading("New", first = displayGroups.isEmpty())
                CardGroup { AddRow("Add tournament", 16, onNew) }
            }
            // The fixed gap is followed by the navigation bar inset so the last card is not
            // covered.
            Spacer(Modifier.height(24.dp))
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/** Title bar with the menu button and a bottom hairline. */
@Composable
private fun Header(onMenu: () -> Unit) {
    // The status bar padding is applied before the 44 dp height, so the bar sits below the system
    // status bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(T.bar)
            .statusBarsPadding()
            .height(44.dp),
    ) {
        Text(
            "Tournaments", color = T.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center),
        )
        // The menu glyph is the only tinted element.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = 16.dp)
                .clickable { onMenu() },
        ) {
            GlyphIcon(Glyph.MENU, color = T.tint, size = 20, stroke = 2.2f)
        }
        // A 0.5 dp line pinned to the bottom edge across the full width.
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(0.5.dp).background(T.hair))
    }
}

@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    // The outer padding comes before the background and the inner padding after it, so the grey
    // pill is inset from the screen edges while the icon and text are inset within it.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .fillMaxWidth()
            .height(36.dp)
            .background(T.fill, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        GlyphIcon(Glyph.SEARCH, color = T.dim, size = 16, stroke = 2.2f)
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn in the same Box beneath the field and disappears once any
            // character is typed.
            if (value.isEmpty()) Text("Search", color = T.dim, fontSize = 17.sp, letterSpacing = (-0.4).sp)
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = Body.copy(color = T.ink),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun ListRow(
    state: TournamentState,
    title: String,
    sub: String,
    group: ListGroup,
    today: String,
    tick: Int,
    onOpen: () -> Unit,
) {
    // Only Today's rows get the filled badge, semibold title, taller minimum height and status
    // line.
    val live = group == ListGroup.TODAY
    // `tick` keys the remember so Today's status line is recomputed once a second.
    val status = remember(tick, state) { if (live) state.listStatus(SystemClock, today) else null }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .defaultMinSize(minHeight = if (live) 64.dp else 60.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Lead badge; only Today's is filled with the tint.
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(if (live) T.tint else T.bg, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            GlyphIcon(glyphFor(group), color = if (live) T.card else T.dim, size = 20)
        }
        Column(Modifier.weight(1f)) {
            Text(
                title, color = T.ink, fontSize = 17.sp,
                fontWeight = if (live) FontWeight.SemiBold else FontWeight.Normal,
                letterSpacing = (-0.4).sp,
            )
            // The status text shows only when listStatus returned a value for a Today row.
            if (status != null) Text(status, color = T.tint, fontSize = 15.sp)
            Text(sub, color = T.dim, fontSize = 13.sp)
        }
        // Trailing chevron at the row's right edge.
        Chevron()
    }
}
