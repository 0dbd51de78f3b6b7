package app.evdaren.domain

// The rules above as plain functions, the state first, for callers that are no extensions.
fun roundWindows(s: TournamentState, clock: Clock, today: String) = s.roundWindows(clock, today)
fun secondsRemaining(s: TournamentState, clock: Clock, today: String) = s.secondsRemaining(clock, today)
fun listStatus(s: TournamentState, clock: Clock, today: String) = s.listStatus(clock, today)
fun endRound(s: TournamentState, clock: Clock, today: String) = s.endRound(clock, today)
fun toggleRound(s: TournamentState, clock: Clock, today: String) = s.toggleRound(clock, today)
fun notifications(s: TournamentState, viewer: Viewer, myTeam: String?, venue: String, clock: Clock, today: String) =
    s.notifications(viewer, myTeam, venue, clock, today)
fun generateDraw(s: TournamentState) = s.generateDraw()
fun asWrite(draw: GeneratedDraw) = draw.asWrite()
fun teamsForClub(s: TournamentState, club: String) = s.teamsForClub(club)

