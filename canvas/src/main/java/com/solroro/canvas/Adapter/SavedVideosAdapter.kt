/*
 * Shows saved timelapse videos in a RecyclerView, one row each with the image name, product name,
 * creation date and time, video length and a thumbnail. Models are appended through addItems, rows
 * are inflated in onCreateViewHolder and filled in onBindViewHolder. onBindViewHolder wires a row
 * tap and the remove button to the constructor callbacks, passing the row's model. Removal goes
 * through removeItemAt, which edits the list and notifies so that bound positions stay in step.
 */
package com.solroro.canvas.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solroro.canvas.Model.DataModels.TimelapseDataModel
import com.solroro.canvas.R
import com.facebook.drawee.view.SimpleDraweeView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import org.joda.time.Duration
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class SavedVideosAdapter(
    val context: Context,
    var clickListener: (model: TimelapseDataModel) -> Unit,
    var removeListener: (position: Int, model: TimelapseDataModel) -> Unit
) : RecyclerView.Adapter<SavedVideosAdapter.ViewHolder>() {
    /**
     * The adapter owns this list, and each index equals the adapter position of its row.
     */
    private val mItems: ArrayList<TimelapseDataModel> = ArrayList<TimelapseDataModel>()
    /**
     * Appends to the end but posts no change notification, so new rows appear only after the
     * caller notifies the adapter.
     */
    fun addItems(items: ArrayList<TimelapseDataModel>) {
        mItems.addAll(items)
    }


    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * 새로운 View를 만들어야 할 때 불려진다. 동작은 항상 같음: xml 레이아웃을 이용해 view holder를 초기화한다.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate an item view.
        val contactView: View = LayoutInflater.from(context).inflate(R.layout.item_saved_video, parent, false)

        // Create viewHolder
        val viewHolder = ViewHolder(contactView)
        // Clips the row's children to the outline of main_layout, so content stays inside its
        // shape, such as rounded corners.
        viewHolder.mainLayout.setClipToOutline(true)
        return viewHolder
    }

    /**
     * The position must be in 0 until size, or removeAt throws IndexOutOfBoundsException.
     */
    fun removeItemAt(position: Int) {
        mItems.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds every row after the removed one, because the click lambdas keep their bind-time
        // position. For example, removing index 1 of 5 leaves 4 rows, so positions 1 to 3 are
        // rebound.
        notifyItemRangeChanged(position, itemCount - position)
    }

    /**
     * Item을 보여주기 위한 텍스트뷰 선언
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var titleText: TextView = view.findViewById(R.id.title_text)
        var subtitleText: TextView = view.findViewById(R.id.subtitle_text)
        var datetimeText: TextView = view.findViewById(R.id.datetime_text)
        var imageView: SimpleDraweeView = view.findViewById(R.id.image)
        var btnRemove: View = view.findViewById(R.id.btn_remove)
        var mainLayout: ViewGroup = view.findViewById(R.id.main_layout)

    }

    /**
     * Viewholder의 view내 위젯들에게 내용 변경이 필요할 때 불려진다.
     * 따라서 view holder는 indexed data에 따라 반드시 올바르게 population되어야 함
     *
     * Params  :
     * viewHolder 타입 내용 변경이 필요한 view holder
     * @param position  방금 변경된 데이터의 position
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model: TimelapseDataModel = mItems[position]

        // title
        holder.titleText.text = model.imageName
        // subtitle
        holder.subtitleText.setText(model.productName)
        // date time
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = model.creationDateTimeMillis
        val date = calendar.time
        val datePart = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(date)
        val timePart = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date)
        val duration: Duration =
            Duration.millis(model.videoDurationMillis)
        val timePattern: DateTimeFormatter = DateTimeFormat.forPattern("mm:ss")
        // Keeps only minutes and seconds of the length, so 95,000 ms shows as "01:35".
        val durationString = LocalTime.fromMillisOfDay(duration.getMillis()).toString(timePattern)
        holder.datetimeText.text = "$datePart ‧ $timePart ‧ $durationString"

        holder.imageView.setImageURI(model.thumbnailUrl)

        holder.itemView.setOnClickListener {
            clickListener(mItems[position])
        }

        holder.btnRemove.setOnClickListener(View.OnClickListener {
            // This does not remove the item itself. The callback gets the position and model, and
            // the actual removal is done through removeItemAt.
            removeListener(position, mItems[position])
        })

    }

}
