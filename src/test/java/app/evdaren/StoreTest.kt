package app.evdaren

import android.os.Looper
import app.evdaren.domain.Score
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The live stores: their listeners rebuild the state when another phone writes. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val today = SystemClock.todayIso()
    private val id = "${today}_riverside"

    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.put("nll_tournaments/$id", mapOf("date" to today, "locationId" to "riverside", "courts" to listOf(1, 1)))
        TestBackend.put("nll_tournaments/$id/teams/adv_00", mapOf("name" to "Hawks A"))
        TestBackend.put("nll_tournaments/$id/rounds/round_01", mapOf("roundNumber" to 1,
            "matches" to listOf(mapOf("courtIdx" to 0, "teamA" to "adv_00", "teamB" to "adv_01"))))
    }

    /**
     * Runs what is queued on Robolectric's paused main looper; it is needed after start() before
     * the first state is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tournamentStoreFollowsEveryChangeUntilStopped() = runBlocking {
        val store = TournamentStore()
        store.start(id)
        idle()
        assertEquals(listOf("Hawks A"), store.state.value?.teams?.map { it.name })

        Repo().save(Score(1, 0, "adv_00", "adv_01", 6, 3), id)
        // Read back without idle(): later writes reach the state with no looper drain.
        assertEquals(6, store.state.value?.score(1, 0)?.scoreA)
        TestBackend.put("nll_tournaments/$id/teams/adv_01", mapOf("name" to "Owls A"))
        assertEquals(listOf("Hawks A", "Owls A"), store.state.value?.teams?.map { it.name })

        store.stop()
        TestBackend.put("nll_tournaments/$id/teams/adv_02", mapOf("name" to "Late"))
        idle()
        assertNull(store.state.value)
    }

    @Test
    fun tournamentsStoreListsDatedDocsWithTodaysRoundsAndDropsRemovedOnes() = runBlocking {
        TestBackend.put("nll_tournaments/2020-01-01_northgate", mapOf("date" to "2020-01-01"))
        TestBackend.put("nll_tournaments/2020-01-01_northgate/rounds/round_01", mapOf("roundNumber" to 1))
        TestBackend.put("nll_tournaments/draft", mapOf("date" to today))
        TestBackend.put("nll_locations/riverside", mapOf("name" to "Riverside", "courts" to listOf(1, 1, 0)))
        val store = TournamentsStore()
        store.start(null)
        idle()

        // Northgate sorts ahead of today's tournament and shows no rounds even though it has
        // round_01, and the draft doc is left out despite its date field.
        assertEquals(listOf("2020-01-01_northgate" to 0, id to 1), store.states.value.map { it.tournament.id to it.rounds.size })
        // The venue's three courts [1, 1, 0] come back padded to eight entries with 2.
        assertEquals(Venue("Riverside", listOf(1, 1, 0, 2, 2, 2, 2, 2)), store.venues.value["riverside"])

        TestBackend.put("nll_tournaments/$id/rounds/round_02", mapOf("roundNumber" to 2))
        assertEquals(2, store.states.value.last().rounds.size)
        Repo().remove(id)
        assertEquals(listOf("2020-01-01_northgate"), store.states.value.map { it.tournament.id })
        store.stop()
    }
}
