package com.dorvetia.dorvetia2.fragments.booking

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.presenter.booking.BookingPresenter
import com.dorvetia.dorvetia2.presenter.booking.WashDetailView
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.dashboard.filter.FilterActivity
import com.dorvetia.dorvetia2.views.dashboard.selectcategory.SelectCategoryActivity
import com.dorvetia.dorvetia2.views.dashboard.selectvehicletype.SelectVehicleTypeActivity
import com.dorvetia.dorvetia2.views.dashboard.washdetail.WashDetailActivity
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.dorvetia.dorvetia2.views.selectboatsize.SelectBoatSizeActivity
import com.parse.ParseObject
import java.util.Calendar
import java.util.Date
import com.dorvetia.dorvetia2.presenter.booking.BookingState as CartSlot

/**
 * The home tab, where a customer books a wash: the vehicle (a saved one, or a type; a boat with its
 * size), the day and the hour, then the companies' offers grouped by service category and priced
 * for the type, of the chosen category (at first the default one) and as sorted and filtered on the
 * filter screen. An offer opens the wash screen, which puts it in the cart and opens checkout.
 * While the cart holds washes, a button reopens checkout, and the cart's day and hour are used for
 * further washes.
 *
 * HomeActivity calls setActive right after adding the fragment, and setOrderId and loadOrder
 * when a link arrives, possibly before the view exists: none of them touches a view that is not
 * there yet.
 */
class BookingFragment : Fragment(), WashDetailView, OffersAdapter.OfferSelectionListener {

    companion object {
        private const val DEFAULT_VEHICLE_TYPE = "sedan"
        private const val VEHICLE_TYPE_REQUEST = 1
        private const val CATEGORY_REQUEST = 2
        private const val FILTER_REQUEST = 3
        private const val BOAT_SIZE_REQUEST = 4

        fun create(): BookingFragment = BookingFragment()
    }

    private val presenter = BookingPresenter(this)
    private val services = ArrayList<Any>()
    private val shownServices = ArrayList<Any>()

    private var vehicleType: String = AppConfig.getVehicleType() ?: DEFAULT_VEHICLE_TYPE
    private var selectedDate: Date = DorvetiaUtils.getCurrentDate()
    private var selectedHour: Int = -1
    private var boatSize: String? = null

    // null shows every category; until the user chooses, the default category is taken.
    private var selectedCategory: ParseObject? = null
    private var categoryChosen = false
    private var sortType = "popularity"
    private var filterCategories = ArrayList<String>()
    private var filterItems = ArrayList<String>()

    private var offersLoaded = false
    private var pendingOrderId: String? = null

    private var textViewVehicle: DorvetiaTextView? = null
    private var textViewCategory: DorvetiaTextView? = null
    private var textViewDate: DorvetiaTextView? = null
    private var textViewTime: DorvetiaTextView? = null
    private var textViewEmpty: DorvetiaTextView? = null
    private var progressBar: ProgressBar? = null
    private var recyclerView: RecyclerView? = null
    private var buttonCart: DorvetiaButton? = null

    /**
     * true on the tab's first showing, which loads the offers; false when the tab is selected
     * again, which only brings the cart button up to date. Before the view exists there is nothing
     * to do: the view loads the offers when it is created.
     */
    fun setActive(active: Boolean) {
        if (view == null) return
        if (active || !offersLoaded) loadOffers()
        refreshCart()
    }

    // The order of a link, opened once loaded.
    fun setOrderId(orderId: String) {
        pendingOrderId = orderId
    }

