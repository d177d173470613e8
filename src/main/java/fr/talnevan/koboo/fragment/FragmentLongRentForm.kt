/*
 * Shows a long-term rental form set up from a LongTimeBookRequest passed in the fragment
 * arguments. The form has two modes chosen by isReservation: a short waiting-list request, or a
 * booking with a contract link, a price reminder and, when nobody is signed in, account
 * registration. The view model's viewState LiveData drives the screen: button animation, filling
 * in the user's fields, showing a confirmation dialog or moving on to the bank card list. Button
 * enabling comes from RxBinding text and checkbox streams merged with combineLatest and checked by
 * the view model.
 */
package fr.talnevan.koboo.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.style.UnderlineSpan
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import com.binaryfork.spanny.Spanny
import com.github.salomonbrys.kodein.instance
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jakewharton.rxbinding2.widget.RxTextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityLogin
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.dialog.DialogWaitingUserSend
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.ext.centToEuroPrice
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.talnevan.koboo.model.CustomTypefaceSpan
import fr.talnevan.koboo.model.DurationUnit
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.User
import fr.talnevan.koboo.rest.model.PostLongBookableBook
import fr.talnevan.koboo.rest.model.ResponsePostLongBook
import fr.talnevan.koboo.rest.model.ResponseWaitingUser
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.talnevan.koboo.viewmodel.LongRentRequestViewModel
import fr.openium.kotlintools.ext.applicationContext
import fr.openium.kotlintools.ext.getColorCompat
import fr.openium.kotlintools.ext.gone
import fr.openium.kotlintools.ext.show
import fr.openium.kotlintools.ext.snackbar
import fr.openium.rxtools.ext.fromIOToMain
import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_long_rent_form.*
import timber.log.Timber

class FragmentLongRentForm : AbstractFragmentLogged() {

    /**
     * Assigned in onActivityCreated; every other method that touches it, including
     * onActivityResult, relies on that having run first.
     */
    private lateinit var viewModel: LongRentRequestViewModel

    /**
     * Resolved through Kodein and passed to ViewModelProvider so the view model can be built with
     * its dependencies.
     */
    private val factory: ViewModelFactory by instance()

    override fun getLayoutId() = R.layout.fragment_long_rent_form

    /**
     * Stays true until displayFragmentArgs reads the request, so a fragment created without
     * arguments keeps the waiting-list defaults and configures no form.
     */
    private var isReservation = true

    /**
     * Resolved through Kodein by the "stripetoken" tag; passed to the register and send calls and
     * to the one-off payment path of onLongBookSend.
     */
    private val stripeToken: String by instance("stripetoken")

    /**
     * The observer is attached before any request so no state is missed, and the arguments are
     * read before the user load so that isReservation is set when displayLoggedUserInfo branches
     * on it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this, factory).get(LongRentRequestViewModel::class.java)

        observeViewState()

        displayFragmentArgs()

        viewModel.getUserFromFirebaseData(getAuthFirebase())

        // Any event on this stream finishes the host activity, whichever screen raised it.
        Events.dialogWaitingUserEvent.obs
            .fromIOToMain()
            .subscribe { activity?.finish() }
            .addTo(getOneTimeDisposable())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful return from the login screen started by the "already registered" link
        // reloads the user; cancels and other request codes are ignored.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            // The reload emits UserInfoLoaded again, so displayLoggedUserInfo refills the fields
            // and replaces the registration click listener with the booking one.
            viewModel.getUserFromFirebaseData(getAuthFirebase())
        }
    }

    private fun displayTitle() {
        // A true isReservation picks the waiting-list title, a false one the reservation title;
        // displayLoggedUserInfo may overwrite either later.
        if (isReservation) {
            title.text = SpanTextUtils.getSpanForTextAndColor(
                getString(R.string.long_time_rental_form_title_waiting_list),
                requireContext().getColorCompat(R.color.koboo_primary)
            )
        } else {
            title.text = SpanTextUtils.getSpanForTextAndColor(
                getString(R.string.long_time_rental_form_title_reservation),
                requireContext().getColorCompat(R.color.koboo_primary)
            )
        }
    }

    /**
     * Maps each result of viewModel.checkForm to the button state and the error label; only Valid
     * enables the button and hides the label, every other state disables it and shows its own
     * message.
     */
    private fun enableButton(state: VLDFormState) {
        when (state) {
            VLDFormState.Valid -> {
                sendRequestButton.isEnabled = true
                invalideForm.gone()
            }

            VLDFormState.MissingLastName -> {
                sendRequestButton.isEnabled = false
                invalideForm.text = getText(R.string.form_missing_last_name)
                invalideForm.show()
            }

            VLDFormState.MissingFirstName -> {
                sendRequestButton.isEnabled = false
                invalideForm.text = getText(R.string.form_missing_first_name)
                invalideForm.show()
            }

            VLDFormState.EmailInvalid -> {
                sendRequestButton.isEnabled = false
                invalideForm.text = getText(R.string.login_error_invalid_email)
                invalideForm.show()
            }

            VLDFormState.PasswordInvalid -> {
                sendRequestButton.isEnabled = false
                invalideForm.text = getText(R.string.form_invalid_password)
                invalideForm.show()
            }

            VLDFormState.PasswordConfirmationInvalid -> {
                sendRequestButton.isEnabled = false
                invalideForm.text = getText(R.string.form_invalid_password_confirmation)
                invalideForm.show()
            }

            VLDFormState.ContractNotChecked -> {
                sendRequestButton.isEnabled = false
                invalideForm.text = getText(R.string.form_must_accept_contract)
                invalideForm.show()
            }
        }
    }

