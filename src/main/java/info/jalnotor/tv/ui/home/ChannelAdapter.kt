package info.jalnotor.tv.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import info.jalnotor.tv.R
import info.jalnotor.tv.data.model.Channel
import info.jalnotor.tv.utils.Constants
import info.jalnotor.tv.utils.ImageLoader
import info.jalnotor.tv.utils.PrefsManager

class ChannelAdapter(
    private val prefsManager: PrefsManager,
    private val onChannelClick: (Channel) -> Unit,
    private val onChannelLongClick: (Channel) -> Unit
) : ListAdapter<Channel, ChannelAdapter.ViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Channel>() {
            override fun areItemsTheSame(oldItem: Channel, newItem: Channel) = oldItem.streamName == newItem.streamName
            override fun areContentsTheSame(oldItem: Channel, newItem: Channel) = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val logo: ImageView = view.findViewById(R.id.channelLogo)
        private val title: TextView = view.findViewById(R.id.channelTitle)
        private val favoriteMark: View = view.findViewById(R.id.favoriteMark)

        init {
            view.setOnFocusChangeListener { v, hasFocus ->
                val scale = if (hasFocus) Constants.FOCUS_ZOOM_FACTOR else 1f
                v.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
            }
        }

        fun bind(channel: Channel) {
            title.text = channel.title
            ImageLoader.loadChannelLogo(itemView.context, channel.logo, logo)
            favoriteMark.visibility = if (prefsManager.isFavorite(channel.streamName)) View.VISIBLE else View.GONE
            itemView.setOnClickListener { onChannelClick(channel) }
            itemView.setOnLongClickListener {
                onChannelLongClick(channel)
                true
            }
        }
    }
}
