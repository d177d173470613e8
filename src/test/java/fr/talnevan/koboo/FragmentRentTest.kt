/*
 * Robolectric tests of FragmentRent against the stub server, one kind of site per test. Each test
 * launches the main screen on a site by name and drives it through views, menu items, dialogs
 * found by tag in the fragment's child fragment manager, and started activities. Steps that reach
 * the server are followed by waitUntil, which runs the main looper until the expected state
 * appears. switchTo changes site as a user would, through the marker's info window and the confirm
 * dialog.
 */
package fr.talnevan.koboo

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.auth.FirebaseAuth
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
import fr.talnevan.koboo.activity.ActivityLoginOrRegister
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivitySummary
import fr.talnevan.koboo.activity.ActivityWeb
import fr.talnevan.koboo.fragment.FragmentRent
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.talnevan.koboo.view.DatedRadioButton
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

class FragmentRentTest : AppTestBase() {

    /**
     * Throws a ClassCastException when the container holds another fragment, such as the long-time
     * form.
     */
    private fun ActivityMain.rent() = supportFragmentManager.findFragmentById(R.id.container) as FragmentRent

    /**
     * The map stays null unless getMapAsync calls back before returning, in which case map!!
     * throws.
     */
    private fun FragmentRent.map(): GoogleMap {
        var map: GoogleMap? = null
        (childFragmentManager.findFragmentById(R.id.frameLayoutMap) as SupportMapFragment).getMapAsync { map = it }
        return map!!
    }

    /**
     * Some sites add the bike count after the name, as in Gare - 3 vélos disponibles, so callers
     * compare with startsWith.
     */
    private fun FragmentRent.name() = (find(R.id.textViewContainerName) as TextView).text.toString()

    /** Picks the site through its marker's info window and confirms; returns the question that was asked. */
    private fun ActivityMain.switchTo(name: String): String {
        // Clicking the name in the info window opens the renter_info dialog, which asks whether to
        // pick that site.
        click(name)
        // Waits until the dialog is showing, not merely added, so that message() can find its text
        // view.
        waitUntil { rent().dialog("renter_info")?.dialog?.isShowing == true }
        val dialog = rent().dialog("renter_info")!!
        val question = dialog.message()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Done when the site line shows the new name and the dialog has been removed, so the next
        // step starts from a settled screen.
        waitUntil { rent().name().startsWith(name) && rent().dialog("renter_info") == null }
        return question
    }

    /**
     * shown is the text the site line must start with once loaded. Callers pass it when a longer
     * prefix must be checked, as for Port.
     */
    private fun launchOn(name: String, shown: String = name): ActivityMain = launch(name).also { activity ->
        waitUntil { activity.rent().name().startsWith(shown) }
    }

    @Test
    fun withNoSiteTheChooserListsTheSitesAndThePickedOneIsShown() {
        // With no site given, launch stops at the main screen, which then opens the chooser by
        // itself.
        val main = launch()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val chooser = follow(main, ActivityChooseRenterInfo::class.java)
        val list = chooser.findViewById<ListView>(R.id.listViewSites)
        // The stub data has six sites; position 1 is Gare, whose id is site-plain.
        waitUntil { list.adapter?.count == 6 }
        assertEquals("Gare", list.adapter.getItem(1))
        list.performItemClick(null, 1, 1)
        // The chosen id is stored before the main screen is reopened with it.
        assertEquals("site-plain", PreferenceUtils.getRenterInfoID(app))
        val rent = follow(chooser, ActivityMain::class.java).rent()
        waitUntil { rent.name().startsWith("Gare - 3 vélos") }
    }

