/*
 * Defines one-message alert dialogs over a shared base that builds an AlertDialog from a string
 * resource, plus two dialogs that report to Events. Subclasses change the text through message()
 * and the buttons through build(). A non-dismissable dialog skips build entirely, so it has no
 * button, cannot be cancelled and must be dismissed from code. DialogChooseRenterInfo reads its
 * name and enabled flag from arguments.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

/** A message with an OK button; dismissable unless told otherwise. */
abstract class AbstractDialog(@StringRes private val messageId: Int, private val dismissable: Boolean = true) : DialogFragment() {

    open fun message(): CharSequence = getString(messageId)

    open fun build(builder: AlertDialog.Builder): AlertDialog.Builder = builder.setPositiveButton(android.R.string.ok, null)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set on the fragment, which covers both the back press and taps outside the dialog.
        isCancelable = dismissable
        val builder = AlertDialog.Builder(requireContext()).setMessage(message())
        // Non-dismissable dialogs, such as the rent loading one, get no button at all.
        return (if (dismissable) build(builder) else builder).create()
    }
}

class DialogBikeRentBookableNbBikeEmpty : AbstractDialog(R.string.dialog_nb_bike_empty)

class DialogBikeRentBookableNbBikesMoreThanMax : AbstractDialog(R.string.dialog_nb_bikes_more_than_max)

class DialogBikeRentBookableRentLoading : AbstractDialog(R.string.dialog_rent_loading, false)

class DialogBikeRentBookableRentSuccess : AbstractDialog(R.string.dialog_rent_success)

class DialogErrorNoContainerFound : AbstractDialog(R.string.dialog_error_no_container_found)

class DialogErrorNotEnoughBike : AbstractDialog(R.string.dialog_error_not_enough_bike)

/** Closing it, however, emits Events.dialogWaitingUserEvent. */
class DialogWaitingUserSend : AbstractDialog(R.string.dialog_waiting_user_send) {
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Emitted on every dismiss, whether by button, back press or code.
        Events.dialogWaitingUserEvent.emit(Unit)
    }
}

/** Asks to switch to the named site, emitting true on Events.renterInfoChoseEvents when confirmed; an unavailable site is only announced. */
class DialogChooseRenterInfo : AbstractDialog(R.string.dialog_choose_site) {

    /**
     * Read from the arguments on each use rather than kept in fields, so the values come back
     * after the fragment is recreated.
     */
    private val name get() = requireArguments().getString(NAME) ?: ""
    private val isEnable get() = requireArguments().getBoolean(IS_ENABLE)

    /**
     * The name fills the format argument of either string.
     */
    override fun message(): CharSequence = getString(if (isEnable) R.string.dialog_choose_site else R.string.dialog_site_unavailable, name)

    /**
     * A disabled site gets only the inherited OK button and emits nothing. An enabled one emits
     * true on OK and false on Cancel; closing it by back press or an outside tap emits nothing.
     */
    override fun build(builder: AlertDialog.Builder): AlertDialog.Builder =
        if (!isEnable) super.build(builder)
        else builder.setPositiveButton(android.R.string.ok) { _, _ -> Events.renterInfoChoseEvents.emit(true) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> Events.renterInfoChoseEvents.emit(false) }

    companion object {
        private const val NAME = "name"
        private const val IS_ENABLE = "is_enable"

        /**
         * Use this instead of the constructor so that the arguments read above are set.
         */
        fun newInstance(name: String, isEnable: Boolean) = DialogChooseRenterInfo().apply {
            arguments = Bundle().apply {
                putString(NAME, name)
                putBoolean(IS_ENABLE, isEnable)
            }
        }
    }
}
