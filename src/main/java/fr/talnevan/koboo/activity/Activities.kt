/*
 * Holds the small screens around the rent flow: a summary that lists its intent extras, the site
 * picker, email sign-in and a web page viewer. ActivityChooseRenterInfo shows sites straight from
 * the Realm store while a background request refills that store, so the list redraws when the
 * server answer is written. Picking a site stores its id and restarts ActivityMain as a fresh
 * task. ActivityLogin reports success to its caller through RESULT_OK, and ActivityLoginOrRegister
 * only adds the register button.
 */
package fr.talnevan.koboo.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.rest.ApiHelper
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.openium.rxtools.ext.fromIOToMain
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.realm.Realm
import timber.log.Timber

/** The summary of a short rent, in its plainest form: it shows what it was handed. */
open class ActivitySummary : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            id = R.id.textViewHanded
            // Sorts the extra keys so the lines keep a stable order, e.g. "nb_bikes: 2", then
            // "site_id: …", then "type: …". With no extras the text is null and the view stays
            // empty.
            text = intent.extras?.let { extras -> extras.keySet().sorted().joinToString("\n") { "$it: ${extras.get(it)}" } }
        })
    }
}

/** The bank-card list that pays a long rent, in its plainest form: it shows what it was handed. */
class ActivityBankCardList : ActivitySummary()

/** Lists the stored sites, loading them from the server; the one picked becomes the chosen site. */
class ActivityChooseRenterInfo : AppCompatActivity() {
    /**
     * Cleared in onDestroy, which ends both the store listener and the network call.
     */
    private val disposables = CompositeDisposable()
    /**
     * Opened at construction and closed in onDestroy; the live results below work only while it is
     * open.
     */
    private val realm = Realm.getDefaultInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this).apply { id = R.id.listViewSites }
        setContentView(list)
        // The click listener uses this same live collection, so a tapped position maps to the site
        // drawn at that row as long as both stay sorted by name.
        val sites = realm.where(Site::class.java).sort("name").findAll()
        // asFlowable emits again on every store change, so the adapter is replaced each time the
        // server results below are written.
        sites.asFlowable().subscribe { list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, it.map { site -> site.name }) }
            .addTo(disposables)
        list.setOnItemClickListener { _, _, position, _ ->
            PreferenceUtils.storeRenterInfoID(this, sites[position].id ?: "")
            // CLEAR_TASK with NEW_TASK drops the back stack, so ActivityMain starts afresh with
            // the new site and Back does not return here.
            startActivity(Intent(this, ActivityMain::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        val kobooApi: KobooApi = appKodein().instance()
        // A blank renter id requests every site; otherwise only that renter's sites are requested.
        // A received body is written in one transaction, which triggers the list refresh above;
        // failures are only logged.
        val renterID = getString(R.string.renter_id_openium)
        (if (renterID.isBlank()) kobooApi.getSitesList() else kobooApi.getSitesList(renterID))
            .fromIOToMain()
            .subscribe({ result -> result.response()?.body()?.let { body -> realm.executeTransaction { ApiHelper.insertRentersInfo(it, body) } } }, { Timber.e(it) })
            .addTo(disposables)
    }

    override fun onDestroy() {
        // Subscriptions are disposed before the Realm closes, so neither the listener nor the
        // pending write runs against a closed instance.
        disposables.clear()
        realm.close()
        super.onDestroy()
    }

    /** The info window of a site marker: its name. */
    class CustomInfoWindowAdapter(private val activity: Activity) : GoogleMap.InfoWindowAdapter {
        /**
         * Returning null keeps the default window frame, and getInfoContents supplies only what
         * goes inside it.
         */
        override fun getInfoWindow(marker: Marker): View? = null

        override fun getInfoContents(marker: Marker): View = TextView(activity).apply { text = marker.title }
    }
}

/** Signs in with email and password, returning RESULT_OK once signed in. */
open class ActivityLogin : AppCompatActivity() {
    /**
     * Read in onCreate of this class, so the override in ActivityLoginOrRegister takes effect
     * there.
     */
    protected open val canRegister = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val auth = FirebaseAuth.getInstance()
        // These lambdas read the fields at click time, not when the screen is built.
        val email = { findViewById<EditText>(R.id.loginEmail).text.toString() }
        val password = { findViewById<EditText>(R.id.loginPassword).text.toString() }
        findViewById<Button>(R.id.buttonLogin).setOnClickListener { onSignIn(auth.signInWithEmailAndPassword(email(), password())) }
        findViewById<Button>(R.id.buttonRegister).apply {
            visibility = if (canRegister) View.VISIBLE else View.GONE
            setOnClickListener { onSignIn(auth.createUserWithEmailAndPassword(email(), password())) }
        }
    }

    /**
     * A listener tied to the activity is removed when the activity stops, so the result is handled
     * only while the screen is started. A failure shows the exception message and leaves the
     * screen open for another try.
     */
    private fun onSignIn(task: Task<AuthResult>) = task.addOnCompleteListener(this) {
        if (it.isSuccessful) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            Toast.makeText(this, it.exception?.message, Toast.LENGTH_LONG).show()
        }
    }
}

/** ActivityLogin that can also create the account. */
class ActivityLoginOrRegister : ActivityLogin() {
    override val canRegister = true
}

/** Shows a web page, both given as string resources. */
class ActivityWeb : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no title extra, the app name is shown.
        title = getString(intent.getIntExtra(EXTRA_TITLE, R.string.app_name))
        setContentView(WebView(this).apply { loadUrl(getString(intent.getIntExtra(EXTRA_URL, 0))) })
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        /**
         * Passes resource ids, not strings; ActivityWeb resolves both in onCreate.
         */
        fun getIntent(context: Context, @StringRes urlRes: Int, @StringRes titleRes: Int): Intent =
            Intent(context, ActivityWeb::class.java).putExtra(EXTRA_URL, urlRes).putExtra(EXTRA_TITLE, titleRes)
    }
}
