package fr.talnevan.koboo

import android.app.Activity
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, for a person to see the app: the server of stubs/ (AppTestBase), the launcher
 * built and resumed, its looper run, each activity it starts started in turn, and the visible
 * texts of the last one printed. Not a test: run it as the README says.
 */
class AppLauncher : AppTestBase() {
    @Test
    fun start() {
        var activity: Activity = launch(System.getProperty("koboo.site"))
        while (true) {
            val end = System.currentTimeMillis() + 2000
            waitUntil { System.currentTimeMillis() > end }
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            activity = start(Class.forName(next.component!!.className) as Class<Activity>, next)
        }
        println("=== ${activity.javaClass.simpleName}: ${activity.title} ===")
        activity.texts().filter { it.isNotBlank() }.forEach { println(it) }
    }
}