    fun loadOrder() {
        val orderId = pendingOrderId ?: return
        pendingOrderId = null
        presenter.loadOrder(orderId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_booking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textViewVehicle = view.findViewById(R.id.textViewBookingVehicle)
        textViewCategory = view.findViewById(R.id.textViewBookingCategory)
        textViewDate = view.findViewById(R.id.textViewBookingDate)
        textViewTime = view.findViewById(R.id.textViewBookingTime)
        textViewEmpty = view.findViewById(R.id.textViewBookingEmpty)
        progressBar = view.findViewById(R.id.progressBarBooking)
        recyclerView = view.findViewById(R.id.recyclerViewBooking)
        buttonCart = view.findViewById(R.id.buttonBookingCart)

        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.adapter = OffersAdapter(shownServices, vehicleType, this)

        textViewVehicle?.setOnClickListener { openVehicleTypes() }
        textViewCategory?.setOnClickListener { openCategories() }
        view.findViewById<View>(R.id.textViewBookingFilter).setOnClickListener { openFilter() }
        textViewDate?.setOnClickListener { openDatePicker() }
        textViewTime?.setOnClickListener { openHourPicker() }
        buttonCart?.setOnClickListener { openCart() }

        setDefaultSlot()
        showVehicle()
        showSlot()
        loadOffers()
        refreshCart()
    }

    override fun onResume() {
        super.onResume()
        // Back from the wash screen or checkout, the cart may have changed.
        if (view != null) refreshCart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        textViewVehicle = null
        textViewCategory = null
        textViewDate = null
        textViewTime = null
        textViewEmpty = null
        progressBar = null
        recyclerView = null
        buttonCart = null
    }

    private fun loadOffers() {
        offersLoaded = true
        presenter.loadServices()
    }

    // Once no hour is left today, the default day is tomorrow.
    private fun setDefaultSlot() {
        selectedDate = DorvetiaUtils.getCurrentDate()
        if (DorvetiaUtils.firstBookableHour(selectedDate) > 23) {
            selectedDate = DorvetiaUtils.addDays(selectedDate, 1)
        }
        selectedHour = DorvetiaUtils.firstBookableHour(selectedDate)
    }

    private fun showVehicle() {
        val context = context ?: return
        val vehicle = AppConfig.getSelectedVehicle()
        val typeId = DorvetiaUtils.getResourceId(context, vehicleType, "string", context.packageName)
        val typeLabel = if (typeId != 0) getString(typeId) else vehicleType
        textViewVehicle?.text = if (vehicle != null) {
            getString(R.string.booking_vehicle_with_model, typeLabel, vehicle.getString("make").orEmpty() + " " + vehicle.getString("model").orEmpty())
        } else if (vehicleType == "boat" && boatSize != null) {
            getString(R.string.booking_vehicle_with_model, typeLabel, getString(DorvetiaUtils.getResourceId(context, "boat_size_$boatSize", "string", context.packageName)))
        } else {
            getString(R.string.booking_vehicle, typeLabel)
        }
    }

    private fun showSlot() {
        textViewDate?.text = DorvetiaUtils.fullDateFormat().format(selectedDate)
        textViewTime?.text = DorvetiaUtils.getTimeSlotText(selectedHour, AppConfig.getLanguage())
    }

    private fun openVehicleTypes() {
        val intent = Intent(requireContext(), SelectVehicleTypeActivity::class.java)
        intent.putExtra("VEHICLE", AppConfig.getSelectedVehicle())
        intent.putExtra("VEHICLE_TYPE", vehicleType)
        startActivityForResult(intent, VEHICLE_TYPE_REQUEST)
    }

    private fun openCategories() {
        val intent = Intent(requireContext(), SelectCategoryActivity::class.java)
        selectedCategory?.let { intent.putExtra(SelectCategoryActivity.INTENT_CATEGORY, it) }
        startActivityForResult(intent, CATEGORY_REQUEST)
    }

    private fun openFilter() {
        val intent = Intent(requireContext(), FilterActivity::class.java)
        intent.putExtra(FilterActivity.INTENT_KEY_SORT, sortType)
        intent.putExtra(FilterActivity.INTENT_KEY_CATEGORIES, filterCategories)
        intent.putExtra(FilterActivity.INTENT_KEY_ITEM, filterItems)
        startActivityForResult(intent, FILTER_REQUEST)
    }

    // The offers of the loaded services that the category and the filter let through, sorted.
    private fun showOffers() {
        if (context == null) return
        if (!categoryChosen) {
            selectedCategory = services.map { it as ParseObject }.firstOrNull { it.getBoolean(SelectCategoryActivity.FIELD_IS_DEFAULT) }
        }
        val english = AppConfig.getLanguage() == "en"
        textViewCategory?.text = getString(R.string.booking_category,
                selectedCategory?.getString(if (english) "titleEn" else "titleAr") ?: getString(R.string.all_))
        shownServices.clear()
        shownServices.addAll(BookingPresenter.arrange(services, vehicleType, selectedCategory, sortType, filterCategories, filterItems))
        recyclerView?.adapter = OffersAdapter(shownServices, vehicleType, this)
        textViewEmpty?.visibility = if (shownServices.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openDatePicker() {
        val calendar = Calendar.getInstance()
        calendar.time = selectedDate
        val dialog = DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
            val picked = Calendar.getInstance()
            picked.set(year, month, dayOfMonth)
            selectedDate = picked.time
            // The hour stays if the new day still has it.
            if (selectedHour < DorvetiaUtils.firstBookableHour(selectedDate)) selectedHour = DorvetiaUtils.firstBookableHour(selectedDate)
            if (selectedHour > 23) {
                selectedDate = DorvetiaUtils.addDays(selectedDate, 1)
                selectedHour = DorvetiaUtils.firstBookableHour(selectedDate)
            }
            showSlot()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        dialog.datePicker.minDate = DorvetiaUtils.getCurrentDate().time
        dialog.show()
    }

    private fun openHourPicker() {
        val hours = (DorvetiaUtils.firstBookableHour(selectedDate)..23).toList()
        if (hours.isEmpty()) return
        val labels = hours.map { DorvetiaUtils.getTimeSlotText(it, AppConfig.getLanguage()) }.toTypedArray()
        AlertDialog.Builder(requireContext())
                .setItems(labels) { _, which ->
                    selectedHour = hours[which]
                    showSlot()
                }
                .show()
    }

    /**
     * The cart button shows the number of washes in the cart. A cart booked for a slot keeps it,
     * so the day and hour follow the cart's.
     */
    private fun refreshCart() {
        val count = CheckoutActivity.cartList.size
        buttonCart?.visibility = if (count > 0) View.VISIBLE else View.GONE
        buttonCart?.text = getString(R.string.booking_view_cart, count)
        val cartDate = CartSlot.date
        if (count > 0 && cartDate != null) {
            DorvetiaUtils.serverDateFormat().parse(cartDate)?.let { selectedDate = it }
            selectedHour = CartSlot.time
            showSlot()
        }
    }

    // Checkout opened through the activity, so the home screen gets its result and opens the orders.
    private fun openCart() {
        val cartDate = CartSlot.date ?: return
        val intent = Intent(requireContext(), CheckoutActivity::class.java)
        intent.putExtra("SELECTED_TIME", CartSlot.time)
        intent.putExtra("SELECTED_MINUTE", CartSlot.minute)
        intent.putExtra("DATE", cartDate)
        requireActivity().startActivityForResult(intent, AppConfig.orderRequestCode())
    }

    override fun onOfferSelected(offer: ParseObject) {
        val intent = Intent(requireContext(), WashDetailActivity::class.java)
        intent.putExtra("OFFER", offer)
        intent.putExtra("COMPANY", offer.getParseObject("companyObj"))
        intent.putExtra("VEHICLE_TYPE", vehicleType)
        intent.putExtra("TIME", selectedHour)
        intent.putExtra("MIN", 0)
        intent.putExtra("DATE", DorvetiaUtils.serverDateFormat().format(selectedDate))
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            VEHICLE_TYPE_REQUEST -> {
                // The vehicle screen has set the selected vehicle, or cleared it for a bare type.
                val vehicle = data?.getParcelableExtra<ParseObject>("VEHICLE")
                vehicleType = vehicle?.getString("vehicleType") ?: data?.getStringExtra("VEHICLE_TYPE") ?: return
                boatSize = null
                if (vehicleType == "boat") {
                    startActivityForResult(Intent(requireContext(), SelectBoatSizeActivity::class.java), BOAT_SIZE_REQUEST)
                }
                showVehicle()
            }
            BOAT_SIZE_REQUEST -> {
                boatSize = data?.getStringExtra("SIZE")
                showVehicle()
            }
            CATEGORY_REQUEST -> {
                categoryChosen = true
                selectedCategory = data?.getParcelableExtra(SelectCategoryActivity.INTENT_CATEGORY)
            }
            FILTER_REQUEST -> {
                sortType = data?.getStringExtra(FilterActivity.INTENT_KEY_SORT) ?: sortType
                filterCategories = data?.getStringArrayListExtra(FilterActivity.INTENT_KEY_CATEGORIES) ?: filterCategories
                filterItems = data?.getStringArrayListExtra(FilterActivity.INTENT_KEY_ITEM) ?: filterItems
            }
        }
        // The offers again, for the new type, category or filter.
        showOffers()
    }

    override fun showProgress() {
        progressBar?.visibility = View.VISIBLE
        textViewEmpty?.visibility = View.GONE
    }

    override fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    override fun onServicesLoaded(servicesList: ArrayList<Any>) {
        services.clear()
        services.addAll(servicesList)
        showOffers()
    }

    override fun onOrderLoaded(order: ParseObject) {
        val context = context ?: return
        val intent = Intent(context, OrderDetailActivity::class.java)
        intent.putExtra("DATA", order)
        startActivity(intent)
    }

    override fun onError(msg: String) {
        hideProgress()
        val context = context ?: return
        if (msg.isNotEmpty()) DorvetiaUtils.showToast(msg, context)
    }
}