    /**
     * Sets the button label for the mode; only the waiting-list mode attaches a click listener
     * here, while the booking mode gets its listener from displayLoggedUserInfo once the user is
     * known.
     */
    private fun displayButton() {
        if (isReservation) {
            sendRequestButton.text = getString(R.string.form_validate_reservation)
            sendRequestButton.setOnClickListener {
                // The city is sent but takes no part in the enable check below, which uses last
                // name, first name and phone only.
                viewModel.sendWaitingListRequest(
                    userLastName.text.toString(),
                    userFirstName.text.toString(),
                    userPhoneNumber.text.toString(),
                    userCityName.text.toString(),
                )
            }

            // combineLatest emits only after all three sources have emitted; RxTextView.textChanges
            // emits the current text on subscribe, so the first check runs at once.
            val lastnameChanges = RxTextView.textChanges(userLastName)
            val firstnameChanges = RxTextView.textChanges(userFirstName)
            val phoneChanges = RxTextView.textChanges(userPhoneNumber)

            getOneTimeDisposable().add(
                Observable.combineLatest(
                    lastnameChanges,
                    firstnameChanges,
                    phoneChanges
                ) { lastname, firstname, phone ->
                    viewModel.checkWaitingForm(lastname, firstname, phone)
                }
                    .subscribe {
                        // checkWaitingForm returns a plain Boolean here, unlike checkForm, so no
                        // error message is shown in this mode.
                        sendRequestButton.isEnabled = it
                    }
            )
        } else {
            sendRequestButton.text = getString(R.string.form_validate_rent)
        }
    }

    private fun displayFragmentArgs() {
        // A missing or null request skips all setup below, leaving the layout as inflated.
        val request = arguments?.getParcelable<LongTimeBookRequest>(REQUEST_KEY)
        if (request != null) {
            // The view model gets the request before anything else so that later sends and the
            // price data it holds refer to this request.
            viewModel.initRequestData(request)

            // Must be set before the calls below, since each of them branches on it.
            isReservation = request.isReservation

            initForm()
            displayTitle()
            displayButton()

            displayContractText(
                request
            )

            displayRentMessage(
                request
            )
        }
    }

