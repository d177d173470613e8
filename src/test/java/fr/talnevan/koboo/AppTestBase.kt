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
import android.widget.ListView
import android.widget.RadioButton
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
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
import java.util.Calendar

/** Each test gets the server of stubs/ with its data, on the port of api_base_url, and a signed-out user. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected lateinit var server: StubServer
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
        runCatching { server.stop() }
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

    /** The launcher; with a site name, that site picked in the chooser that the first start opens. */
    protected fun launch(siteName: String? = null): ActivityMain {
        val main = start(ActivityMain::class.java)
        siteName ?: return main
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val chooser = follow(main, ActivityChooseRenterInfo::class.java)
        val list = chooser.findViewById<ListView>(R.id.listViewSites)
        waitUntil { (list.adapter?.count ?: 0) > 0 }
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == siteName }
        list.performItemClick(null, position, position.toLong())
        return follow(chooser, ActivityMain::class.java)
    }

    /** The long-time site (unless another screen is given), with a duration, a bike type (unless the duration imposes one), a start date and the payment chosen. */
    protected fun chooseOnMap(duration: String, bike: Int? = null, monthly: Boolean = false, activity: ActivityMain = launch("Campus")): ActivityMain {
        waitUntil { activity.texts().containsAll(listOf("1 mois", "1 an")) }
        activity.click(duration)
        bike?.let { activity.findViewById<View>(it).performClick() }
        activity.findViewById<View>(R.id.selectLocationStartDateButton).performClick()
        val picker = activity.supportFragmentManager.findFragmentByTag("DatePicker") as DatePickerDialog
        val day = picker.selectableDays.first()
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.notifyOnDateListener()
        if (monthly) activity.findViewById<RadioButton>(R.id.monthlyPaymentButton).performClick()
        return activity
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

    protected fun DialogFragment.message() = dialog!!.findViewById<TextView>(android.R.id.message).text.toString()

    /** Clicks the view showing this text, or its nearest clickable parent. */
    protected fun Activity.click(text: String) {
        var view: View? = window.decorView.find(text) ?: error("no view shows $text")
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }

    private fun View.find(text: String): View? = when {
        !isShown -> null
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** Restarts the server with the data file less the given sites: the app keeps what it loaded. */
    protected fun restartServerWithout(vararg siteIds: String) {
        server.stop()
        val data = com.google.gson.Gson().fromJson(File("stubs/stubserver/sites.json").readText(), com.google.gson.JsonObject::class.java)
        data.getAsJsonArray("sites").removeAll { it.asJsonObject.get("id").asString in siteIds }
        val file = File.createTempFile("sites", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        server = StubServer(URL(app.getString(R.string.api_base_url)).port, file).start()
    }
}