    @Test
    fun sitesLoadOnTheMapAndTheMenusReloadAndHelp() {
        val activity = launchOn("Gare")
        val map = activity.rent().map()
        // The map has one circle and one marker per site; the current site's marker has no tag and
        // carries its name as title.
        assertEquals(1, map.circles.size)
        // Sorting with null as empty text makes the comparison ignore marker order. site-plain is
        // absent because Gare is the untagged marker.
        assertEquals(listOf(null, "site-bookable", "site-empty", "site-long", "site-one-bike", "site-unavailable").sortedBy { it ?: "" },
            map.markers.map { it.tag as String? }.sortedBy { it ?: "" })
        assertEquals("Gare", map.markers.single { it.tag == null }.title)

        // Refresh shows the progress bar at once and hides it when loading ends, here with the
        // server still up.
        activity.rent().onOptionsItemSelected(RoboMenuItem(R.id.menu_refresh))
        assertEquals(View.VISIBLE, activity.rent().find(R.id.progressbarLoading).visibility)
        waitUntil { activity.rent().find(R.id.progressbarLoading).visibility == View.GONE }

        // offline, the reload fails: the site's panel comes back all the same
        server.stop()
        activity.rent().onOptionsItemSelected(RoboMenuItem(R.id.menu_refresh))
        // Waits for both the hidden bar and the visible rent button, which shows the failed reload
        // still restores the panel.
        waitUntil { activity.rent().find(R.id.progressbarLoading).visibility == View.GONE && activity.findViewById<View>(R.id.buttonRent1).isShown }

        activity.rent().onOptionsItemSelected(RoboMenuItem(R.id.menu_faq))
        // The help item starts ActivityWeb, titled Aide.
        assertEquals("Aide", follow(activity, ActivityWeb::class.java).title)
    }

    @Test
    fun anotherSiteIsChosenFromItsInfoWindowUnlessUnavailable() {
        val activity = launchOn("Gare")
        // Marché is unavailable, so its dialog only says so, and dismissing it keeps Gare.
        activity.click("Marché")
        waitUntil { activity.rent().dialog("renter_info") != null }
        val unavailable = activity.rent().dialog("renter_info")!!
        assertEquals("Le site Marché est indisponible pour le moment.", unavailable.message())
        unavailable.dismiss()

        // For an available site the question names it. Confirming stores the site's id and moves
        // the untagged marker to it.
        assertEquals("Choisir le site Plage ?", activity.switchTo("Plage"))
        assertEquals("Plage", activity.rent().name())
        assertEquals("site-bookable", PreferenceUtils.getRenterInfoID(app))
        assertEquals("Plage", activity.rent().map().markers.single { it.tag == null }.title)
    }

    @Test
    fun aPlainSiteOffersOneButtonPerBikeAndValidatesTheCount() {
        val activity = launchOn("Gare")
        val buttons = listOf(R.id.buttonRent1, R.id.buttonRent2, R.id.buttonRent3, R.id.buttonRent4).map { activity.findViewById<Button>(it) }
        // Gare has three bikes, so three buttons show and the fourth is gone.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), buttons.map { it.visibility })
        assertEquals("2 vélos  ", buttons[1].text.toString())
        // Selecting the second button deselects the first and draws it in a different colour.
        buttons[1].performClick()
        assertTrue(buttons[1].isSelected && !buttons[0].isSelected)
        assertNotEquals(buttons[0].shownColour(), buttons[1].shownColour())
        // Validate hands the bike count, the site id and the container type to the summary screen
        // through its intent.
        activity.findViewById<Button>(R.id.buttonValidate).performClick()
        val summary = follow(activity, ActivitySummary::class.java)
        assertEquals(2, summary.intent.getIntExtra("nb_bikes", 0))
        assertEquals("site-plain", summary.intent.getStringExtra("site_id"))
        assertEquals("container", summary.intent.getStringExtra("type"))
    }

    /** The background's colour as drawn: its tint when it has one. */
    private fun Button.shownColour() = backgroundTintList?.getColorForState(drawableState, 0) ?: (background.current as ColorDrawable).color

    @Test
    fun switchingSiteKindShowsOnlyThatKindsPanelAndItsButtonWorks() {
        val activity = launchOn("Plage")
        // After switching to the long-time site, the day list of the bookable site is hidden.
        activity.switchTo("Campus")
        assertFalse(activity.findViewById<View>(R.id.radioGroupDayList).isShown)
        chooseOnMap("1 an", activity = activity)
        // Finaliser starts another ActivityMain holding the form; the map screen stays, so it can
        // switch site again.
        activity.click("Finaliser")
        follow(activity, ActivityMain::class.java)

        // Back on a plain site, the duration list hides and the bike buttons return.
        activity.switchTo("Gare")
        assertFalse(activity.findViewById<View>(R.id.rentDurationRecycler).isShown)
        assertTrue(activity.findViewById<View>(R.id.buttonRent1).isShown)
    }

