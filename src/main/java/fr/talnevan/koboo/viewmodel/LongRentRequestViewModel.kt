/*
 * Drives a long-rental form by loading the signed-in user's profile from Firebase Realtime
 * Database, validating input, creating or updating the Firebase account and profile, registering
 * the push token with the API and then posting either a long booking or a waiting-list entry. Each
 * outcome reaches the screen as a ViewState posted on viewState, often from Firebase or Rx
 * callbacks. Two fields carry state between calls: longTimeBookRequest, set by initRequestData,
 * and user, set by getUserFromFirebaseData or saveUserDataToFirebase. Booking needs the request
 * and the user to be set first, so initRequestData and getUserFromFirebaseData are expected before
 * a send method. Rx subscriptions are collected in oneTimeDisposable and cleared in onCleared.
 */
package fr.talnevan.koboo.viewmodel

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import fr.talnevan.koboo.fragment.FragmentLongRentForm.Companion.VLDFormState
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.User
import fr.talnevan.koboo.model.geovelo.BikeType
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.talnevan.koboo.rest.model.PostLongBookableBook
import fr.talnevan.koboo.rest.model.PostTokenFirebase
import fr.talnevan.koboo.rest.model.PostWaitingUser
import fr.talnevan.koboo.rest.model.ResponsePostLongBook
import fr.talnevan.koboo.rest.model.ResponseWaitingUser
import fr.openium.kotlintools.ext.toUnixTimestamp
import fr.openium.rxtools.ext.fromIOToMain
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava2.Result
import timber.log.Timber

