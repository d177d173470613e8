/*
 * Launching with the site Gare chosen must put FragmentRent in the container and, once the server
 * answers, show that site with its three bikes.
 */
package fr.talnevan.koboo

import fr.talnevan.koboo.fragment.FragmentRent
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivityMainTest : AppTestBase() {
    @Test
    fun launcherShowsFragmentRent() {
        val activity = launch("Gare")
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is FragmentRent)
        waitUntil { activity.texts().any { it.startsWith("Gare - 3 vélos disponibles") } }
    }
}
