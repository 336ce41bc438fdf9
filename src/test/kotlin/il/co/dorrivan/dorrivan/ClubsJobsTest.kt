package il.co.dorrivan.dorrivan

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.JsonParser
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import il.co.dorrivan.dorrivan.fragments.mapFragment.MapFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.SearchFragmentNew
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Issue 15: search, map, club lists, favourites and messages, from Noa's signed-in home screen. */
class ClubsJobsTest : AppTest() {

    private fun home(): MainActivity {
        startAs("0521111111", "100001")
        return awaitActivity(MainActivity::class.java).also { idle(3000) }
    }

    private fun MainActivity.top(): BaseFragment = supportFragmentManager.fragments.filterIsInstance<BaseFragment>().last()

    private fun MainActivity.drawer(id: Int): BaseFragment {
        val before = top()
        findViewById<View>(R.id.navigation_btn).performClick()
        idle(500)
        findViewById<View>(id).performClick()
        idle(8000) { top() !== before }
        idle(500)
        return top()
    }

    private fun RecyclerView.row(title: String): View =
        (0 until childCount).map { getChildAt(it) }.first { row -> texts(row).contains(title) }

    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    /** The server's favourites of Noa, as GetMobileFullData sends them. */
    private fun serverFavourites(): Set<String> {
        val c = URL(backend.baseUrl() + "GetMobileFullData").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"ID":"100001","Phone":"0521111111"}""".toByteArray()) }
        val reply = JsonParser.parseString(c.inputStream.readBytes().toString(Charsets.UTF_8)).asJsonObject
        val data = reply["Data"].let { if (it.isJsonPrimitive) JsonParser.parseString(it.asString) else it }.asJsonObject
        return data["ClubList"].asJsonArray.map { it.asJsonObject }.filter { it["IsFavorite"].asBoolean }.map { it["RecordID"].asString }.toSet()
    }

    @Test
    fun messagesInboxOpensOneMarksItReadAndLowersTheBadge() {
        val main = home()
        assertEquals("2", main.findViewById<TextView>(R.id.messages_new_tv).text.toString())
        val inbox = main.drawer(R.id.messages_layout) as ListFragment
        assertTrue(texts(inbox.requireView()).containsAll(listOf("ברוכים הבאים לדוריוואן!", "ההזמנה שלך לשיעור מחר אושרה")))
        val rv = inbox.requireView().findViewById<RecyclerView>(R.id.rec_v)
        rv.row("ברוכים הבאים לדוריוואן!").performClick()
        idle(1000)
        assertTrue(dialogTexts().contains("ברוכים הבאים לדוריוואן!"))
        assertEquals(setOf("1"), app.prefs.getStringSet("read_message", null))
        assertEquals("1", main.findViewById<TextView>(R.id.messages_new_tv).text.toString())
    }

    @Test
    fun allClubsListStarAddsAFavouriteThatTheFavouritesListShows() {
        val main = home()
        val list = main.drawer(R.id.total_clubs_list) as ListFragment
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rec_v)
        assertEquals(7, rv.adapter!!.itemCount)
        assertEquals(setOf("11", "13"), serverFavourites())
        rv.row("סטודיו יוגה פלורנטין").findViewById<View>(R.id.club_star_iv).performClick()
        idle(3000) { serverFavourites().contains("12") }
        idle(1000)
        assertEquals(setOf("11", "12", "13"), serverFavourites())
        println("Dialog: " + dialogTexts())
        // The favourites list's opener was on the missing home screen; it is opened as ListFragment.open does.
        ListFragment.open(main.getString(R.string.favorites))
        idle(3000) { main.top() !== list }
        val favourites = main.top()
        println("Favourites: " + texts(favourites.requireView()))
        assertEquals(3, favourites.requireView().findViewById<RecyclerView>(R.id.rec_v).adapter!!.itemCount)
    }

    @Test
    fun chooseWithNothingPicked_mapPlacesAMarkerPerClub_andATapOnAPinFocusesIt() {
        val main = home()
        // The map's own search button opens the search this way (the home screen's opener is missing).
        ACTIVITY!!.open(SearchFragmentNew(), null, null)
        idle(3000) { main.top() is SearchFragmentNew }
        main.top().requireView().findViewById<View>(R.id.choose_category_button).performClick()
        idle(3000) { main.top() is MapFragment }
        val map = main.top() as MapFragment
        var gm: GoogleMap? = null
        (map.childFragmentManager.findFragmentById(R.id.map_fragment) as SupportMapFragment).getMapAsync { gm = it }
        idle(5000) { (gm?.markers?.size ?: 0) >= 7 }
        assertEquals(listOf("11", "12", "13", "14", "15", "16", "17"), gm!!.markers.map { it.tag })
        gm!!.performMarkerClick(gm!!.markers.first { it.tag == "12" })
        idle(500)
        // Only the member's pin and the tapped club's stay (its tag comes from the card list, which needs Play services).
        assertEquals(listOf("me", "32.057,34.769"), gm!!.markers.map { if (it.tag == "me") "me" else "${it.position.latitude},${it.position.longitude}" })
    }
}
