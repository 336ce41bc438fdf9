/*
 * Robolectric tests of finding clubs: the search screen's category, city and name filters, the map
 * with its pins and cards, the clubs and favourites lists, the messages inbox and the home
 * screen's news list. The helpers treat the last BaseFragment as the screen on top, wait for a
 * screen type to be there, reach screens through the drawer or the home buttons, fetch the
 * GoogleMap through the map fragment's async callback, and read RecyclerView rows even when a list
 * has laid out fewer than its items. Map pins are told apart by their tags, which are club ids
 * plus one "me" pin for the phone. Each test checks the screens against what the stub backend
 * returns or records, such as the member's favourites or last entry.
 */
package il.co.dorrivan.dorrivan

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.JsonObject
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.fragments.mapFragment.MapFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.QuestionChooseWay
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.SearchFragmentNew
import il.co.dorrivan.dorrivan.fragments.singleClubFragment.SingleClubFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 15: search, map, club lists, favourites and messages, from a signed-in home screen. */
class ClubsJobsTest : AppTest() {
    /**
     * The two seeded club names that most tests look for.
     */
    private val gym = "דוריוואן ג'ים תל אביב"
    private val yoga = "סטודיו יוגה פלורנטין"

    /**
     * The last BaseFragment in the activity's fragment manager, taken as the screen on top; last()
     * throws if there is none.
     */
    private fun MainActivity.top(): BaseFragment = supportFragmentManager.fragments.filterIsInstance<BaseFragment>().last()

    /**
     * Waits up to 8 s for the top screen to be a T, then 500 ms more so it can bind its data;
     * otherwise fails naming what is on top.
     */
    private inline fun <reified T : BaseFragment> MainActivity.await(): T {
        idle(8000) { top() is T }
        idle(500)
        return top() as? T ?: throw AssertionError("${T::class.java.simpleName} not shown, but ${top()}")
    }

    /**
     * Every drawer item used with this helper opens a ListFragment, which it waits for and
     * returns.
     */
    private fun MainActivity.drawer(id: Int): BaseFragment {
        findViewById<View>(R.id.navigation_btn).performClick()
        idle(500)
        findViewById<View>(id).performClick()
        return await<ListFragment>()
    }

