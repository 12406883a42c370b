/*
 * newInstance packs the tab number, the city's areas and the IDs of the areas already in this
 * tab's list into the fragment arguments. onCreateView builds a RecyclerView in code with an
 * inline adapter over those arguments. Each check change goes to onAreaChecked, which edits both
 * lists on the company and calls the listener so the other tab can show the change.
 */
package com.dorvetia.dorvetia2.business.views.areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject

/**
 * One tab of the areas screen: every area of the city with a check box, checked when the area is
 * in this tab's list. An area is charged or blocked, not both, so checking it here takes it out of
 * the other list. The lists are written into the company (AppConfig.currentCompany()); the
 * activity's save action, added to the menu here, saves them.
 */
class AreasFragment : Fragment() {

    companion object {
        const val TAB_CHARGED = 0
        const val TAB_BLOCKED = 1

        /**
         * selected holds area objectIds; on bind each is compared with an area's objectId.
         */
        fun newInstance(tab: Int, areas: ArrayList<ParseObject>, selected: ArrayList<String>) = AreasFragment().apply {
            arguments = Bundle().apply {
                putInt("TAB", tab)
                putParcelableArrayList("AREAS", areas)
                putStringArrayList("SELECTED", selected)
            }
        }
    }

    var listener: AreaListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never called, so the save item would not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_save, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Missing arguments give empty lists, so the tab shows no rows instead of failing.
        val areas = requireArguments().getParcelableArrayList<ParseObject>("AREAS").orEmpty()
        val selected = requireArguments().getStringArrayList("SELECTED").orEmpty()
        val english = AppConfig.getLanguage() == "en"
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_check, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val area = areas[position]
                // The root view of the row layout must be a CheckBox, or this cast throws.
                val checkBox = holder.itemView as CheckBox
                // The old listener is removed before isChecked is set; otherwise checking or
                // unchecking a recycled row would fire the previous area's listener and write a
                // change the user never made.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.text = area.getString(if (english) "areaNameEn" else "areaNameAr")
                // selected is the list given at creation, and taps do not change it; only the
                // company's lists change.
                checkBox.isChecked = selected.contains(area.objectId)
                checkBox.setOnCheckedChangeListener { _, checked -> onAreaChecked(area.objectId, checked) }
            }

            override fun getItemCount(): Int = areas.size
        }
        return list
    }

    private fun onAreaChecked(areaId: String, checked: Boolean) {
        // Without a current company the tap is dropped.
        val company = AppConfig.currentCompany() ?: return
        val tab = requireArguments().getInt("TAB")
        val key = if (tab == TAB_CHARGED) "chargesAreas" else "blockedAreas"
        val otherKey = if (tab == TAB_CHARGED) "blockedAreas" else "chargesAreas"
        val list = ArrayList(company.getList<String>(key).orEmpty())
        val other = ArrayList(company.getList<String>(otherKey).orEmpty())
        // Removing first keeps each ID in the list at most once. Example on the charged tab with
        // charged [a,b] and blocked [c]: checking c gives charged [a,b,c] and blocked [];
        // unchecking b gives charged [a,c] and leaves blocked as it is.
        list.remove(areaId)
        if (checked) {
            list.add(areaId)
            other.remove(areaId)
        }
        company.put(key, list)
        company.put(otherKey, other)
        // Nothing is saved here; the save menu item does that.
        listener?.reloadAreas(tab)
    }
}
