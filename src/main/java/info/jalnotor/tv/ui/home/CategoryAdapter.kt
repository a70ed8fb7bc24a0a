package info.jalnotor.tv.ui.home

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private val onCategoryClick: (String) -> Unit
) : ListAdapter<String, CategoryAdapter.ViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
            override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        }
    }

    private var selectedPosition = 0

    fun getSelectedPosition(): Int = selectedPosition

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val tv = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            setPadding(24, 16, 24, 16)
            textSize = 16f
            isFocusable = true
            isFocusableInTouchMode = true
        }
        return ViewHolder(tv)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), position == selectedPosition)
    }

    inner class ViewHolder(private val tv: TextView) : RecyclerView.ViewHolder(tv) {
        init {
            tv.setOnClickListener {
                val old = selectedPosition
                selectedPosition = bindingAdapterPosition
                notifyItemChanged(old)
                notifyItemChanged(selectedPosition)
                onCategoryClick(getItem(selectedPosition))
            }
            tv.setOnFocusChangeListener { _, hasFocus ->
                tv.setBackgroundColor(if (hasFocus) Color.parseColor("#E50914") else Color.TRANSPARENT)
                val isSelected = bindingAdapterPosition == selectedPosition
                tv.setTextColor(if (hasFocus) Color.WHITE else if (isSelected) Color.parseColor("#E50914") else Color.WHITE)
            }
        }

        fun bind(name: String, isSelected: Boolean) {
            tv.text = name
            tv.setTextColor(if (isSelected) Color.parseColor("#E50914") else Color.WHITE)
        }
    }
}
