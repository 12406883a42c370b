/*
 * Exercises the advertisement, reviews and image-slider screens for a company saved through
 * Backend, opening each with the company as the DATA extra. The ad test checks the company's
 * adCount after two users view the ad. The reviews test takes one customer through the review
 * list, the favourite toggle, sharing and the images, then reopens the list with SHOW_ICONS false.
 * rows() forces a layout so the review rows can be read.
 */
package com.dorvetia.dorvetia2.views.company

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.views.ad.AdvertisementActivity
import com.dorvetia.dorvetia2.views.company.images.ImageSliderActivity
import com.dorvetia.dorvetia2.views.company.reviews.ReviewsActivity
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Ads, a company's reviews and images. */
class CompanyScreensTest : AppTest() {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A saved three-byte file, so the logo, ad or photo has a URL.
     */
    private fun file(name: String) = ParseFile(name, byteArrayOf(1, 2, 3)).apply { save() }

    /**
     * totalRatings 1 is what the reviews screen shows as "(1)".
     */
    private fun company(vararg more: Pair<String, Any?>) =
        Backend.save("Company", "name" to "Shine", "ratings" to 4.0, "totalRatings" to 1, "logo" to file("logo.png"), *more)


    /**
     * Waits for the adapter, then measures and lays out the list at exactly 1080 by 2000 pixels; a
     * RecyclerView creates no child views until it is laid out, so childCount only counts rows
     * after this.
     */
    private fun Activity.rows(): List<View> = findViewById<RecyclerView>(R.id.recyclerViewReviews).run {
        idleUntil { adapter != null }
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 2000)
        (0 until childCount).map { getChildAt(it) }
    }

    @Test
    fun anAdIsShownFullScreenClosesOnATapAndCountsCustomersOnly() {
        Backend.user()
        val company = company("ad" to file("ad.png"), "adCount" to 0)
        val intent = Intent(app, AdvertisementActivity::class.java).putExtra("DATA", company)
        val ad = start(AdvertisementActivity::class.java, intent).get()
        // The first user opening the ad raises adCount from 0 to 1, and a tap on the image
        // finishes the screen.
        idleUntil { company.fetch<ParseObject>().getInt("adCount") == 1 }
        ad.findViewById<View>(R.id.imageViewAd).performClick()
        assertEquals(true, ad.isFinishing)
        // A user with userType "a" opening the same ad leaves adCount at 1.
        Backend.user("userType" to "a")
        start(AdvertisementActivity::class.java, intent)
        idleUntil { true }
        assertEquals(1, company.fetch<ParseObject>().getInt("adCount"))
    }

    @Test
    fun aCustomerReadsTheReviewsMarksTheCompanyFavouriteSharesItAndSeesItsImages() {
        val customer = Backend.user("fullName" to "Sam")
        val company = company("photo1" to file("p1.png"))
        // Of the two delivered orders only the one rated 4.0 with a comment gets a row; the
        // 0.0-rated one adds none, so single() holds.
        Backend.save("Order", "userObj" to customer, "companyObj" to company, "status" to "delivered", "clientRating" to 0.0)
        Backend.save("Order", "userObj" to customer, "companyObj" to company, "status" to "delivered", "clientRating" to 4.0,
            "clientRatingComment" to "Spotless", "dayDate" to Date())
        val rv = start(ReviewsActivity::class.java, Intent(app, ReviewsActivity::class.java).putExtra("DATA", company)).get()
        val row = rv.rows().single()
        assertEquals(listOf("Sam", "Spotless", "(1)"), listOf(row.findViewById<TextView>(R.id.textViewReviewName).text,
            row.findViewById<TextView>(R.id.textViewReviewComment).text, rv.findViewById<TextView>(R.id.textViewRating).text))
        row.performClick()
        // Tapping a review row starts nothing.
        assertEquals(null, nextStarted(rv))

        val favourite = rv.findViewById<View>(R.id.imageViewFavorite)
        // The first click adds the company id to the user's favoriteCompanies and the second
        // removes it; both results are read back from the server.
        favourite.performClick()
        idleUntil { ParseUser.getCurrentUser().fetch().getList<String>("favoriteCompanies") == listOf(company.objectId) }
        favourite.performClick()
        idleUntil { ParseUser.getCurrentUser().fetch().getList<String>("favoriteCompanies") == emptyList<String>() }

        // Share starts a chooser whose wrapped intent carries a text naming the company.
        rv.findViewById<View>(R.id.imageViewShare).performClick()
        assertEquals("Check out Shine on Dorvetia, the car wash booking app!",
            nextStarted(rv)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        rv.findViewById<View>(R.id.cardViewImages).performClick()
        // IMAGES lists the logo URL, then photo1's, so the pager has two pages; close finishes the
        // slider.
        val slider = start(ImageSliderActivity::class.java, nextStarted(rv)).get()
        assertEquals(listOf(company.getParseFile("logo")!!.url, company.getParseFile("photo1")!!.url), slider.intent.getStringArrayListExtra("IMAGES"))
        assertEquals(2, slider.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        slider.findViewById<View>(R.id.buttonClose).performClick()
        assertEquals(true, slider.isFinishing)

        // The owner's own reviews (from the dashboard, whose test opens the reviewed order) show neither icon.
        val own = start(ReviewsActivity::class.java, Intent(app, ReviewsActivity::class.java).putExtra("DATA", company).putExtra("SHOW_ICONS", false)).get()
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.imageViewShare, R.id.imageViewFavorite).map { own.findViewById<View>(it).visibility })
    }
}
