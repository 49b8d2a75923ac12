package com.solroro.canvas.View.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.R
import com.solroro.canvas.Adapter.SavedItemsGridAdapter
import com.solroro.canvas.Presenter.SavedItemsPresenter
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Activity.MainActivity

import java.io.Serializable

class SavedItemsFragment() : Fragment(), BaseFragment {
    lateinit var rootView: View
    lateinit var emptyMessageContainer: View
    lateinit var emptyTitle: TextView
    lateinit var emptySubtitle: TextView
    lateinit var titleText: TextView
    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var gridLayoutManager: GridLayoutManager
    lateinit var adapter: SavedItemsGridAdapter
    lateinit var presenter: SavedItemsPresenter
    lateinit var btnBack: View
    lateinit var btnHelp: View

    private var type: SavedItemsType = SavedItemsType.PP
    private var itemDeletedCallback: ((fragment: Fragment, itemId: String) -> Unit)? = null
    private var itemSelectedCallback: ((fragment: Fragment, itemId: String) -> Unit)? = null

    /**
     * The adapter receives this function value once, in initRecyclerView, so reassigning the
     * property after onCreateView does not change what the grid's delete button calls.
     */
    var deleteButtonClicked: ((id: String) -> Unit) = ::showDeleteDialogBox

    /**
     * The callback field is read when an item is clicked, not when this lambda is built, so it
     * sees the value restored in onCreate.
     */
    var itemClicked: ((id: String) -> Unit) = {
        itemSelectedCallback?.invoke(this, it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The type is stored by enum name in newInstance; if the key is absent the empty
            // fallback makes valueOf throw IllegalArgumentException, and without any arguments the
            // type stays PP.
            type = SavedItemsType.valueOf(it.getString(SAVED_ITEMS_TYPE) ?: "")
            itemDeletedCallback = it.getSerializable(ITEM_DELETED_CALLBACK) as ((fragment: Fragment, itemId: String) -> Unit)?
            itemSelectedCallback = it.getSerializable(ITEM_SELECTED_CALLBACK) as ((fragment: Fragment, itemId: String) -> Unit)?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Every view lookup here must run before initRecyclerView and the presenter, since both
        // use these lateinit fields.
        rootView = inflater.inflate(R.layout.fragment_saved_items, container, false)
        emptyMessageContainer = rootView.findViewById(R.id.empty_message_container)
        emptyTitle = rootView.findViewById(R.id.title_empty)
        emptySubtitle = rootView.findViewById(R.id.subtitle_empty)
        titleText = rootView.findViewById(R.id.title_text)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        btnBack = rootView.findViewById(R.id.btn_back)
        btnHelp = rootView.findViewById(R.id.btn_help)

        titleText.text = "SavedItemsTitle".localized()
        emptyTitle.text = "SavedItemsEmptyTitle".localized()
        emptySubtitle.text = "SavedItemsEmptySubtitle".localized()

        // Both empty-state views start hidden and are shown only by showEmptyMessage; nothing in
        // this class hides them again.
        emptyMessageContainer.visibility = View.GONE
        emptySubtitle.visibility = View.GONE

        // The adapter must exist before the presenter is created and told the view is ready,
        // because setItems and itemDeleted dereference the lateinit adapter.
        initRecyclerView()

        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        btnHelp.setOnClickListener {
            IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
        }

        // The non-null assertion requires the fragment to be attached to a context at this point.
        presenter = SavedItemsPresenter(context!!, this)
        presenter.viewInitialized(type)

        return rootView
    }

    fun initRecyclerView() {
        recyclerView.clipChildren = false
        adapter = SavedItemsGridAdapter(
            context = context!!,
            deleteButtonCallback = deleteButtonClicked,
            itemClickCallback = itemClicked,
        )
        // Two columns, laid out vertically and not reversed.
        gridLayoutManager = GridLayoutManager(context!!, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter
    }

    /**
     * Confirming only forwards the id to the presenter; the item leaves the grid later, through
     * itemDeleted, while the cancel button's handler does nothing of its own.
     */
    fun showDeleteDialogBox(id: String) {
        (activity as MainActivity).showDialogBox(
            title = "SavedItemDeleteDialogTitle".localized(),
            body = "SavedItemDeleteDialogBody".localized(),
            buttons = arrayOf(
                DialogBoxFragment.DialogBoxButton(action = {

                }).apply { setText("SavedItemDeleteDialogCancelButton".localized()) },
                DialogBoxFragment.DialogBoxButton(action = {
                    presenter.deleteButtonClicked(id)
                }).apply { setText("SavedItemDeleteDialogDeleteButton".localized()) }
            )
        )
    }

    /**
     * The item is removed from the adapter before the count check, so deleting the last item (1 to
     * 0) shows the empty message, and the outside callback runs before that check.
     */
    fun itemDeleted(id: String) {
        adapter.deleteItemWithId(id)
        itemDeletedCallback?.invoke(this, id)
        if (adapter.itemCount == 0) {
            showEmptyMessage()
        }
    }

    /**
     * The whole list is replaced and redrawn; an empty list here does not show the empty message.
     */
    fun setItems(items: ArrayList<SavedItemsGridAdapter.SavedItemPreviewModel>) {
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    fun showEmptyMessage() {
        emptyMessageContainer.visibility = View.VISIBLE
        emptySubtitle.visibility = View.VISIBLE
    }

    /**
     * Always reports true to whoever asks, whatever the type or screen state.
     */
    override fun onBackPressed(): Boolean {
        return true
    }

    companion object {

        val TAG = "SavedItemsFragment"
        val SAVED_ITEMS_TYPE = "SAVED_ITEMS_TYPE"
        val ITEM_DELETED_CALLBACK = "ITEM_DELETED_CALLBACK"
        val ITEM_SELECTED_CALLBACK = "ITEM_SELECTED_CALLBACK"

        // Factory method
        fun newInstance(
            type: SavedItemsType,
            itemDeletedCallback: ((fragment: Fragment, itemId: String) -> Unit),
            itemSelectedCallback: ((fragment: Fragment, itemId: String) -> Unit)
        ): SavedItemsFragment {
            // The type goes in by name and both callbacks are cast to Serializable so that
            // onCreate can read all three back from the same argument keys.
            val savedItemsFragment = SavedItemsFragment()
            val args = Bundle()
            args.putString(SAVED_ITEMS_TYPE, type.name)
            args.putSerializable(ITEM_DELETED_CALLBACK, itemDeletedCallback as Serializable)
            args.putSerializable(ITEM_SELECTED_CALLBACK, itemSelectedCallback as Serializable)
            savedItemsFragment.arguments = args
            return savedItemsFragment
        }
    }

    enum class SavedItemsType{
        PP, TextEditor
    }
}
