/*
 * Renders one block per shown division: a card of team rows in the order the standings give them,
 * a card of club rows, then a line on the leading club's margin. Standings are worked out again
 * from the passed state on every composition, with nothing remembered, so the screen always
 * matches the state it is given. Team and club rows both end in the Points column, so their won
 * and lost figures line up on the right.
 */
package app.evdaren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.Division
import app.evdaren.domain.TournamentState
import app.evdaren.domain.divisionsShown
import app.evdaren.domain.standings

/**
 * The Ranks tab: per division, its teams ordered by points won, then its clubs' totals with the
 * leading club and its margin.
 */
@Composable
fun RanksScreen(state: TournamentState) {
    // A division entry whose level is unknown has no standings.
    val shown = state.divisionsShown().mapNotNull { e -> Division.byLevel(e.level)?.let { e to it } }
    // The index comes after mapNotNull, so dropped entries take no index and the first division
    // still drawn always gets the first heading.
    shown.forEachIndexed { index, (entry, division) ->
        val st = state.standings(division)
        GroupHeading(entry.label, first = index == 0)
        CardGroup {
            // The rank is the list position plus one, so teams the standings leave tied still get
            // distinct ranks 1, 2, 3 in the order given.
            st.teams.forEachIndexed { i, t ->
                if (i > 0) Sep()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 60.dp)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("${i + 1}", color = T.dim, style = Mono, fontSize = 15.sp, modifier = Modifier.width(24.dp))
                    Column(Modifier.weight(1f)) {
                        // With no games and no winning flag, TeamLine shows only badge and name;
                        // the points sit in the Points column instead.
                        TeamLine(state.badge(t.id), t.name, null, false)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // For example, a team with 2 of its 5 matches scored reads "2 of 5
                            // played".
                            Text("${t.played} of ${t.total} played", color = T.dim, fontSize = 13.sp)
                            if (t.inProgress) Text("In progress", color = T.tint, fontSize = 13.sp)
                        }
                    }
                    Points(t.won, t.lost)
                }
            }
        }
        GroupHeading("${entry.label} clubs")
        CardGroup {
            st.clubs.forEachIndexed { i, c ->
                if (i > 0) Sep()
                // Each club is compared with the leader by equality; a null leader highlights no
                // row.
                val leads = c == st.leader
                Row(
                    Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 52.dp)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The box has a fixed width, so club names stay aligned whether or not the
                    // trophy is drawn.
                    Box(Modifier.width(24.dp)) {
                        if (leads) GlyphIcon(Glyph.TROPHY, color = T.gold, size = 20)
                    }
                    Text(
                        c.name, color = T.ink, style = Body, modifier = Modifier.weight(1f),
                        fontWeight = if (leads) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    Points(c.won, c.lost)
                }
            }
        }
        // The margin only means something between two clubs or more.
        val leader = st.leader
        // With a leader on a margin of 3 the line reads "<name> lead by 3"; a margin of 0, such as
        // two clubs on 10 points each, reads "The clubs are level".
        if (st.clubs.size > 1 && leader != null) {
            Text(
                if (st.margin > 0) "${leader.name} lead by ${st.margin}" else "The clubs are level",
                color = T.dim, fontSize = 13.sp,
                modifier = Modifier.padding(start = 32.dp, top = 8.dp, end = 32.dp),
            )
        }
    }
}

/** Points won, with points lost beneath. */
@Composable
private fun Points(won: Int, lost: Int) {
    // End alignment keeps won and lost right-aligned against each other whatever their digit
    // counts.
    Column(horizontalAlignment = Alignment.End) {
        Text("$won won", color = T.ink, style = Mono, fontSize = 15.sp, textAlign = TextAlign.End)
        Text("$lost lost", color = T.dim, style = Mono, fontSize = 13.sp, textAlign = TextAlign.End)
    }
}
