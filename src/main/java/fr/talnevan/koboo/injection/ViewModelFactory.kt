/*
 * Creates the app's view models for ViewModelProvider and hands the two API clients to the one
 * that needs them.
 */
package fr.talnevan.koboo.injection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.viewmodel.LongRentRequestViewModel
import fr.talnevan.koboo.viewmodel.LongTimeRentViewModel

class ViewModelFactory(private val kobooApi: KobooApi, private val kobooApiLogged: KobooApiLogged) : ViewModelProvider.Factory {
    /**
     * Matches the exact class; any other class, a subclass included, throws
     * IllegalArgumentException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        LongTimeRentViewModel::class.java -> LongTimeRentViewModel()
        LongRentRequestViewModel::class.java -> LongRentRequestViewModel(kobooApi, kobooApiLogged)
        else -> throw IllegalArgumentException("Unknown view model $modelClass")
    } as T
}
