/*
 * Checks app rules under Robolectric: picking times within up to two ranges, long-rent prices and
 * month counts, and LongRentRequestViewModel's form checks and push-token handling. The view model
 * gets a Retrofit KobooApi and a TokenAnswer that replays one fixed postPushToken result, so each
 * test chooses the server outcome. FirebaseAuth and FirebaseDatabase each give one shared
 * instance. settle idles the main looper until a request ends.
 */
package fr.talnevan.koboo

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.wdullaer.materialdatetimepicker.time.Timepoint
import fr.talnevan.koboo.fragment.FragmentLongRentForm.Companion.VLDFormState
import fr.talnevan.koboo.model.LongLocationDuration
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.User
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.rest.model.PostBookableBook
import fr.talnevan.koboo.rest.model.PostLongBookableBook
import fr.talnevan.koboo.rest.model.PostTokenFirebase
import fr.talnevan.koboo.view.DoubleRangeTimePointLimiter
import fr.talnevan.koboo.view.DoubleRangeTimePointLimiter.TimeRange
import fr.talnevan.koboo.viewmodel.LongRentRequestViewModel
import fr.talnevan.koboo.viewmodel.LongRentRequestViewModel.ViewState
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Seconds are zero, so every comparison below is on hour and minute.
     */
    private fun time(hour: Int, minute: Int) = Timepoint(hour, minute, 0)

    @Test
    fun theTimeLimiterKeepsToItsRangesAndRoundsToTheNearestBound() {
        // The ranges are 9:00–12:00 and 14:00–17:30. The next two asserts show the end is
        // inclusive: 12:00 passes and 12:01 fails.
        val limiter = DoubleRangeTimePointLimiter(TimeRange(time(9, 0), time(12, 0)), TimeRange(time(14, 0), time(17, 30)))
        assertFalse(limiter.isOutOfRange(time(12, 0), 1, Timepoint.TYPE.MINUTE))
        assertTrue(limiter.isOutOfRange(time(12, 1), 1, Timepoint.TYPE.MINUTE))
        // At HOUR resolution only the hour counts. Hour 13 lies in neither range, while 17:45
        // passes because hour 17 meets 14:00–17:30.
        assertTrue(limiter.isOutOfRange(time(13, 0), 0, Timepoint.TYPE.HOUR))
        assertFalse(limiter.isOutOfRange(time(17, 45), 0, Timepoint.TYPE.HOUR))
        // Times go to the closer bound. 12:50 is 50 minutes from 12:00 and 70 from 14:00, so it
        // becomes 12:00; 13:10 is the reverse, so it becomes 14:00. 6:00 and 22:00 clamp to 9:00
        // and 17:30, and 10:15 stays.
        assertEquals(listOf(time(12, 0), time(14, 0), time(9, 0), time(17, 30), time(10, 15)),
            listOf(time(12, 50), time(13, 10), time(6, 0), time(22, 0), time(10, 15)).map { limiter.roundToNearest(it, null, Timepoint.TYPE.MINUTE) })
        assertFalse(limiter.isAmDisabled || limiter.isPmDisabled)

        // With no afternoon range the PM half is disabled and 15:00 falls back to 11:30. With no
        // range at all, a time stays as it is.
        val morningOnly = DoubleRangeTimePointLimiter(TimeRange(time(9, 0), time(11, 30)), null)
        assertTrue(morningOnly.isPmDisabled)
        assertEquals(time(11, 30), morningOnly.roundToNearest(time(15, 0), null, Timepoint.TYPE.MINUTE))
        assertEquals(time(15, 0), DoubleRangeTimePointLimiter(null, null).roundToNearest(time(15, 0), null, Timepoint.TYPE.MINUTE))
    }

    @Test
    fun theRequestPricesByBikeTypeAndCountsMonths() {
        val year = LongLocationDuration().apply {
            count = 2; type = "year"; price_electrical = 120000; price_mechanical = 60000; monthly_price_electrical = 5000
        }
        val request = LongTimeBookRequest(duration = year, bikeType = "ELECTRICAL")
        // price(false) is the one-off price and price(true) the monthly one, both for the
        // request's bike type.
        assertEquals(listOf(120000, 5000), listOf(request.price(false), request.price(true)))
        // TRADITIONAL takes mechanical prices. No monthly mechanical price is set, so price(true)
        // is null, as is any price without a bike type.
        assertEquals(60000, request.copy(bikeType = "TRADITIONAL").price(false))
        assertNull(request.copy(bikeType = "TRADITIONAL").price(true))
        assertNull(request.copy(bikeType = null).price(false))
        // monthCount turns 2 years into 24, 3 months into 3 and 3 weeks into 1.
        assertEquals(listOf(24, 3, 1), listOf(year.monthCount(), LongLocationDuration().apply { count = 3; type = "month" }.monthCount(),
            LongLocationDuration().apply { count = 3; type = "week" }.monthCount()))
    }

    /**
     * The RxJava2 call adapter lets its calls return Observables; the base URL is the local host.
     */
    private val kobooApi = Retrofit.Builder().baseUrl("http://localhost/").addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(KobooApi::class.java)

    /** The server's answers to a push token; nothing else is asked of it here. */
    private class TokenAnswer(private val answer: Result<ResponseBody>) : KobooApiLogged {
        // Gives the same Result on each call, so a test picks either a response or an I/O error.
        override fun postPushToken(postTokenFirebase: PostTokenFirebase) = Observable.just(answer)
        override fun getSubscription(siteId: String) = throw UnsupportedOperationException()
        override fun postSubscription(siteId: String) = throw UnsupportedOperationException()
        override fun deleteSubscription(siteId: String) = throw UnsupportedOperationException()
        override fun postBookableBook(postBookableBook: PostBookableBook) = throw UnsupportedOperationException()
        override fun postLongBookableBook(postLongBookableBook: PostLongBookableBook) = throw UnsupportedOperationException()
    }

    /**
     * Polls for up to five seconds while the state is null or WaitingRequest. On timeout it
     * returns the last state seen.
     */
    private fun LongRentRequestViewModel.settle(): ViewState? {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end && (viewState.value == null || viewState.value == ViewState.WaitingRequest)) {
            // Runs tasks posted to the main looper; the sleep lets other threads post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return viewState.value
    }

    @Test
    fun checkFormReportsTheFirstBadFieldAndAsksNoPasswordOfALoadedUser() {
        val viewModel = LongRentRequestViewModel(kobooApi, TokenAnswer(Result.error(IOException())))
        // The arguments are email, password, confirmation, last name, first name and contract box.
        // Each row fixes one more field, which shows the order of the checks and that a name of
        // only spaces counts as missing.
        assertEquals(
            listOf(VLDFormState.MissingLastName, VLDFormState.MissingFirstName, VLDFormState.EmailInvalid, VLDFormState.PasswordInvalid,
                VLDFormState.PasswordConfirmationInvalid, VLDFormState.ContractNotChecked, VLDFormState.Valid),
            listOf(
                viewModel.checkForm("", "", "", " ", "", false),
                viewModel.checkForm("", "", "", "Martin", " ", false),
                viewModel.checkForm("lea@", "", "", "Martin", "Léa", false),
                viewModel.checkForm("lea@koboo.test", " ", " ", "Martin", "Léa", false),
                viewModel.checkForm("lea@koboo.test", "secret1", "secret2", "Martin", "Léa", false),
                viewModel.checkForm("lea@koboo.test", "secret1", "secret1", "Martin", "Léa", false),
                viewModel.checkForm("lea@koboo.test", "secret1", "secret1", "Martin", "Léa", true)
            )
        )
        // The arguments are last name, first name and phone. A blank phone or an empty first name
        // fails.
        assertEquals(listOf(false, false, true), listOf(viewModel.checkWaitingForm("Martin", "Léa", " "),
            viewModel.checkWaitingForm("Martin", "", "06"), viewModel.checkWaitingForm("Martin", "Léa", "06")))

        val auth = FirebaseAuth.getInstance()
        // Creating the account also signs it in; the next line needs currentUser to be set once
        // this returns.
        auth.createUserWithEmailAndPassword("loaded@koboo.test", "secret1")
        FirebaseDatabase.getInstance().reference.child("users/${auth.currentUser!!.uid}").setValue(User(email = "loaded@koboo.test"))
        viewModel.getUserFromFirebaseData(auth)
        // A loaded user passes with empty password fields. The assertion expects the load to be
        // done without idling the looper.
        assertEquals(VLDFormState.Valid, viewModel.checkForm("lea@koboo.test", "", "", "Martin", "Léa", true))
    }

    @Test
    fun aRefusedPushTokenSignsOutAndReportsMessageAndCode() {
        val json = MediaType.get("application/json")
        // A 400 with a JSON message gives "message (code)", a 403 with a non-JSON body gives an
        // empty message, and an I/O failure gives NetworkError.
        val answers = listOf(
            Result.response<ResponseBody>(Response.error(400, ResponseBody.create(json, """{"message":"Invalid token"}"""))) to ViewState.RequestError("Invalid token (400)"),
            Result.response<ResponseBody>(Response.error(403, ResponseBody.create(json, "oops"))) to ViewState.RequestError(" (403)"),
            Result.error<ResponseBody>(IOException("down")) to ViewState.NetworkError
        )
        // Each pass gets a new view model and a new email, since the auth instance is shared
        // across passes.
        answers.forEachIndexed { index, (answer, expected) ->
            val auth = FirebaseAuth.getInstance()
            val viewModel = LongRentRequestViewModel(kobooApi, TokenAnswer(answer))
            viewModel.initRequestData(LongTimeBookRequest(siteId = "site-long", bikeType = "ELECTRICAL"))
            viewModel.registerAndSendBookRequest(auth, "token$index@koboo.test", "secret1", "secret1", "Martin", "Léa", "06", "35000", "", "Rennes", true, "")
            assertEquals(expected, viewModel.settle())
            // Every failure must leave no user signed in.
            assertNull(auth.currentUser)
        }
    }
}