    @Test
    fun aRenterLimitedToOneBikeGetsOneButton() {
        // Port has three bikes, but its renter may take only one, so only the first button shows.
        val activity = launchOn("Port", "Port - 3 vélos disponibles")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonRent1).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonRent2).visibility)
    }

    @Test
    fun aSiteWithNoBikeOffersRefreshAndNotifyMe() {
        // An account is created first; signed out, the server refuses, as the next test shows.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("notify@koboo.test", "secret1")
        val activity = launchOn("Hôtel de ville")
        val notify = activity.findViewById<Button>(R.id.buttonNotify)
        assertEquals("Aucun vélo disponible pour le moment", activity.findViewById<TextView>(R.id.textViewNbBike).text.toString())
        // The label is set once the notify state has loaded, and each click then flips it through
        // the server.
        waitUntil { notify.text == "Me prévenir" }
        notify.performClick()
        waitUntil { notify.text == "Ne plus me prévenir" }
        notify.performClick()
        waitUntil { notify.text == "Me prévenir" }

        activity.findViewById<Button>(R.id.buttonRefresh).performClick()
        // The refresh label turns into an ellipsis while the reload runs, then comes back.
        assertEquals("…", activity.findViewById<Button>(R.id.buttonRefresh).text)
        waitUntil { activity.findViewById<Button>(R.id.buttonRefresh).text == "Actualiser" }

        // With no active network the click is refused at once with a toast, without reaching the
        // server.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        notify.performClick()
        assertEquals("Pas de connexion réseau", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notifyMeWhenSignedOutShowsTheServersRefusal() {
        val activity = launchOn("Hôtel de ville")
        val notify = activity.findViewById<Button>(R.id.buttonNotify)
        waitUntil { notify.text == "Me prévenir" }
        notify.performClick()
        // Signed out, the server's refusal text and status reach the toast unchanged.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Sign in first (401)" }
    }

    @Test
    fun anUnavailableSiteSaysSo() {
        val activity = launchOn("Marché")
        assertEquals("Ce site est indisponible pour le moment", activity.findViewById<TextView>(R.id.texViewUnavailable).text.toString())
        // The unavailable layout has no rent buttons at all, rather than hidden ones.
        assertNull(activity.findViewById<View>(R.id.buttonRent1))

        // the screen's view is destroyed and made again, as on coming back to it
        val rent = activity.rent()
        // Detaching then attaching destroys and recreates the fragment's view, which must then
        // show the unavailable text again.
        activity.supportFragmentManager.beginTransaction().detach(rent).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(rent).commitNow()
        waitUntil { activity.findViewById<TextView>(R.id.texViewUnavailable).text.toString() == "Ce site est indisponible pour le moment" }
    }

    /**
     * Counts the days from today to five days ahead that are not Sundays. Starting on a Saturday,
     * the Saturday plus Monday to Thursday give 5. The day list must have that many buttons.
     */
    private fun openDaysInTheNextSix() = (0 until 6).count {
        Calendar.getInstance().apply { add(Calendar.DATE, it) }.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY
    }

    @Test
    fun aBookableSiteIsBookedAfterSigningIn() {
        val activity = launchOn("Plage")
        val rent = activity.rent()
        assertEquals(openDaysInTheNextSix(), activity.findViewById<RadioGroup>(R.id.radioGroupDayList).childCount)
        val adults = activity.findViewById<TextView>(R.id.textViewAdultNbBikesAvailable)
        // The per-type counts arrive from the server after the site is shown, hence the wait.
        waitUntil { adults.text == "Adulte (4 vélos disponibles)" }
        assertEquals("Enfant (2 vélos disponibles)", activity.findViewById<TextView>(R.id.textViewChildNbBikesAvailable).text.toString())
        activity.findViewById<EditText>(R.id.adultEditText).setText("3")
        // The price label follows the typed adult count.
        assertEquals("Prix pour 3 vélos", activity.findViewById<TextView>(R.id.textViewPriceForAmountOfBikes).text.toString())
        // The amount is formatted in the default locale, matching how the screen prints it.
        assertTrue(activity.texts().contains("1 h : ${String.format("%.2f", 9.0)} €"))

        // Booking while signed out opens the login screen. Its result is handed back to the main
        // activity, which then sends the booking.
        activity.findViewById<Button>(R.id.buttonBook).performClick()
        val login = follow(activity, ActivityLoginOrRegister::class.java)
        login.findViewById<EditText>(R.id.loginEmail).setText("book@koboo.test")
        login.findViewById<EditText>(R.id.loginPassword).setText("secret1")
        login.findViewById<Button>(R.id.buttonRegister).performClick()
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null)
        waitUntil { rent.dialog("dialog_bike_rent_bookable_rent_success") != null }
        // The loading dialog has been removed by the time the success dialog shows.
        assertNull(rent.dialog("dialog_bike_rent_bookable_rent_loading"))

        // the same day again: 1 adult bike is left
        activity.findViewById<Button>(R.id.buttonBook).performClick()
        // The server then refuses a second booking of three adult bikes on the same day.
        waitUntil { rent.dialog("dialog_error_not_enough_bike") != null }
    }

    @Test
    fun theTimeIsKeptWithinTheChosenWeekdaysBusinessHoursLessHalfAnHourAtClosing() {
        val activity = launchOn("Plage")
        val days = activity.findViewById<RadioGroup>(R.id.radioGroupDayList)
        (0 until days.childCount).map { days.getChildAt(it) as DatedRadioButton }
            .first { Calendar.getInstance().apply { add(Calendar.DATE, it.day) }.get(Calendar.DAY_OF_WEEK) in Calendar.MONDAY..Calendar.FRIDAY }
            .isChecked = true
        // A weekday is checked before the picker opens, because the allowed hours follow the
        // chosen day.
        val hour = activity.findViewById<Button>(R.id.hourButton)
        hour.performClick()
        waitUntil { activity.rent().childFragmentManager.findFragmentByTag("time_picker_dialog") != null }
        val picker = activity.rent().childFragmentManager.findFragmentByTag("time_picker_dialog") as TimePickerDialog
        // The hour and minute shown on the buttons must be a time the picker allows.
        assertFalse(picker.isOutOfRange(Timepoint(hour.text.toString().toInt(), activity.findViewById<Button>(R.id.minuteButton).text.toString().toInt())))
        // Bounds are inclusive. 9:00, 12:00 and 17:30 pass, while 8:59, 13:00 and 17:45 are
        // refused. So 13:00 falls between the morning and afternoon ranges, and 17:30 is the last
        // allowed time.
        assertEquals(listOf(true, false, false, true, false, true),
            listOf(8 to 59, 9 to 0, 12 to 0, 13 to 0, 17 to 30, 17 to 45).map { (h, m) -> picker.isOutOfRange(Timepoint(h, m)) })
    }

    @Test
    fun theBikeCountMustBeOneToFour() {
        val activity = launchOn("Plage")
        val rent = activity.rent()
        // A count of 0 gives the empty-count dialog.
        activity.findViewById<EditText>(R.id.adultEditText).setText("0")
        activity.findViewById<Button>(R.id.buttonBook).performClick()
        waitUntil { rent.dialog("dialog_bike_rent_nb_bike_empty") != null }
        // 3 adults plus 2 children make 5, above the maximum, which gives its own dialog.
        activity.findViewById<EditText>(R.id.adultEditText).setText("3")
        activity.findViewById<EditText>(R.id.childEditText).setText("2")
        activity.findViewById<Button>(R.id.buttonBook).performClick()
        waitUntil { rent.dialog("dialog_bike_rent_nb_bike_more_than_max") != null }
        // Neither refusal starts an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun bookingASiteTheServerDoesNotKnowOpensTheNoContainerDialog() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("gone@koboo.test", "secret1")
        val activity = launchOn("Plage")
        // The server forgets the site after the screen has loaded it, so the booking names a site
        // the server does not know.
        restartServerWithout("site-bookable")
        activity.findViewById<Button>(R.id.buttonBook).performClick()
        waitUntil { activity.rent().dialog("dialog_bike_rent_bookable_rent_error_no_container_found") != null }
    }
}
