package fr.talnevan.koboo.event

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object Events {
    /** true when the user confirms the site chosen on the map. */
    val renterInfoChoseEvents = Event<Boolean>()

    /** Emitted when the waiting-list confirmation is closed. */
    val dialogWaitingUserEvent = Event<Unit>()

    class Event<T : Any> {
        private val subject = PublishSubject.create<T>()
        val obs: Observable<T> get() = subject

        fun emit(value: T) = subject.onNext(value)
    }
}
