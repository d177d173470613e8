package fr.talnevan.koboo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.utils.PreferenceUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.io.File
import java.net.URL

/** Each test gets the server of stubs/ with its data, on the port of api_base_url, and a signed-out user. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    private lateinit var server: StubServer
    private val controllers = ArrayList<ActivityController<*>>()
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer(URL(app.getString(R.string.api_base_url)).port, File("stubs/stubserver/sites.json")).start()
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun stopServer() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    /** Runs the main looper until the condition holds: the server answers on other threads. */
    protected fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(condition).getOrDefault(false)) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    protected fun <T : Activity> start(activityClass: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(activityClass, intent).also { controllers.add(it) }.setup().get()

    /** The launcher, on the given site when one is given. */
    protected fun launch(siteId: String? = null): ActivityMain {
        siteId?.let { PreferenceUtils.storeRenterInfoID(app, it) }
        return start(ActivityMain::class.java)
    }

    /** Starts, as the host would, the activity that [from] asked for last. */
    protected fun <T : Activity> follow(from: Activity, activityClass: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == activityClass.name) { "started ${intent.component}" }
        return start(activityClass, intent)
    }

    protected fun Fragment.find(id: Int): View = requireView().findViewById(id)

    protected fun Activity.texts(): List<String> = window.decorView.texts()

    private fun View.texts(): List<String> = when {
        !isShown -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    protected fun Fragment.dialog(tag: String) = childFragmentManager.findFragmentByTag(tag) as DialogFragment?
}