    private fun observeViewState() {
        // Every state except WaitingRequest puts the button back to normal, either here or inside
        // the method it calls, so a finished or failed send always makes the button usable again.
        viewModel.viewState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is LongRentRequestViewModel.ViewState.WaitingRequest -> {
                    // Making the button unclickable while it animates stops a second send while
                    // the first one runs.
                    sendRequestButton.startAnimation()
                    sendRequestButton.isClickable = false
                }

                is LongRentRequestViewModel.ViewState.WaitingReservationSend -> {
                    diplayWaitingUserResponse(state.response)
                }

                is LongRentRequestViewModel.ViewState.UserInfoLoaded -> {
                    displayLoggedUserInfo(state.user)
                }

                is LongRentRequestViewModel.ViewState.LongBookSend -> {
                    onLongBookSend(
                        state.response,
                        state.postData,
                        state.isPaidMonthly
                    )
                }

                is LongRentRequestViewModel.ViewState.RequestError -> {
                    sendRequestButton.revertAnimation()
                    sendRequestButton.isClickable = true
                    showError(state.message)
                }

                is LongRentRequestViewModel.ViewState.NetworkError -> {
                    sendRequestButton.revertAnimation()
                    sendRequestButton.isClickable = true
                    // Network failures get a snackbar while other request errors get a toast with
                    // the server message through showError.
                    snackbar(getString(R.string.error_network), Snackbar.LENGTH_LONG)
                }
            }
        }
    }

    /**
     * Opens the bank card list in one of two ways depending on the payment plan; the host must be
     * ActivityMain, otherwise the cast throws ClassCastException.
     */
    private fun onLongBookSend(
        response: ResponsePostLongBook?,
        postData: PostLongBookableBook?,
        isPaidMonthly: Boolean
    ) {
        sendRequestButton.revertAnimation()
        sendRequestButton.isClickable = true

        // Monthly payment works from the posted data: no book id or client secret exists yet, so
        // an empty id, a null secret and a count of 1 are passed with the card token from the
        // posted data.
        if (isPaidMonthly) {
            postData?.run {
                // The site is found by matching the start station id against all Site rows in
                // Realm; with no match, an empty site id and a null site type are passed.
                val site = realm!!.where(Site::class.java).findAll()
                    .find { it.id == postData.startStationPoiId }
                (activity as ActivityMain).goToBankCardList(
                    "",
                    null,
                    null,
                    1,
                    site?.id ?: "",
                    postData.payOnSiteCCToken,
                    site?.siteType,
                    postData
                )
            }
        } else {
            // One-off payment uses the server response: its book id, client secret and bike count,
            // plus the injected stripeToken; a null response skips navigation after the button is
            // restored.
            response?.run {
                val site = realm!!.where(Site::class.java).findAll()
                    .find { it.id == response.book.site_id }
                (activity as ActivityMain).goToBankCardList(
                    response.book.id,
                    null,
                    response.client_secret,
                    response.book.nb_bikes,
                    site?.id ?: "",
                    stripeToken,
                    site?.siteType
                )
            }
        }
    }

    private fun displayContractText(bookRequest: LongTimeBookRequest) {
        // In booking mode the contract text becomes clickable once its site is known; in
        // waiting-list mode the hidden checkbox is simply ticked.
        if (!isReservation) {
            // Text between the "&lt;h>" and "&lt;/h>" markers is shown bold and underlined
            val text = getString(R.string.form_contract_message)
            // Example: "Read the &lt;h>contract&lt;/h> now" splits into ["Read the ",
            // "contract&lt;/h> now"]. Index 0 lies before any marker and is skipped. From index 1,
            // the text before "&lt;/h>" is "contract", which gets the bold font and an underline
            // inside the marker-free text "Read the contract now".
            val htmlParts = text.split("&lt;h>")
            val formattedText = Spanny(text.replace("&lt;h>", "").replace("&lt;/h>", ""))
            // With no "<h>" marker the split has one element, so the range 1..0 is empty and the
            // text is shown with no spans.
            for (i in 1..htmlParts.size - 1) {
                val boldParts = htmlParts[i].split("&lt;/h>")
                // An empty highlight, as in "<h></h>", is skipped so that no span is searched for
                // an empty string.
                if (boldParts[0].isNotEmpty()) {
                    formattedText.findAndSpan(boldParts[0]) {
                        CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), R.font.quicksand_bold))
                    }
                    // The bold font and the underline are two separate spans, each placed by its
                    // own findAndSpan search.
                    formattedText.findAndSpan(boldParts[0]) { UnderlineSpan() }
                }
            }
            contractText.text = formattedText

            // Subscribing to the Realm results means the click listener is set, or set again, on
            // each change to the Site table; if no site matches the request's siteId or its
            // location_contract is null, no listener is attached.
            realm!!.where(Site::class.java).findAll()
                .asFlowable()
                .subscribe(
                    { data ->
                        data.find { it.id == bookRequest.siteId }
                            ?.location_contract?.let { contractUrl ->
                                contractText.setOnClickListener {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(contractUrl)))
                                }
                            }
                    },
                    { Timber.e(it) }
                ).addTo(getOneTimeDisposable())
        } else {
            // initForm hides this checkbox in waiting-list mode, so ticking it keeps any check on
            // contract acceptance from failing.
            contractCheckbox.isChecked = true
        }
    }

    /**
     * Writes the price and duration reminder in booking mode only; with a null duration or a null
     * price the text keeps its layout value.
     */
    private fun displayRentMessage(bookRequest: LongTimeBookRequest) {
        if (isReservation) {
            reservationText.gone()
        } else {
            // The second format argument is the count followed by a unit string picked from the
            // count and the type, with an empty string when the type is null; a count of 3 gives
            // "3 " plus that unit.
            bookRequest.duration?.let { duration ->
                if (bookRequest.isPaiedMonthly) {
                    // Monthly plans show the month count times the price from price(true),
                    // converted from cents by centToEuroPrice before formatting.
                    bookRequest.price(true)?.let { priceInCents ->
                        reservationText.text = SpanTextUtils.getSpanForTextAndColor(
                            getString(
                                R.string.form_reminder,
                                getString(
                                    R.string.form_payment_price_multiply,

                                    duration.monthCount().toString(),
                                    getString(
                                        R.string.container_price_cents_format,
                                        priceInCents.centToEuroPrice()
                                    )
                                ),
                                "${duration.count} ${
                                requireContext().getString(
                                        DurationUnit.getStringToDisplay(
                                            duration.count,
                                            duration.type ?: ""
                                        )
                                    )
                                }"
                            ),
                            requireContext().getColorCompat(R.color.koboo_primary)
                        )

                    }
                } else {
                    // Single payments show one total from price(false), formatted the same way
                    // with no month multiplier.
                    bookRequest.price(false)?.let { priceInCents ->
                        reservationText.text = SpanTextUtils.getSpanForTextAndColor(
                            getString(
                                R.string.form_reminder,
                                getString(
                                    R.string.container_price_cents_format,
                                    priceInCents.centToEuroPrice()
                                ), "${duration.count} ${
                                    requireContext().getString(
                                        DurationUnit.getStringToDisplay(
                                            duration.count,
                                            duration.type ?: ""
                                        )
                                    )
                                }"
                            ),
                            requireContext().getColorCompat(R.color.koboo_primary)
                        )

                    }
                }
            }
        }
    }

    /**
     * Sets up the form for the loaded user, or for registration when no user is signed in; in
     * waiting-list mode with no user only the button is restored.
     */
    private fun displayLoggedUserInfo(user: User?) {
        sendRequestButton.revertAnimation()
        sendRequestButton.isClickable = true
        if (user == null) {
            if (!isReservation) {
                title.text = SpanTextUtils.getSpanForTextAndColor(
                    getString(R.string.long_time_rental_form_title_register),
                    requireContext().getColorCompat(R.color.koboo_primary)
                )

                sendRequestButton.text = getString(R.string.form_validate_registration)
                // setOnClickListener replaces any earlier listener, so the last UserInfoLoaded
                // decides whether a click registers or books.
                sendRequestButton.setOnClickListener {
                    viewModel.registerAndSendBookRequest(
                        authFirebase = getAuthFirebase(),
                        email = userMail.text.toString(),
                        password = userPassword.text.toString(),
                        confirmPassword = userConfirmPassword.text.toString(),
                        lastname = userLastName.text.toString(),
                        firstname = userFirstName.text.toString(),
                        phone = userPhoneNumber.text.toString(),
                        zip = userZipCodeName.text.toString(),
                        address = userAddressName.text.toString(),
                        city = userCityName.text.toString(),
                        contractChecked = contractCheckbox.isChecked,
                        stripeToken = stripeToken
                    )
                }

                val alreadyRegisterText = getString(R.string.long_time_rental_form_already_register)
                // The whole label is underlined by searching for its full text inside itself.
                alreadyRegister.text = Spanny(alreadyRegisterText).findAndSpan(alreadyRegisterText) { UnderlineSpan() }
                alreadyRegister.setOnClickListener {
                    // The result returns through onActivityResult with REQUEST_LOGIN, which
                    // reloads the user.
                    startActivityForResult(Intent(context, ActivityLogin::class.java), REQUEST_LOGIN)
                }

                val passwordChanges = RxTextView.textChanges(userPassword)
                val confirmPasswordChanges = RxTextView.textChanges(userConfirmPassword)
                val emailChanges = RxTextView.textChanges(userMail)
                val lastnameChanges = RxTextView.textChanges(userLastName)
                val firstnameChanges = RxTextView.textChanges(userFirstName)
                val checkboxChanges = RxCompoundButton.checkedChanges(contractCheckbox)

                // combineLatest waits for all six streams; the text streams and checkedChanges
                // each emit the current value on subscribe, so the button state is checked at
                // once.
                getOneTimeDisposable().add(
                    Observable.combineLatest(
                        emailChanges,
                        passwordChanges,
                        confirmPasswordChanges,
                        lastnameChanges,
                        firstnameChanges,
                        checkboxChanges
                    ) { email, password, confirmPassword, lastname, firstname, contractAgreement ->
                        viewModel.checkForm(
                            email,
                            password,
                            confirmPassword,
                            lastname,
                            firstname,
                            contractAgreement
                        )
                    }
                        .subscribe {
                            enableButton(it)
                        }
                )
            }
        } else {
            // These four fields are the ones the waiting-list request uses, so they are filled in
            // both modes.
            userFirstName.setText(user.firstname)
            userLastName.setText(user.lastname)
            userPhoneNumber.setText(user.mobile)
            userCityName.setText(user.city)

            if (!isReservation) {
                userZipCodeName.setText(user.zipCode)

                userMail.setText(user.email)

                userAddressName.setText(user.address)

                // A signed-in user needs no password or registration links, so these views are
                // hidden.
                userPassword.gone()
                userConfirmPassword.gone()
                needRegistration.gone()
                alreadyRegister.gone()

                title.text = SpanTextUtils.getSpanForTextAndColor(
                    getString(R.string.long_time_rental_form_title_reservation),
                    requireContext().getColorCompat(R.color.koboo_primary)
                )

                sendRequestButton.text = getString(R.string.form_validate_rent)
                sendRequestButton.setOnClickListener {
                    // Unlike the registration call, no password is sent here; the signed-in
                    // account in getAuthFirebase identifies the user.
                    viewModel.sendBookRequest(
                        authFirebase = getAuthFirebase(),
                        email = userMail.text.toString(),
                        lastname = userLastName.text.toString(),
                        firstname = userFirstName.text.toString(),
                        phone = userPhoneNumber.text.toString(),
                        zip = userZipCodeName.text.toString(),
                        address = userAddressName.text.toString(),
                        city = userCityName.text.toString(),
                        contractChecked = contractCheckbox.isChecked,
                        stripeToken = stripeToken
                    )
                }

                val passwordChanges = RxTextView.textChanges(userPassword)
                val confirmPasswordChanges = RxTextView.textChanges(userConfirmPassword)
                val emailChanges = RxTextView.textChanges(userMail)
                val lastnameChanges = RxTextView.textChanges(userLastName)
                val firstnameChanges = RxTextView.textChanges(userFirstName)
                val checkboxChanges = RxCompoundButton.checkedChanges(contractCheckbox)

                // The same six-stream check as in registration is installed here, feeding
                // enableButton with checkForm's result.
                getOneTimeDisposable().add(
                    Observable.combineLatest(
                        emailChanges,
                        passwordChanges,
                        confirmPasswordChanges,
                        lastnameChanges,
                        firstnameChanges,
                        checkboxChanges
                    ) { email, password, confirmPassword, lastname, firstname, contractAgreement ->
                        viewModel.checkForm(
                            email,
                            password,
                            confirmPassword,
                            lastname,
                            firstname,
                            contractAgreement
                        )
                    }
                        .subscribe {
                            enableButton(it)
                        }
                )
            }
        }
    }

    /**
     * Restores the button in every case, but shows the confirmation dialog only when the server
     * returned a response.
     */
    private fun diplayWaitingUserResponse(response: ResponseWaitingUser?) {
        sendRequestButton.revertAnimation()
        sendRequestButton.isClickable = true
        if (response != null) {
            val dialog = DialogWaitingUserSend()
            childFragmentManager.beginTransaction()
                .add(dialog, "dialog_waiting_user_send")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Waiting-list mode hides every field its request does not send; booking mode leaves all
     * fields visible until displayLoggedUserInfo hides the password ones.
     */
    private fun initForm() {
        if (isReservation) {
            userZipCodeName.gone()
            userMail.gone()
            userAddressName.gone()

            contractCheckbox.gone()

            userPassword.gone()
            userConfirmPassword.gone()
            needRegistration.gone()
            alreadyRegister.gone()
        }
    }

    private fun showError(error: String) {
        // Uses the application context, so the toast does not depend on the fragment still being
        // attached to an activity.
        Toast.makeText(
            applicationContext,
            String.format("%s : %s", getString(R.string.error_generic), error),
            Toast.LENGTH_LONG
        ).show()
    }

    companion object {
        /**
         * Key under which getInstance stores the request and displayFragmentArgs reads it back.
         */
        private const val REQUEST_KEY = "request"
        /**
         * Public so the login flow's result can be matched against it in onActivityResult.
         */
        const val REQUEST_LOGIN = 2749

        /**
         * Builds the fragment with the request packed as a Parcelable argument, so it is restored
         * with the fragment.
         */
        fun getInstance(
            longTimeRentRequest: LongTimeBookRequest
        ) = FragmentLongRentForm().apply {
            arguments = Bundle().apply {
                putParcelable(REQUEST_KEY, longTimeRentRequest)
            }
        }

        /**
         * Result of viewModel.checkForm; enableButton turns each value into the button state and
         * the message shown.
         */
        enum class VLDFormState {
            Valid,
            EmailInvalid,
            PasswordInvalid,
            PasswordConfirmationInvalid,
            MissingFirstName,
            MissingLastName,
            ContractNotChecked
        }
    }
}
