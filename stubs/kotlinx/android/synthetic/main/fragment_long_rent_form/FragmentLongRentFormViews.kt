// Stand-in for the Kotlin Android Extensions synthetic properties of layout fragment_long_rent_form
// (that compiler plugin does not load here), so that its import in FragmentLongRentForm compiles.
package kotlinx.android.synthetic.main.fragment_long_rent_form

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import fr.talnevan.koboo.R

/**
 * Each property looks its view up again through requireView(), which throws once the fragment has
 * no view; the Kotlin Android Extensions synthetic properties cache each view and give null there
 * instead.
 */
val Fragment.title: TextView get() = requireView().findViewById(R.id.title)
val Fragment.reservationText: TextView get() = requireView().findViewById(R.id.reservationText)
val Fragment.userLastName: EditText get() = requireView().findViewById(R.id.userLastName)
val Fragment.userFirstName: EditText get() = requireView().findViewById(R.id.userFirstName)
val Fragment.userPhoneNumber: EditText get() = requireView().findViewById(R.id.userPhoneNumber)
val Fragment.userCityName: EditText get() = requireView().findViewById(R.id.userCityName)
val Fragment.userMail: EditText get() = requireView().findViewById(R.id.userMail)
val Fragment.userZipCodeName: EditText get() = requireView().findViewById(R.id.userZipCodeName)
val Fragment.userAddressName: EditText get() = requireView().findViewById(R.id.userAddressName)
val Fragment.userPassword: EditText get() = requireView().findViewById(R.id.userPassword)
val Fragment.userConfirmPassword: EditText get() = requireView().findViewById(R.id.userConfirmPassword)
val Fragment.needRegistration: TextView get() = requireView().findViewById(R.id.needRegistration)
val Fragment.alreadyRegister: TextView get() = requireView().findViewById(R.id.alreadyRegister)
val Fragment.contractCheckbox: CheckBox get() = requireView().findViewById(R.id.contractCheckbox)
val Fragment.contractText: TextView get() = requireView().findViewById(R.id.contractText)
val Fragment.invalideForm: TextView get() = requireView().findViewById(R.id.invalideForm)
val Fragment.sendRequestButton: CircularProgressButton get() = requireView().findViewById(R.id.sendRequestButton)
