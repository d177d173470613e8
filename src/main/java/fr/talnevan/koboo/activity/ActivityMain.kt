/*
 * Hosts either the rent map fragment or the long-rent form in one container, and starts the
 * follow-on screens with their data packed as intent extras. To show the form, the same activity
 * class is launched again with a LongTimeBookRequest extra, so each form gets its own instance on
 * the back stack. The summary and bank-card screens receive plain extras.
 */
package fr.talnevan.koboo.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fr.talnevan.koboo.R
import fr.talnevan.koboo.fragment.FragmentLongRentForm
import fr.talnevan.koboo.fragment.FragmentRent
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.rest.model.PostLongBookableBook

/** The launcher: the rent map, or the long-rent form when started with a request. */
class ActivityMain : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs only on first creation. After a configuration change the fragment manager restores
        // the fragment already there, and adding another would stack a second one.
        if (savedInstanceState == null) {
            val request = intent.getParcelableExtra<LongTimeBookRequest>(EXTRA_REQUEST)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, request?.let { FragmentLongRentForm.getInstance(it) } ?: FragmentRent())
                .commit()
        }
    }

    /**
     * The summary screen lists every extra it gets, so each key added here shows up there.
     */
    fun goToSummary(nbBikes: Int, siteId: String, type: String?) = startActivity(
        Intent(this, ActivitySummary::class.java)
            .putExtra("nb_bikes", nbBikes)
            .putExtra("site_id", siteId)
            .putExtra("type", type)
    )

    /** The form opens as a screen of its own, which it finishes when done. */
    fun goToLongRentForm(request: LongTimeBookRequest) =
        startActivity(Intent(this, ActivityMain::class.java).putExtra(EXTRA_REQUEST, request))

    /**
     * siteType travels as its enum name and postData as its toString text, so the receiver gets
     * strings; a null type or null data becomes a null extra.
     */
    fun goToBankCardList(
        bookId: String,
        cardId: String?,
        clientSecret: String?,
        nbBikes: Int,
        siteId: String,
        stripeToken: String,
        siteType: SiteType?,
        postData: PostLongBookableBook? = null
    ) = startActivity(
        Intent(this, ActivityBankCardList::class.java)
            .putExtra("book_id", bookId)
            .putExtra("card_id", cardId)
            .putExtra("client_secret", clientSecret)
            .putExtra("nb_bikes", nbBikes)
            .putExtra("site_id", siteId)
            .putExtra("stripe_token", stripeToken)
            .putExtra("site_type", siteType?.name)
            .putExtra("post_data", postData?.toString())
    )

    companion object {
        const val EXTRA_REQUEST = "request"
    }
}
