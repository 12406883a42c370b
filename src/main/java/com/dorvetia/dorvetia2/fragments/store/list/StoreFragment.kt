package com.dorvetia.dorvetia2.fragments.store.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * The store tab: the items on sale.
 */
class StoreFragment : Fragment(), StoreListView {

    companion object {
        fun newInstance(): StoreFragment = StoreFragment()
    }

    private val presenter = StoreListPresenter(this)
    private val items = ArrayList<ParseObject>()

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var textViewEmpty: DorvetiaTextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerViewStoreList)
        progressBar = view.findViewById(R.id.progressBarStoreList)
        textViewEmpty = view.findViewById(R.id.textViewStoreListEmpty)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.adapter = StoreItemsAdapter(items)
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView = null
        progressBar = null
        textViewEmpty = null
    }

    // Loads the items again. Before the view exists the first load is left to onViewCreated.
    fun refresh() {
        if (view == null) return
        progressBar?.visibility = View.VISIBLE
        presenter.loadItems()
    }

    override fun showItems(items: List<ParseObject>) {
        this.items.clear()
        this.items.addAll(items)
        progressBar?.visibility = View.GONE
        textViewEmpty?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun showError(msg: String) {
        progressBar?.visibility = View.GONE
        val context = context ?: return
        DorvetiaUtils.showToast(msg, context)
    }
}
