/*
 * Shows one company's name, rating, header image and list of reviews. onCreate reads the company
 * ParseObject from the "DATA" extra and fills the header through bindCompanyDetails. It then shows
 * the progress bar and asks the presenter to load reviews. The presenter answers through
 * showReviews or showError, and both of them hide the progress bar. The activity passes itself to
 * each ReviewsAdapter as its listener, and openOrderDetail receives the order.
 */
package com.dorvetia.dorvetia2.views.company.reviews

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.orderdetail.BusinessOrderDetailActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.company.images.ImageSliderActivity
import com.parse.ParseObject
import com.parse.ParseUser
import com.squareup.picasso.Picasso

class ReviewsActivity : BaseActivity(), ReviewsView, ReviewOrderListener {

    /**
     * Set once in onCreate from the "DATA" extra. The `!!` dereferences in onCreate and the
     * favorite click handler need it to be non-null, so the screen needs that extra.
     */
    var company: ParseObject? = null
    /**
     * Built at construction with this activity as its view, so its results come back through
     * showReviews and showError.
     */
    val presenter = ReviewsPresenter(this)

    private fun bindCompanyDetails(){

        // Any exception thrown while binding, including from fetchIfNeeded, is printed and shown.
        // Every step after the failing one is skipped, including the image click handler and the
        // favorite and share setup.
        try {
            // Any language code other than "en" reads the "nameAr" fields instead of "name".
            val english: Boolean = AppConfig.getLanguage() == "en"

            if(english)
            {
                findViewById<TextView>(R.id.textViewCompanyName).text =
                    company?.fetchIfNeeded<ParseObject>()?.getString("name")

                findViewById<TextView>(R.id.textViewTitle).text =
                    company?.fetchIfNeeded<ParseObject>()?.getString("name")
            }else{
                findViewById<TextView>(R.id.textViewCompanyName).text =
                    company?.fetchIfNeeded<ParseObject>()?.getString("nameAr")

                findViewById<TextView>(R.id.textViewTitle).text =
                    company?.fetchIfNeeded<ParseObject>()?.getString("nameAr")
            }


            // The no-reviews text shows only when both ratings is 0.0 and totalRatings is 0. For
            // example, ratings 0.0 with totalRatings 3 still shows the bar with zero stars. A null
            // company makes both comparisons false and takes the else branch.
            if (company?.fetchIfNeeded<ParseObject>()?.getDouble("ratings") == 0.0
                && company?.fetchIfNeeded<ParseObject>()?.getInt("totalRatings") == 0
            ){
                findViewById<TextView>(R.id.textViewRating).text = getString(R.string.no_reviews)
                findViewById<AppCompatRatingBar>(R.id.ratingBar).visibility = View.GONE
            }else{
                // With totalRatings 12 the label reads "(12)".
                findViewById<TextView>(R.id.textViewRating).text =
                    String.format("(%s)",company?.fetchIfNeeded<ParseObject>()?.getInt("totalRatings"))
                findViewById<AppCompatRatingBar>(R.id.ratingBar).visibility = View.VISIBLE
                findViewById<AppCompatRatingBar>(R.id.ratingBar).rating =
                    company?.fetchIfNeeded<ParseObject>()?.getDouble("ratings")?.toFloat()!!
            }



            Picasso.get().load(company?.fetchIfNeeded<ParseObject>()?.getParseFile("headerPhoto")?.url).into(
                findViewById<ImageView>(
                    R.id.imageViewHeader
                )
            )

            findViewById<RecyclerView>(R.id.recyclerViewReviews)
                .layoutManager = LinearLayoutManager(this)


            // The image list is rebuilt on every click from the company's current files. The order
            // is always logo, photo1, photo2, photo3, and missing files are skipped. For example,
            // if only the logo and photo2 exist, the slider gets two URLs and opens at the logo.
            findViewById<CardView>(R.id.cardViewImages).setOnClickListener {
                val images: ArrayList<String> = ArrayList()
                if (company?.fetchIfNeeded<ParseObject>()?.getParseFile("logo") != null)
                    images.add(company!!.fetchIfNeeded<ParseObject>()?.getParseFile("logo")!!.url)
                if (company?.fetchIfNeeded<ParseObject>()?.getParseFile("photo1") != null)
                    images.add(company!!.fetchIfNeeded<ParseObject>()?.getParseFile("photo1")!!.url)
                if (company?.fetchIfNeeded<ParseObject>()?.getParseFile("photo2") != null)
                    images.add(company!!.fetchIfNeeded<ParseObject>()?.getParseFile("photo2")!!.url)
                if (company?.fetchIfNeeded<ParseObject>()?.getParseFile("photo3") != null)
                    images.add(company!!.fetchIfNeeded<ParseObject>()?.getParseFile("photo3")!!.url)



                // With no image files the click does nothing.
                if(images.size > 0){

                    val intent = Intent(this, ImageSliderActivity::class.java)
                    intent.putExtra("IMAGES",images)
                    intent.putExtra("POSITION",0)
                    startActivity(intent)

                }
            }


            // The mere presence of SHOW_ICONS, whatever its value, hides share and favorite;
            // otherwise both are wired up here.
            if (!intent.hasExtra("SHOW_ICONS")) {
                setupFavoriteButton()
                setupShareButton()
            } else {
                findViewById<AppCompatImageView>(R.id.imageViewShare).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.imageViewFavorite).visibility = View.GONE
            }



        }catch (error: Exception){
            error.printStackTrace()
            DorvetiaUtils.showToast(error.localizedMessage, this)
        }

    }

    private fun setupFavoriteButton(){

        // The button starts as favorited only if the current user's favoriteCompanies list holds
        // this company's objectId. A null or empty list means not favorited.
        val list: List<String?>? = ParseUser.getCurrentUser().getList("favoriteCompanies")

        // This local is captured by the click listener below and persists across clicks, so it
        // tracks the state shown by the icon.
        var selected: Boolean

        if(list.isNullOrEmpty()){
            findViewById<AppCompatImageView>(R.id.imageViewFavorite)
                .setImageResource(R.drawable.ic_action_favorite_normal)
            selected = false
        }else{

            if(list.contains(company?.objectId)){
                findViewById<AppCompatImageView>(R.id.imageViewFavorite)
                    .setImageResource(R.drawable.ic_action_favorited)
                selected = true
            }else{
                findViewById<AppCompatImageView>(R.id.imageViewFavorite)
                    .setImageResource(R.drawable.ic_action_favorite_normal)
                selected = false
            }
        }

        // The icon flips at once on each tap, before presenter.toggleFavorite is called.
        findViewById<AppCompatImageView>(R.id.imageViewFavorite).setOnClickListener {
                if(selected){
                    findViewById<AppCompatImageView>(R.id.imageViewFavorite)
                        .setImageResource(R.drawable.ic_action_favorite_normal)
                    selected = false
                }else{
                    findViewById<AppCompatImageView>(R.id.imageViewFavorite)
                        .setImageResource(R.drawable.ic_action_favorited)
                    selected = true
                }

            presenter.toggleFavorite(company!!)
        }
    }

    private fun setupShareButton(){

        findViewById<AppCompatImageView>(R.id.imageViewShare).setOnClickListener {
            // The share text fills the share_content string with the company name in the current
            // language, read when the button is tapped.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT, String.format(
                        getString(R.string.share_content),
                        if (AppConfig.getLanguage() == "en")
                            company?.fetchIfNeeded<ParseObject>()?.getString("name")
                        else
                            company?.fetchIfNeeded<ParseObject>()?.getString("nameAr")
                    )
                )
                type = "text/plain"
            }

            // A null chooser title lets the system use its default title.
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reviews)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The toolbar title is blanked because textViewTitle carries the company name.
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        company = intent.getParcelableExtra("DATA")

        bindCompanyDetails()

        // Shown after binding and before the load starts; showReviews, showError or onResume hide
        // it again.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        presenter.loadReviews(company!!)
    }

    /**
     * The toolbar's up arrow acts as back. The super result is still returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * After returning from another screen, the progress bar is hidden only when an adapter already
     * holds at least one review. If no adapter is set yet, hiding is left to showReviews or
     * showError.
     */
    override fun onResume() {
        super.onResume()

        if (findViewById<RecyclerView>(R.id.recyclerViewReviews).adapter != null) {
            if (findViewById<RecyclerView>(R.id.recyclerViewReviews).adapter!!.itemCount > 0)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Each call replaces any previous adapter with a new one over the given list.
     */
    override fun showReviews(list: List<ParseObject>) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewReviews).adapter = ReviewsAdapter(list, this)
    }

    override fun showError(msg: String) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        DorvetiaUtils.showToast(msg, this)
    }

    /**
     * Order details open only when the "FROM" extra equals "BUSINESS"; a missing or different
     * value makes the tap do nothing.
     */
    override fun openOrderDetail(order: ParseObject) {
        if (intent.hasExtra("FROM")) {
            if (intent.getStringExtra("FROM") == "BUSINESS") {

                // This local intent shadows the activity's own intent for the rest of the block.
                val intent = Intent(this, BusinessOrderDetailActivity::class.java)
                intent.putExtra("ORDER", order)
                intent.putExtra("POSITION", 0)
                startActivity(intent)

            }
        }
    }

}