    private fun allowLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)


    /** The search screen: home's map button, then the map's search icon. */
    private fun MainActivity.search(): SearchFragmentNew {
        await<MainScreenFragment>().requireView().tap(R.id.map_btn)
        await<MapFragment>().requireView().tap(R.id.search_button)
        // The search screen counts as ready once its category list has items, since the tests pick
        // from it at once.
        return await<SearchFragmentNew>().also { idle(3000) { (it.view!!.rv(R.id.expandedList1).adapter?.itemCount ?: 0) > 0 } }
    }

    private fun View.rv(id: Int) = findViewById<RecyclerView>(id)

    /** The row of [text]: the shown one, else one bound afresh (a collapsed dropdown lays out none). */
    private fun RecyclerView.item(text: String): View = rows().first { texts(it).contains(text) }

    /**
     * When every item has a laid-out child, those children are returned; otherwise each position
     * gets a new view holder created and bound through the adapter, apart from the list, so every
     * item's texts can be read. The cast is needed because the adapter's holder type is not known
     * here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }.takeIf { it.size == adapter!!.itemCount }
        ?: (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { a ->
            (0 until a.itemCount).map { a.createViewHolder(this, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView }
        }

    /** Taps the dropdown row of [text]. */
    private fun RecyclerView.pick(text: String) { item(text).findViewById<View>(R.id.item_main_screen).performClick(); idle(300) }

    /**
     * The first text of each row is its label.
     */
    private fun RecyclerView.labels() = rows().map { texts(it).first() }

    /**
     * Clicks, then waits 1.6 s for the screen change that most of these taps start.
     */
    private fun View.tap(id: Int) { findViewById<View>(id).performClick(); idle(1600) }

    /**
     * The map fragment is a child of the top screen; getMapAsync hands the map to the callback,
     * and the idle lets that run before gm!! is read.
     */
    private fun MainActivity.googleMap(): GoogleMap {
        var gm: GoogleMap? = null
        (top().childFragmentManager.findFragmentById(R.id.map_fragment) as SupportMapFragment).getMapAsync { gm = it }
        idle(500)
        return gm!!
    }

    /**
     * Marker tags are club ids, except the phone's own marker, tagged "me".
     */
    private fun GoogleMap.clubs() = markers.map { it.tag }.filter { it != "me" }

    /**
     * Sorted and deduplicated so comparisons do not depend on the order the server keeps.
     */
    private fun favourites() = backend.state.memberByPhone("0521111111")!!.Favorites.toSortedSet().toList()

    @Test
    fun messagesInboxOpensOneMarksItReadAndLowersTheBadge() {
        val main = signedIn("0521111111", "100001")
        // The badge counts the seeded unread messages.
        assertEquals("2", main.findViewById<TextView>(R.id.messages_new_tv).text.toString())
        val inbox = main.drawer(R.id.messages_layout)
        assertTrue(texts(inbox.requireView()).containsAll(listOf("ברוכים הבאים לדוריוואן!", "ההזמנה שלך לשיעור מחר אושרה")))
        inbox.requireView().rv(R.id.rec_v).item("ברוכים הבאים לדוריוואן!").performClick()
        idle(1000)
        assertTrue(shownDialogTexts().contains("ברוכים הבאים לדוריוואן!"))
        // Opening a message stores its id in the read_message preference set, and the badge drops
        // by one.
        assertEquals(setOf("1"), app.prefs.getStringSet("read_message", null))
        assertEquals("1", main.findViewById<TextView>(R.id.messages_new_tv).text.toString())
    }

    @Test
    fun searchNarrowsByClubCategoryAndCity_andChooseShowsThemOnTheMap() {
        val main = signedIn("0521111111", "100001")
        val v = main.search().requireView()
        val clubs = v.rv(R.id.club_rv)
        // Seven clubs are listed with no filter.
        assertEquals(7, clubs.adapter!!.itemCount)
        // Two letters of a city do not filter yet; three or more of a club's name do.
        v.findViewById<EditText>(R.id.edittext_city_tv).setText("תל")
        v.findViewById<EditText>(R.id.edittext_gym_tv).setText("דוריוואן")
        idle(300)
        // Only the name filter applies, leaving the two clubs whose names contain the typed text.
        assertEquals(listOf("דוריוואן ג'ים ירושלים", gym), clubs.labels())
        v.findViewById<EditText>(R.id.edittext_gym_tv).setText("")
        v.findViewById<EditText>(R.id.edittext_city_tv).setText("")
        idle(300)
        // Emptying both fields brings back all seven.
        assertEquals(7, clubs.adapter!!.itemCount)
        // A category asks the server for its clubs (GetMobileClubsIdsByCategory) and narrows the cities to theirs.
        v.rv(R.id.expandedList1).pick("יוגה ופילאטיס")
        // Waits for the category's two cities to replace the full city list.
        idle(3000) { v.rv(R.id.city_rv).adapter?.itemCount == 2 }
        assertEquals(listOf("תל אביב", "רמת גן"), v.rv(R.id.city_rv).labels())
        // While a category is chosen the club-name field is disabled.
        assertFalse(v.findViewById<View>(R.id.edittext_gym_tv).isEnabled)
        v.rv(R.id.city_rv).pick("תל אביב")
        v.tap(R.id.choose_category_button)
        val gm = main.await<MapFragment>().let { main.googleMap() }
        idle(3000) { gm.clubs().isNotEmpty() }
        // The chosen category and city leave club 12 as the only pin and the only card.
        assertEquals(listOf("12"), gm.clubs())
        assertEquals(listOf(yoga), main.top().requireView().rv(R.id.map_recycler).labels())
    }

    @Test
    fun searchAfterASecondCategoryListsOnlyItsCities_aCityWithNoClubsOpensAnEmptyMap() {
        // A city is added to the seed before sign-in so the search lists it, though no club open
        // to this member is in it.
        backend.state.seed.Cities += JsonObject().apply {
            addProperty("RecordID", "5"); addProperty("Name", "אילת"); addProperty("AreaLatitude", "29.5577"); addProperty("AreaLongitude", "34.9519")
        }
        val main = signedIn("0521111111", "100001")
        val v = main.search().requireView()
        v.rv(R.id.expandedList1).pick("יוגה ופילאטיס")
        idle(3000) { v.rv(R.id.city_rv).adapter?.itemCount == 2 }
        v.rv(R.id.expandedList1).pick("בריכה")
        // Waits until the second category's cities arrive, recognised by one of them.
        idle(3000) { v.rv(R.id.city_rv).labels().contains("חיפה") }
        // Emptying the city field lists the pool's cities again, without the yoga ones.
        v.findViewById<EditText>(R.id.edittext_city_tv).setText("ת")
        v.findViewById<EditText>(R.id.edittext_city_tv).setText("")
        idle(300)
        // Sorted, since only which cities are listed matters here, not their order.
        assertEquals(listOf("חיפה", "תל אביב"), v.rv(R.id.city_rv).labels().sorted())
        main.onBackPressed()
        // Eilat, which the server lists, has no club open to Noa: the map opens with none.
        main.await<MapFragment>().requireView().tap(R.id.search_button)
        val s = main.await<SearchFragmentNew>().requireView().also { idle(2000) }
        // That city alone is chosen, with no category, before the map opens.
        s.rv(R.id.city_rv).pick("אילת")
        s.tap(R.id.choose_category_button)
        val gm = main.await<MapFragment>().let { main.googleMap() }
        // Only the phone's marker may remain: no club pins and no cards.
        assertEquals(emptyList<Any?>(), gm.clubs())
        assertEquals(0, main.top().requireView().rv(R.id.map_recycler).adapter!!.itemCount)
    }

    @Test
    fun basicWayHidesStudiosInSearchAndOnTheMap() {
        allowLocation()
        // This member's first screen is the way description; answering no and choosing clubs leads
        // to the search.
        startAs("0524444444", "100004")
        val main = awaitActivity(MainActivity::class.java)
        main.await<WayDescriptionFragment>().requireView().tap(R.id.way_description_continue)
        val question = main.await<QuestionChooseWay>().requireView()
        question.tap(R.id.question_way_no)
        question.tap(R.id.question_way_to_clubs)
        val v = main.await<SearchFragmentNew>().requireView()
        idle(3000) { (v.rv(R.id.expandedList1).adapter?.itemCount ?: 0) > 0 }
        // The basic way lists three clubs and no studios.
        assertEquals(listOf("דוריוואן ג'ים ירושלים", gym, "פיזיקל פילאטיס רמת גן"), v.rv(R.id.club_rv).labels().sorted())
        // CrossFit's one club is an RBox studio: nothing to show, so "choose" stays with a toast.
        v.rv(R.id.expandedList1).pick("קרוספיט")
        idle(2000)
        v.tap(R.id.choose_category_button)
        // With no result the search screen stays and a toast says so.
        assertEquals("אין תוצאות חיפוש", ShadowToast.getTextOfLatestToast())
        assertTrue(main.top() is SearchFragmentNew)
        v.rv(R.id.expandedList1).pick("יוגה ופילאטיס")
        idle(2000)
        v.tap(R.id.choose_category_button)
        val gm = main.await<MapFragment>().let { main.googleMap() }
        idle(3000) { gm.clubs().isNotEmpty() }
        // Only club 14 of that category is shown.
        assertEquals(listOf("14"), gm.clubs())
        val card = main.top().requireView().rv(R.id.map_recycler).item("פיזיקל פילאטיס רמת גן")
        // Read-only cards hide the star.
        assertFalse("read-only card shows the star", card.findViewById<View>(R.id.star_iv).isShown)
        // Read-only: its close button goes back past the search to the way question.
        main.top().requireView().tap(R.id.navigation_btn_map)
        main.await<QuestionChooseWay>()
    }

    /** Noa at her gym; home's map button → the map of every club. */
    private fun noaOnTheMap(): Pair<MainActivity, GoogleMap> {
        allowLocation()
        // The phone is placed and the map opened only after sign-in.
        return signedIn("0521111111", "100001").run { placeAt(32.0853, 34.7818); this to map() } // the phone at Noa's gym
    }

    private fun MainActivity.map(): GoogleMap {
        await<MainScreenFragment>().requireView().tap(R.id.map_btn)
        await<MapFragment>()
        val gm = googleMap()
        // The map is ready when it has all seven club pins and seven cards.
        idle(5000) { gm.clubs().size == 7 && top().view?.rv(R.id.map_recycler)?.adapter?.itemCount == 7 }
        return gm
    }

    @Test
    fun mapShowsEveryClub_aTappedPinFocusesItsCard_whichNavigatesStarsAndOpensTheClubPage() {
        val (main, gm) = noaOnTheMap()
        assertEquals(listOf("11", "12", "13", "14", "15", "16", "17"), gm.clubs().map { it.toString() }.sorted())
        // Exactly one pin marks the phone.
        assertEquals(1, gm.markers.count { it.tag == "me" })
        gm.performMarkerClick(gm.markers.first { it.tag == "12" })
        idle(500)
        // Tapping a pin leaves only that club's pin and card.
        assertEquals(listOf("12"), gm.clubs())
        val cards = main.top().requireView().rv(R.id.map_recycler)
        assertEquals(listOf(yoga), cards.labels())
        cards.item(yoga).findViewById<View>(R.id.item_navigate_btn).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        // Navigate opens a chooser wrapping a geo: intent whose query holds the club's
        // coordinates.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("geo:0,0?q=32.0570, 34.7690", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString())
        cards.item(yoga).findViewById<View>(R.id.star_iv).performClick()
        idle(3000) { shownDialogTexts().any { it.contains(yoga) } }
        // Starring adds 12 on the server, between 11 and 13 in sorted order.
        assertEquals(listOf("11", "12", "13"), favourites())
        assertTrue(shownDialogTexts().toString(), shownDialogTexts().any { it.contains(yoga) })
        cards.item(yoga).findViewById<View>(R.id.item_extra_info_btn).performClick()
        // The extra-info button opens the club page.
        val page = main.await<SingleClubFragment>()
        idle(3000) { texts(page.requireView()).contains(yoga) }
        assertTrue(texts(page.requireView()).contains(yoga))
    }

    @Test
    fun mapCardEnterOnAStudioAsksToOrderThenForItsDate_onAGymAsksWhichProductThenEntersIt() {
        val (main, gm) = noaOnTheMap()
        gm.performMarkerClick(gm.markers.first { it.tag == "12" })
        idle(500)
        main.top().requireView().rv(R.id.map_recycler).item(yoga).findViewById<View>(R.id.enter_club_btn).performClick()
        awaitDialog(R.id.order_studio_dialog_title)
        assertTrue(shownDialogTexts().toString(), shownDialogTexts().contains("הזמנת שיעור בסטודיו"))
        tapDialog(R.id.r_left_btn)
        awaitDialog(R.id.pick_date_date_picker)
        assertTrue(shownDialogTexts().toString(), shownDialogTexts().contains("בחירת תאריך ושעה"))
        // Dismissed so no dialog stays over the map for the taps that follow.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        main.top().requireView().tap(R.id.filter_icon)
        val cards = main.top().requireView().rv(R.id.map_recycler)
        // The filter icon brings back all seven cards.
        assertEquals(7, cards.adapter!!.itemCount)
        gm.performMarkerClick(gm.markers.first { it.tag == "11" })
        idle(500)
        // A gym: the sheet asks which of Noa's products (subscription or voucher); the subscription → the enter dialog.
        cards.item(gym).findViewById<View>(R.id.enter_club_btn).performClick()
        main.takeTheSubscription()
        awaitDialog(R.id.entering_club)
        assertTrue(shownDialogTexts().toString(), shownDialogTexts().contains("כניסה"))
        // Confirming enters the club, and the server records it as the member's last entry.
        tapDialog(R.id.r_left_btn)
        awaitDialog(R.id.text_club)
        // LastUserEntry holds the entered club's id.
        assertEquals("11", (backend.memberLoginData("0521111111")!!["LastUserEntry"] as Map<*, *>)["ClubID"])
    }

    @Test
    fun mapListIconOpensAllOrChosenClubs_whoseRowOpensTheClubPageOrEnters_searchIconTheSearch() {
        val (main, gm) = noaOnTheMap()
        // A pin narrows the map to its club; the filter icon shows every club again, and so does the list icon then.
        gm.performMarkerClick(gm.markers.first { it.tag == "12" })
        idle(500)
        main.top().requireView().tap(R.id.filter_icon)
        // With every club shown again, the list icon lists all seven.
        main.top().requireView().tap(R.id.list_icon)
        val all = main.await<ListFragment>()
        assertEquals(7, all.requireView().rv(R.id.rec_v).adapter!!.itemCount)
        main.onBackPressed()
        main.await<MapFragment>().requireView().tap(R.id.search_button)
        main.await<SearchFragmentNew>()
        main.onBackPressed()
        main.await<MapFragment>()
        // The map is read again after returning to its screen and waited on until all seven pins
        // are back.
        val gm2 = main.googleMap()
        idle(3000) { gm2.clubs().size == 7 }
        gm2.performMarkerClick(gm2.markers.first { it.tag == "11" })
        idle(500)
        main.top().requireView().tap(R.id.list_icon)
        // After a pin is tapped, the list icon lists only that club.
        val chosen = main.await<ListFragment>().requireView().rv(R.id.rec_v)
        assertEquals(listOf(gym), chosen.rows().map { it.findViewById<TextView>(R.id.club_title).text.toString() })
        chosen.item(gym).findViewById<View>(R.id.club_card_view).performClick()
        val page = main.await<SingleClubFragment>()
        idle(3000) { texts(page.requireView()).contains(gym) }
        assertTrue(texts(page.requireView()).contains(gym))
        // Parking shows the there_is string.
        assertEquals(main.getString(R.string.there_is), page.requireView().findViewById<TextView>(R.id.club_parking).text.toString())
        main.onBackPressed()
        // A row's enter button, on the list reached by going back from the page.
        main.await<ListFragment>().requireView().rv(R.id.rec_v).item(gym).findViewById<View>(R.id.enter_club_btn).performClick()
        main.takeTheSubscription()
        // A row's enter: the products sheet, then home with the gym chosen, asking to enter it.
        awaitDialog(R.id.entering_club)
        // Home then shows the chosen city and gym.
        assertTrue(texts(main.await<MainScreenFragment>().requireView()).containsAll(listOf("תל אביב", gym)))
    }

    @Test
    fun starsAddAndRemoveFavourites_theEmptyFavouritesListOffersAllClubs() {
        val main = signedIn("0521111111", "100001")
        val list = main.drawer(R.id.total_clubs_list)
        val rv = list.requireView().rv(R.id.rec_v)
        assertEquals(7, rv.adapter!!.itemCount)
        // The seeded favourites are 11 and 13.
        assertEquals(listOf("11", "13"), favourites())
        rv.item(yoga).findViewById<View>(R.id.club_star_iv).performClick()
        idle(3000) { favourites().contains("12") }
        assertEquals(listOf("11", "12", "13"), favourites())
        main.onBackPressed()
        main.await<MainScreenFragment>().requireView().tap(R.id.favorites_btn)
        val fav = main.await<ListFragment>().requireView()
        assertTrue(texts(fav).contains(main.getString(R.string.favorites)))
        // The favourites list holds the three starred clubs.
        assertEquals(3, fav.rv(R.id.rec_v).adapter!!.itemCount)
        for (name in listOf(gym, yoga, "RBox קרוספיט")) {
            // Each star tap removes that club; 2 s let the server update before the next.
            fav.rv(R.id.rec_v).item(name).findViewById<View>(R.id.club_star_iv).performClick()
            idle(2000)
        }
        assertEquals(emptyList<String>(), favourites())
        // With none left the empty message shows, and find_clubs_btn must open the full list.
        assertTrue(fav.findViewById<View>(R.id.no_favorites_found_tv).isShown)
        fav.tap(R.id.find_clubs_btn)
        // Waits until the top screen's view is no longer the favourites view.
        idle(3000) { main.top().view !== fav }
        assertEquals(7, main.top().requireView().rv(R.id.rec_v).adapter!!.itemCount)
    }

    @Test
    fun clubPageOfAClubWithoutCoordinatesOpens() {
        // Blanks the club's latitude so its page must open without coordinates.
        backend.state.club("15")!!.addProperty("latitude", "")
        val crashes = crashesWhile {
            val main = signedIn("0521111111", "100001")
            main.drawer(R.id.total_clubs_list).requireView().rv(R.id.rec_v).item("בריכת הקאנטרי").findViewById<View>(R.id.club_card_view).performClick()
            val page = main.await<SingleClubFragment>()
            idle(3000) { texts(page.requireView()).contains("בריכת הקאנטרי") }
            idle(500)
        }
        // crashesWhile gathers what was thrown during the block; nothing may have been.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun readingNewsRebindsItsRowsWithoutPilingUpLayoutListeners() {
        val main = signedIn("0521111111", "100001")
        val rv = main.await<MainScreenFragment>().requireView().rv(R.id.whats_new_rv)
        // The news list is ready once it holds its two seeded items.
        idle(3000) { rv.adapter?.itemCount == 2 }
        // The window's global layout listeners: the phone runs each of them on every layout pass.
        fun listeners(): Int {
            // The listeners sit in a private field of ViewTreeObserver whose type the code cannot
            // name, so the field and its size method are both reached by reflection; a null field
            // counts as no listeners.
            val field = ViewTreeObserver::class.java.getDeclaredField("mOnGlobalLayoutListeners").apply { isAccessible = true }
            val list = field.get(rv.viewTreeObserver) ?: return 0
            return list.javaClass.getDeclaredMethod("size").apply { isAccessible = true }.invoke(list) as Int
        }
        val first = rv.row(0)
        // Counted before the repeated reads, to compare afterwards.
        val before = listeners()
        // Each news item read redraws the list, binding its rows again.
        repeat(3) {
            // Tapping a news item opens it; the dialogs are dismissed so the next tap reaches the
            // list.
            first.performClick()
            idle(500)
            ShadowDialog.getShownDialogs().forEach { it.dismiss() }
            // Reads the first row again after each redraw.
            rv.row(0)
        }
        // An unchanged count shows that binding a row again does not add a global layout listener
        // each time.
        assertEquals(before, listeners())
    }
}
