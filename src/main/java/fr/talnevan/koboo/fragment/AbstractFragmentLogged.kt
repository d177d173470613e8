/*
 * Gives the screens a common lifecycle: dependencies are injected in onCreate, a Realm is open
 * from onCreate to onDestroy, and network subscriptions last until the view is destroyed.
 * startQuery runs a Retrofit Result observable on an IO thread and delivers on the main thread. It
 * then splits the outcome into success with a body, or error with the whole Result. getError turns
 * a failed Result into text for the user.
 */
package fr.talnevan.koboo.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.github.salomonbrys.kodein.KodeinInjected
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.rest.NetworkRequestCallback
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.talnevan.koboo.utils.Utils
import fr.openium.rxtools.ext.fromIOToMain
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.realm.Realm
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava2.Result
import timber.log.Timber

/**
 * Base of the app's screens: inflates getLayoutId(), injects from the application's Kodein, opens
 * the store, and runs the REST calls whose subscriptions end with the view.
 */
abstract class AbstractFragmentLogged : Fragment(), KodeinInjected {

    /**
     * The properties declared with instance() are not available until inject runs in onCreate.
     */
    val kodeinInjector = KodeinInjector()
    override val injector get() = kodeinInjector

    protected val kobooApi: KobooApi by instance()
    protected val kobooApiLogged: KobooApiLogged by instance()

    /**
     * JvmName avoids a clash with getOneTimeDisposable below, whose JVM signature would otherwise
     * match this property's getter; the same holds for authFirebase.
     */
    @get:JvmName("oneTimeDisposable")
    protected val oneTimeDisposable = CompositeDisposable()
    /**
     * Null before onCreate and after onDestroy.
     */
    protected var realm: Realm? = null
    protected var utils: Utils? = null

    @get:JvmName("authFirebase")
    protected val authFirebase: FirebaseAuth get() = FirebaseAuth.getInstance()

    /**
     * Check this before touching views in a callback that may arrive after the screen is gone.
     */
    protected val isAlive get() = isAdded && view != null && activity?.isFinishing == false

    @LayoutRes
    abstract fun getLayoutId(): Int

    fun getOneTimeDisposable() = oneTimeDisposable

    fun getAuthFirebase() = authFirebase

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created on attach, so it exists before onCreate.
        utils = Utils(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(requireContext().appKodein())
        realm = Realm.getDefaultInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onDestroyView() {
        // clear disposes pending calls but keeps the container usable when the fragment builds a
        // new view, for example when it returns from the back stack.
        oneTimeDisposable.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Closed here rather than with the view, since the fragment can outlive several views.
        realm?.close()
        realm = null
        super.onDestroy()
    }

    /** onSuccess gets the body of a successful answer; any other answer goes to onError. */
    protected fun <T> startQuery(observable: Observable<Result<T>>, callback: NetworkRequestCallback<T>) {
        observable.fromIOToMain()
            .subscribe({ result ->
                val body = result.response()?.body()
                // Success needs all three: no transport error, a 2xx status and a non-null body. A
                // 204 with no body therefore goes to onError.
                if (!result.isError && result.response()?.isSuccessful == true && body != null) {
                    callback.onSuccess(body)
                } else {
                    callback.onError(result)
                }
            }, { Timber.e(it) })
            .addTo(oneTimeDisposable)
    }
}

/** "message (code)" from the JSON error body of a failed answer, or the failure's own message. */
fun Result<ResponseBody>.getError(): String {
    // With no HTTP response, such as when the request never reached the server, the exception's
    // message is used instead.
    val response = response() ?: return error()?.message ?: ""
    val message = try {
        // A missing body, a body that is not JSON, or one without a message gives an empty message
        // before the code.
        Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)?.message ?: ""
    } catch (exception: Exception) {
        ""
    }
    // E.g. a message of "Site full" with status 409 gives "Site full (409)".
    return String.format("%s (%s)", message, response.code())
}