class LongRentRequestViewModel(
    private val kobooApi: KobooApi,
    private val kobooApiLogged: KobooApiLogged
): ViewModel() {

    /**
     * Request chosen on the previous screen; while null, the private sendBookRequest posts
     * RequestError and sendWaitingListRequest does nothing.
     */
    private var longTimeBookRequest: LongTimeBookRequest? = null
    /**
     * Cached profile of the signed-in account; while null the public sendBookRequest does nothing
     * and checkForm also demands password fields, as for a new account.
     */
    private var user: User? = null

    /**
     * Written only with postValue so Firebase and Rx callbacks can update it from any thread; if
     * several values are posted before the main thread runs, observers see only the last.
     */
    val viewState = MutableLiveData<ViewState>()

    /**
     * Holds the API subscriptions so their results are not delivered after the ViewModel is
     * cleared.
     */
    protected var oneTimeDisposable = CompositeDisposable()
    /**
     * Last profile listener registered by getUserFromFirebaseData; it removes itself after its
     * first data event.
     */
    var listener: ValueEventListener? = null

    override fun onCleared() {
        super.onCleared()
        // Disposes pending API calls; Firebase listeners and tasks are not touched here.
        oneTimeDisposable.clear()
    }

    fun initRequestData(longTimeBookRequest: LongTimeBookRequest) {
        this.longTimeBookRequest = longTimeBookRequest
    }

    /**
     * Chooses the shortest path by comparing the form with the cached user: a changed email goes
     * through updateUserEmailAddress, any other changed field goes through saveUserDataToFirebase,
     * and an unchanged profile books directly. For example, if only city differs, the profile is
     * rewritten, the token posted and then the booking sent. Nothing is posted when the contract
     * is unchecked or user is null.
     */
    fun sendBookRequest(authFirebase: FirebaseAuth, email: String, lastname: String, firstname: String, phone: String, zip: String, address: String, city: String, contractChecked: Boolean, stripeToken: String) {


        if (contractChecked && user != null) {
            viewState.postValue(ViewState.WaitingRequest)


            // Email is tested first because it needs a Firebase Auth update, after which all the
            // other fields are saved anyway.
            if(user!!.email != email) {
                updateUserEmailAddress(authFirebase, email, firstname, lastname, phone, zip, address, city, stripeToken)

            } else if (user!!.lastname != lastname || user!!.firstname != firstname || user!!.mobile != phone || user!!.zipCode != zip || user!!.address != address || user!!.city != city) {
                saveUserDataToFirebase(authFirebase, firstname, lastname, phone, zip, address, city, stripeToken)

            } else {
                sendBookRequest(contractChecked, stripeToken)
            }
        }
    }



    private fun updateUserEmailAddress(authFirebase: FirebaseAuth, email: String, firstname: String, lastname: String, phone: String, zip: String, address: String, city: String, stripe: String) {

        // A missing signed-in user or a null task both end in RequestError with an empty message.
        authFirebase.currentUser?.let { fUser ->
            fUser.updateEmail(email)?.addOnCompleteListener(OnCompleteListener<Void?> { task ->
                if (task.isSuccessful) {
                    saveUserDataToFirebase(authFirebase, firstname, lastname, phone, zip, address, city, stripe)
                } else {
                    viewState.postValue(ViewState.RequestError(""))
                }
            })  ?: viewState.postValue(ViewState.RequestError(""))
        } ?: viewState.postValue(ViewState.RequestError(""))

    }

    /**
     * Acts only for non-reservation requests with a loaded user and a checked contract; otherwise,
     * with a request present, it posts nothing. Monthly payment hands the built payload to the
     * view, while one-off payment fetches the instance ID token, posts it and then posts the
     * booking.
     */
    private fun sendBookRequest(contractChecked: Boolean, stripe: String) {
        if (longTimeBookRequest != null) {
            if (!longTimeBookRequest!!.isReservation && user != null && contractChecked) {
                viewState.postValue(ViewState.WaitingRequest)
                longTimeBookRequest!!.apply {

                    // Missing fields fall back to an empty id or a 0L timestamp; electrical is
                    // true only when bikeType equals the name string of BikeType.ELECTRICAL.
                    val data = PostLongBookableBook(
                        startStationPoiId = siteId ?: "",
                        bookingDate = startDate?.toUnixTimestamp() ?: 0L ,
                        duration = this.duration?.id ?: "",
                        isMonthlyPayment = this.isPaiedMonthly,
                        payOnSiteCCToken = stripe,
                        electrical = bikeType == BikeType.ELECTRICAL.name
                    )

                    // For monthly payment no API call is made here, so LongBookSend carries
                    // postData and a null response.
                    if(isPaiedMonthly) {
                        viewState.postValue(ViewState.LongBookSend(response = null, postData = data, isPaidMonthly = true))
                    } else {
                        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                viewState.postValue(ViewState.RequestError(task.exception?.message ?: ""))
                                return@addOnCompleteListener
                            }

                            val token = task.result?.token
                            val postTokenFirebase = PostTokenFirebase(token = token)
                            // Because postPushToken emits a Result rather than failing, a rejected
                            // token post still lets flatMap send the booking.
                            kobooApiLogged.postPushToken(postTokenFirebase)
                                .flatMap {
                                    kobooApiLogged.postLongBookableBook(data)
                                }
                                .fromIOToMain()
                                .subscribe(

                                    { result : Result<ResponsePostLongBook> ->

                                        if (!result.isError && result.response()?.body() != null) {
                                            // An HTTP error status gives isError false, a null
                                            // body and a null error(), so it ends in RequestError
                                            // with an empty message.
                                            viewState.postValue(ViewState.LongBookSend(response = result.response()!!.body()!!, postData = null, isPaidMonthly = false))
                                        } else {
                                            // Transport failures arrive as IOException inside the
                                            // Result and are shown as NetworkError rather than a
                                            // message.
                                            if (result.error() is IOException) {
                                                viewState.postValue(ViewState.NetworkError)
                                            } else {
                                                viewState.postValue(ViewState.RequestError(result.error()?.message ?: ""))
                                            }
                                        }

                                    }, {
                                        // Reached only by exceptions outside the Result wrapper,
                                        // such as one thrown while building the chained call.
                                        viewState.postValue(ViewState.RequestError(it.message ?: ""))
                                        Timber.e(it)
                                    }
                                ).addTo(oneTimeDisposable)
                        }
                    }

                }
            }

        } else {
            viewState.postValue(ViewState.RequestError(""))
        }


    }

    /**
     * Works only for reservation requests with non-blank names and phone; when either test fails,
     * no state is posted and no spinner is shown.
     */
    fun sendWaitingListRequest(lastname: String, firstname: String, phone: String,city: String) {

        if (longTimeBookRequest != null && longTimeBookRequest!!.isReservation && checkWaitingForm(lastname, firstname, phone)) {
            viewState.postValue(ViewState.WaitingRequest)
            longTimeBookRequest!!.apply {

                kobooApi
                    .postWaitingUser(
                        siteId = this.siteId ?: "",
                        duration = this.duration?.id ?: "",
                        postWaitingUser = PostWaitingUser(
                            lastname,
                            firstname,
                            phone,
                            this.startDate?.toUnixTimestamp() ?: 0L,
                            city
                        )
                    )
                    .fromIOToMain()
                    .subscribe(
                        { result ->

                            if (!result.isError && result.response()?.body() != null) {
                                viewState.postValue(ViewState.WaitingReservationSend(response = result.response()!!.body()!!))
                            } else {
                                if (result.error() is IOException) {
                                    viewState.postValue(ViewState.NetworkError)
                                } else {
                                    viewState.postValue(ViewState.RequestError(result.error()?.message ?: ""))
                                }
                            }


                        }, {
                            viewState.postValue(ViewState.RequestError(it.message ?: ""))
                            Timber.e(it)
                        }
                    )
                    .addTo(oneTimeDisposable)

            }

        }


    }

    /**
     * Full sign-up path: the form is validated, the Firebase account created, then the profile
     * saved, the token posted and the booking sent through saveUserDataToFirebase and postToken. A
     * non-Valid form posts nothing here.
     */
    fun registerAndSendBookRequest(authFirebase: FirebaseAuth, email: String, password: String, confirmPassword: String, lastname: String, firstname: String, phone: String, zip: String, address: String, city: String, contractChecked: Boolean, stripeToken: String) {

        val validationForm = checkForm(
            email = email,
            pass = password,
            confPass = confirmPassword,
            firstname = firstname,
            lastname = lastname,
            contractChecked = contractChecked
        )


        if (validationForm == VLDFormState.Valid) {
            viewState.postValue(ViewState.WaitingRequest)


            authFirebase.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener { taskCreation ->
                    if (taskCreation.isSuccessful) {
                        Timber.d("SUCCESS CREATE FIREBASE")

                        saveUserDataToFirebase(authFirebase, firstname, lastname, phone, zip, address, city, stripeToken)
                    } else {
                        viewState.postValue( ViewState.RequestError(taskCreation.exception?.message ?: ""))
                    }
                }

        }
    }

    /**
     * City is not required for the waiting list.
     */
    fun checkWaitingForm(lastname: CharSequence, firstname: CharSequence, phone: CharSequence): Boolean {
        return phone.isNotBlank() && lastname.isNotBlank() && firstname.isNotBlank()
    }

    /**
     * The first failing check wins, so a blank last name and a bad email give MissingLastName;
     * password checks apply only while user is null.
     */
    fun checkForm(email: CharSequence, pass: CharSequence, confPass: CharSequence, lastname: CharSequence, firstname: CharSequence, contractChecked: Boolean) =
        when {
            lastname.isBlank()                              -> VLDFormState.MissingLastName
            firstname.isBlank()                             -> VLDFormState.MissingFirstName
            !Patterns.EMAIL_ADDRESS.matcher(email).matches()-> VLDFormState.EmailInvalid
            user == null && pass.isBlank()                  -> VLDFormState.PasswordInvalid
            user == null && pass.toString() != confPass.toString() -> VLDFormState.PasswordConfirmationInvalid
            !contractChecked                                -> VLDFormState.ContractNotChecked
            else                                            -> VLDFormState.Valid
        }

    /**
     * Performs a one-shot read of users/<uid>, because the listener detaches after its first
     * onDataChange. A snapshot that does not map to User leaves user unchanged and posts nothing;
     * with no signed-in user, UserInfoLoaded(null) is posted at once.
     */
    fun getUserFromFirebaseData(authFirebase: FirebaseAuth) {
        authFirebase.currentUser?.let { fUser ->
            val dbFirebase = FirebaseDatabase.getInstance().reference
            listener = object : ValueEventListener {

                override fun onCancelled(databaseError: DatabaseError) {
                    Timber.d("onCancelled " + databaseError)
                    user = null
                    viewState.postValue(ViewState.UserInfoLoaded(user = null))
                }

                override fun onDataChange(snapshot: DataSnapshot) {

                    Timber.d("onDataChange " + snapshot.key + " " + snapshot.value)
                    snapshot.getValue(User::class.java)?.let {

                        user = it
                        viewState.postValue(ViewState.UserInfoLoaded(user = it))
                    }
                    // Detaching makes later profile changes invisible until this method is called
                    // again.
                    dbFirebase.child("users").child(fUser.uid).removeEventListener(this)
                }

            }

            dbFirebase.child("users").child(fUser.uid).addValueEventListener(listener!!)

        } ?: run {
            user = null
            viewState.postValue(ViewState.UserInfoLoaded(user = null))
        }
    }

    /**
     * Writes the profile under users/<uid> using the Auth email, sets roles/<uid> to 0, caches the
     * profile and then continues with postToken. The listener on the database root only removes
     * itself on its first data event.
     */
    private fun saveUserDataToFirebase(authFirebase: FirebaseAuth, firstname: String, lastname: String, phone: String, zip: String, address: String, city: String, stripe: String) {
        authFirebase.currentUser?.let {
            val dbFirebase = FirebaseDatabase.getInstance().reference
            dbFirebase.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    dbFirebase.removeEventListener(this)
                }
            })
            val userFirebase = User(
                email = it.email,
                lastname = lastname,
                firstname = firstname,
                mobile = phone,
                zipCode = zip,
                address = address,
                city = city
            )

            // Neither write is awaited, so postToken runs whatever their outcome and a failed
            // write is not reported.
            dbFirebase.child("users").child(it.uid).setValue(userFirebase)
            dbFirebase.child("roles").child(it.uid).setValue(0)
            // Caching at once means later comparisons in sendBookRequest and checkForm treat the
            // account as existing.
            user = userFirebase

            postToken(authFirebase, stripe)
        } ?: viewState.postValue( ViewState.RequestError(""))
    }

    /**
     * Posts the device token; on success, or on 409, it reloads the profile and sends the booking,
     * otherwise it signs out and reports the error.
     */
    private fun postToken(authFirebase: FirebaseAuth, stripe: String) {
        authFirebase.currentUser?.let {

            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    viewState.postValue(ViewState.RequestError(task.exception?.message ?: ""))
                    return@addOnCompleteListener
                }

                val token = task.result?.token
                val postTokenFirebase = PostTokenFirebase(token = token)

                oneTimeDisposable.add(
                    kobooApiLogged.postPushToken(postTokenFirebase)
                        .fromIOToMain().subscribe({ result ->

                            // 409: the token is already registered
                            if (result.response()?.isSuccessful == true || result.response()?.code() == 409) {
                                getUserFromFirebaseData(authFirebase)
                                // Passing true holds because each path into here already required
                                // the contract: the public sendBookRequest checks it and
                                // registerAndSendBookRequest goes through checkForm.
                                sendBookRequest(true, stripe)
                            } else {
                                // Signing out after a rejected token post means a freshly created
                                // account is left signed out.
                                authFirebase.signOut()

                                result.error()?.let { Timber.e(it) }

                                if (result.error() is IOException) {
                                    viewState.postValue(ViewState.NetworkError)
                                } else {
                                    val errorMessage = getError(result)
                                    viewState.postValue( ViewState.RequestError(errorMessage))
                                }
                            }
                        }, {
                            Timber.e(it)
                            viewState.postValue( ViewState.RequestError(it.message ?: ""))
                        })
                )
            }

        } ?: viewState.postValue( ViewState.RequestError(""))
    }


    /**
     * Builds "message (code)" from a JSON error body; a body with message "Full" and status 400
     * gives "Full (400)", an unreadable body gives " (400)", and no response gives " ()".
     */
    private fun getError(result: Result<ResponseBody>): String {
        result.error()?.let { Timber.e(it) }

        val errorMessage = try {
            val converter = GsonBuilder().create()
            // Any failure here, including a null body or one that does not parse, falls back to an
            // empty message.
            converter.fromJson(result.response()?.errorBody()?.string(), ErrorResponse::class.java).message ?: ""
        } catch (exception: Exception) {
            ""
        }

        return String.format("%s (%s)", errorMessage, result.response()?.code()?.toString() ?: "")
    }

    /**
     * States the screen renders; LongBookSend carries the server response for one-off payment or
     * the unsent payload for monthly payment.
     */
    sealed class ViewState {
        data class UserInfoLoaded(val user: User?) : ViewState()
        object WaitingRequest                      : ViewState()
        data class WaitingReservationSend(val response: ResponseWaitingUser) : ViewState()
        data class LongBookSend(val response: ResponsePostLongBook?, val postData: PostLongBookableBook?, val isPaidMonthly:Boolean) : ViewState()
        object NetworkError: ViewState()
        data class RequestError(val message: String): ViewState()

    }
}
