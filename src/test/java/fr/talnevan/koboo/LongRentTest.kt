/*
 * Robolectric tests of the long-time rent flow, from the map screen to the card list. chooseOnMap
 * fills in the long-time site's choices on ActivityMain. openForm follows its book button to a
 * second ActivityMain holding FragmentLongRentForm, with the request in its intent, and sending
 * the form starts ActivityBankCardList, whose extras the tests check. signUp and stored drive
 * Firebase auth and database directly, to begin signed in with a profile and to read back what the
 * form wrote.
 */
package fr.talnevan.koboo

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import fr.talnevan.koboo.activity.ActivityBankCardList
import fr.talnevan.koboo.activity.ActivityLogin
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.fragment.FragmentLongRentForm
import fr.talnevan.koboo.model.CustomTypefaceSpan
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LongRentTest : AppTestBase() {

    /**
     * Whole euros with two decimals in the default locale, as the screens print amounts.
     */
    private fun price(euros: Int) = "${String.format("%.2f", euros.toDouble())} €"

    /** The form that the map screen's button opens. */
    private fun openForm(map: ActivityMain): ActivityMain {
        map.findViewById<Button>(R.id.buttonBook).performClick()
        // Waits for the form's view, since the tests look up its fields right after.
        return follow(map, ActivityMain::class.java).also { form -> waitUntil { form.form().view != null } }
    }

    private fun ActivityMain.form() = supportFragmentManager.findFragmentById(R.id.container) as FragmentLongRentForm

    /**
     * !! fails the test at once when the activity was started without a request.
     */
    private fun ActivityMain.request() = intent.getParcelableExtra<LongTimeBookRequest>(ActivityMain.EXTRA_REQUEST)!!

    private fun ActivityMain.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun signUp(email: String, user: User? = null) {
        FirebaseAuth.getInstance().run {
            createUserWithEmailAndPassword(email, "secret1")
            // When creation leaves no current user, the same email and password sign in instead.
            currentUser ?: signInWithEmailAndPassword(email, "secret1")
        }
        // The profile, when given, is written under users/ at the signed-in user's uid.
        user?.let { FirebaseDatabase.getInstance().reference.child("users").child(FirebaseAuth.getInstance().currentUser!!.uid).setValue(it) }
    }

    private fun stored(path: String): Any? {
        var value: Any? = null
        // value stays null unless onDataChange has run before addValueEventListener returns.
        FirebaseDatabase.getInstance().reference.child(path).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        return value
    }

    private val profile = User("renter@koboo.test", "Martin", "Léa", "0611223344", "35000", "1 rue de la Gare", "Rennes")

    @Test
    fun aLongTimeSiteTurnsTheChoicesIntoAnAvailableRequest() {
        val activity = chooseOnMap("1 an")
        // Position 1 of the duration list is 1 an, the duration chooseOnMap picked.
        waitUntil { activity.findViewById<RecyclerView>(R.id.rentDurationRecycler).findViewHolderForAdapterPosition(1)!!.itemView.isSelected }
        val electrical = activity.findViewById<View>(R.id.electricalBike)
        // 1 an offers only electric bikes, so that type is selected and locked, and the other type
        // is disabled.
        assertTrue(electrical.isSelected && !electrical.isClickable)
        assertFalse(activity.findViewById<View>(R.id.traditionalBike).isEnabled)
        // The year costs 600 €, paid now or in 12 instalments of 600 / 12 = 50 €.
        assertEquals("Total : ${price(600)}", activity.findViewById<TextView>(R.id.priceTextView).text.toString())
        assertEquals("Payer maintenant ${price(600)}", activity.findViewById<TextView>(R.id.immediatePaymentButton).text.toString())
        assertEquals("Payer en 12 mensualités de ${price(50)}", activity.findViewById<TextView>(R.id.monthlyPaymentButton).text.toString())
        val book = activity.findViewById<Button>(R.id.buttonBook)
        // Every choice is made and a bike is left, so the button is enabled and reads Finaliser.
        assertTrue(book.isEnabled)
        assertEquals("Finaliser", book.text)
        val request = openForm(activity).request()
        // The expected request is site-long and electrical, with both flags false: payment is not
        // monthly and a bike is available. startDate and duration are copied from the request
        // itself, because they depend on today and on the stub data.
        assertEquals(LongTimeBookRequest("site-long", request.startDate, request.duration, "ELECTRICAL", false, false), request)
        assertEquals("year-1", request.duration!!.id)
    }

    @Test
    fun withNoBikeLeftTheRequestGoesToTheWaitingListAndThePhoneDials() {
        // 1 mois with traditional bikes: no such bike is left, so the request becomes a
        // waiting-list one.
        val activity = chooseOnMap("1 mois", R.id.traditionalBike)
        val book = activity.findViewById<Button>(R.id.buttonBook)
        assertEquals("Liste d'attente", book.text)
        // A waiting-list request takes no payment, so the payment choice is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.paymentMethodLayout).visibility)
        val text = activity.findViewById<TextView>(R.id.unavailableBikeText).text as Spanned
        // The text has exactly one clickable span, covering the phone number, and clicking it
        // starts a dial intent.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("0299123456", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        link.onClick(activity.findViewById(R.id.unavailableBikeText))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        // The form receives the request flagged as a reservation.
        assertTrue(openForm(activity).request().isReservation)
    }

    @Test
    fun theWaitingListFormSendsOnlyAGoodRequestThenCloses() {
        val form = openForm(chooseOnMap("1 mois", R.id.traditionalBike))
        // The waiting-list form shows only last name, first name, phone and city; mail, zip code,
        // address, contract and password stay hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE),
            listOf(R.id.userLastName, R.id.userFirstName, R.id.userPhoneNumber, R.id.userCityName, R.id.userMail, R.id.userZipCodeName,
                R.id.userAddressName, R.id.contractCheckbox, R.id.userPassword).map { form.findViewById<View>(it).visibility })
        val send = form.findViewById<Button>(R.id.sendRequestButton)
        // Sending starts disabled, so a click does nothing. waitUntil { true } runs the looper
        // just once, so any reaction to the click would already show.
        assertFalse(send.isEnabled)
        send.performClick()
        waitUntil { true }
        assertEquals("M'inscrire sur la liste d'attente", send.text)
        form.type(R.id.userLastName, "Martin")
        form.type(R.id.userFirstName, "Léa")
        // Last name, first name and phone are enough to enable sending; city is not needed for
        // that.
        assertFalse(send.isEnabled)
        form.type(R.id.userPhoneNumber, "0611223344")
        assertTrue(send.isEnabled)
        form.type(R.id.userCityName, "Rennes")
        send.performClick()
        // A confirmation dialog shows, and dismissing it finishes the activity.
        waitUntil { form.form().dialog("dialog_waiting_user_send")?.dialog?.isShowing == true }
        form.form().dialog("dialog_waiting_user_send")!!.dismiss()
        waitUntil { form.isFinishing }
    }

    @Test
    fun aSignedInUserChecksTheFormAndBooks() {
        signUp(profile.email!!, profile)
        val form = openForm(chooseOnMap("1 an"))
        // Signed in, the form is a plain rent request, prefilled with the account's email and
        // without a password field.
        assertEquals("Demande de location", form.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(profile.email, form.findViewById<EditText>(R.id.userMail).text.toString())
        assertEquals(View.GONE, form.findViewById<View>(R.id.userPassword).visibility)

        val contract = form.findViewById<TextView>(R.id.contractText)
        val text = contract.text as Spanned
        val start = text.indexOf("contrat de location")
        assertEquals("J'accepte le contrat de location du site", text.toString())
        // The typeface span and the underline both start where contrat de location begins.
        assertEquals(listOf(start, start), listOf(CustomTypefaceSpan::class.java, UnderlineSpan::class.java).map { text.getSpanStart(text.getSpans(0, text.length, it).single()) })
        // Clicking the contract text starts an intent for the contract address.
        contract.performClick()
        assertEquals("http://127.0.0.1:8741/contract", shadowOf(form).nextStartedActivity.dataString)

        val invalid = form.findViewById<TextView>(R.id.invalideForm)
        val send = form.findViewById<Button>(R.id.sendRequestButton)
        // A blank last name counts as missing, so its error shows and sending is disabled. Once it
        // is fixed, the next missing item, the contract, is reported.
        form.type(R.id.userLastName, " ")
        assertEquals("Le nom est obligatoire", invalid.text.toString())
        assertFalse(send.isEnabled)
        form.type(R.id.userLastName, "Martin")
        assertEquals("Vous devez accepter le contrat de location", invalid.text.toString())
        form.findViewById<View>(R.id.contractCheckbox).performClick()
        assertTrue(send.isEnabled && invalid.visibility == View.GONE)

        // Mail and city are changed before sending; the account and the stored profile must both
        // follow.
        form.type(R.id.userMail, "lea@koboo.test")
        form.type(R.id.userCityName, "Brest")
        send.performClick()
        waitUntil { shadowOf(form).peekNextStartedActivity() != null }
        val cards = follow(form, ActivityBankCardList::class.java).intent
        // The card list gets the booking's client secret, which begins with secret_ and the book
        // id. It also gets one bike, the site and the long-time type.
        assertTrue(cards.getStringExtra("client_secret")!!.startsWith("secret_${cards.getStringExtra("book_id")}"))
        assertEquals(listOf(1, "site-long", "TYPE_LONG_TIME"), listOf(cards.getIntExtra("nb_bikes", 0), cards.getStringExtra("site_id"), cards.getStringExtra("site_type")))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("lea@koboo.test", FirebaseAuth.getInstance().currentUser!!.email)
        // Only the email and city keys of the stored profile are compared.
        assertEquals(mapOf("email" to "lea@koboo.test", "city" to "Brest"), (stored("users/$uid") as Map<*, *>).filterKeys { it == "email" || it == "city" })

        // the one electric bike is taken: the server refuses, the toast says so
        send.performClick()
        // The toast shows only its prefix, with nothing after it.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Une erreur est survenue : " }
    }

    @Test
    fun monthlyPaymentHandsThePostedDataOnWithNoCall() {
        // Monthly payment makes no booking call. The card list gets an empty book id, no client
        // secret, and the posted data as text.
        signUp(profile.email!!, profile)
        val form = openForm(chooseOnMap("1 an", monthly = true))
        form.findViewById<View>(R.id.contractCheckbox).performClick()
        form.findViewById<Button>(R.id.sendRequestButton).performClick()
        waitUntil { shadowOf(form).peekNextStartedActivity() != null }
        val cards = follow(form, ActivityBankCardList::class.java).intent
        assertEquals("", cards.getStringExtra("book_id"))
        assertNull(cards.getStringExtra("client_secret"))
        // The check matches the text a Kotlin data class prints for an isMonthlyPayment property.
        assertTrue(cards.getStringExtra("post_data")!!.contains("isMonthlyPayment=true"))
    }

    @Test
    fun aNetworkFailureShowsTheSnackbar() {
        signUp(profile.email!!, profile)
        val form = openForm(chooseOnMap("1 an"))
        form.findViewById<View>(R.id.contractCheckbox).performClick()
        // The server stops after the form has loaded, so only the send fails, and its message
        // shows in the form's view tree.
        server.stop()
        form.findViewById<Button>(R.id.sendRequestButton).performClick()
        waitUntil { form.texts().contains("Pas de connexion réseau") }
    }

    @Test
    fun aNewUserRegistersThenBooks() {
        val map = chooseOnMap("1 an", monthly = true)
        val form = openForm(map)
        // Signed out, the form registers the account and books in the same send.
        assertEquals("Inscription et demande de location", form.findViewById<TextView>(R.id.title).text.toString())
        val already = form.findViewById<TextView>(R.id.alreadyRegister).text as Spanned
        // The underline reaches the end of the already-registered text.
        assertEquals(already.length, already.getSpanEnd(already.getSpans(0, already.length, UnderlineSpan::class.java).single()))
        listOf(R.id.userLastName to "Martin", R.id.userFirstName to "Léa", R.id.userPhoneNumber to "0611223344", R.id.userMail to "new@koboo.test",
            R.id.userPassword to "secret1", R.id.userConfirmPassword to "secret1").forEach { (id, text) -> form.type(id, text) }
        form.findViewById<View>(R.id.contractCheckbox).performClick()
        form.findViewById<Button>(R.id.sendRequestButton).performClick()
        waitUntil { shadowOf(form).peekNextStartedActivity() != null }
        follow(form, ActivityBankCardList::class.java)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("new@koboo.test", FirebaseAuth.getInstance().currentUser!!.email)
        // The new profile is stored under users/ at the new uid.
        assertEquals("Martin", (stored("users/$uid") as Map<*, *>)["lastname"])
        // The new user's role is 0, compared as a Double.
        assertEquals(0.0, stored("roles/$uid"))
        assertTrue("no listener stays on the whole database", FirebaseDatabase.listeners.none { (path, _) -> path.isEmpty() })

        // a second account on this device: its push token is already registered (409), and it books all the same
        FirebaseAuth.getInstance().signOut()
        // The second form is opened from the same map screen, with the same choices.
        val second = openForm(map)
        listOf(R.id.userLastName to "Durand", R.id.userFirstName to "Paul", R.id.userMail to "paul@koboo.test",
            R.id.userPassword to "secret2", R.id.userConfirmPassword to "secret2").forEach { (id, text) -> second.type(id, text) }
        second.findViewById<View>(R.id.contractCheckbox).performClick()
        second.findViewById<Button>(R.id.sendRequestButton).performClick()
        waitUntil { shadowOf(second).peekNextStartedActivity() != null }
        follow(second, ActivityBankCardList::class.java)
    }

    @Test
    fun alreadyRegisteredSignsInAndSwitchesToTheSignedInForm() {
        signUp(profile.email!!, profile)
        FirebaseAuth.getInstance().signOut()
        val form = openForm(chooseOnMap("1 an"))
        // Already registered opens a login screen without a register button.
        form.findViewById<View>(R.id.alreadyRegister).performClick()
        val login = follow(form, ActivityLogin::class.java)
        assertEquals(View.GONE, login.findViewById<View>(R.id.buttonRegister).visibility)
        login.findViewById<EditText>(R.id.loginEmail).setText(profile.email)
        login.findViewById<EditText>(R.id.loginPassword).setText("secret1")
        login.findViewById<View>(R.id.buttonLogin).performClick()
        waitUntil { login.isFinishing }
        // The login result is handed back to the form, which then switches to the signed-in title
        // and fills in the stored profile.
        shadowOf(form).receiveResult(login.intent, shadowOf(login).resultCode, null)
        waitUntil { form.findViewById<TextView>(R.id.title).text.toString() == "Demande de location" }
        assertEquals(View.GONE, form.findViewById<View>(R.id.userPassword).visibility)
        assertEquals(profile.lastname, form.findViewById<EditText>(R.id.userLastName).text.toString())
    }
}
