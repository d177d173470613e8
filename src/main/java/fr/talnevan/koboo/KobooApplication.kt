/*
 * Builds the app-wide Kodein container that screens inject from, and initialises Realm when the
 * process starts. The two Retrofit clients share the api_base_url string, Gson conversion and
 * RxJava2 call adapters. They differ only in whether each request passes through an interceptor
 * that adds the signed-in user's header. ViewModelFactory gets both API instances from the
 * container, and the Stripe token string is bound under the tag stripetoken.
 */
package fr.talnevan.koboo

import android.app.Application
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.KodeinAware
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.lazy
import com.github.salomonbrys.kodein.singleton
import com.google.firebase.auth.FirebaseAuth
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged
import io.realm.Realm
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** Opens the store and binds what the screens inject; the server is the api_base_url setting. */
class KobooApplication : Application(), KodeinAware {

    /**
     * Kodein.lazy builds these bindings on first access, so resources are read only when something
     * first injects. Each singleton is created once, on its first injection.
     */
    override val kodein by Kodein.lazy {
        bind<KobooApi>() with singleton { retrofit(logged = false).create(KobooApi::class.java) }
        bind<KobooApiLogged>() with singleton { retrofit(logged = true).create(KobooApiLogged::class.java) }
        bind<ViewModelFactory>() with singleton { ViewModelFactory(instance(), instance()) }
        bind<String>("stripetoken") with instance(getString(R.string.stripe_token))
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before any Realm.getDefaultInstance call in the activities and fragments.
        Realm.init(this)
    }

    /** The logged client names the signed-in user in the Authorization header. */
    private fun retrofit(logged: Boolean): Retrofit {
        val client = OkHttpClient.Builder()
        if (logged) {
            // Reads the current user on every request, so a sign-in or sign-out takes effect
            // without rebuilding the client. With no user, the request goes out unchanged.
            client.addInterceptor { chain ->
                val user = FirebaseAuth.getInstance().currentUser
                chain.proceed(user?.let { chain.request().newBuilder().header("Authorization", "Bearer ${it.uid}").build() } ?: chain.request())
            }
        }
        return Retrofit.Builder()
            .baseUrl(getString(R.string.api_base_url))
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }
}
