package info.jalnotor.tv.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import info.jalnotor.tv.data.model.Channel
import info.jalnotor.tv.data.repository.ChannelRepository
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    val channels = MutableLiveData<List<Channel>>()
    val categories = MutableLiveData<List<String>>()
    val error = MutableLiveData<String?>()

    init {
        ChannelRepository.init(application)
    }

    /**
     * The categories start with "All", so the sidebar can go back to every channel.
     */
    fun refresh() {
        viewModelScope.launch {
            val loaded = ChannelRepository.getChannels()
            channels.value = loaded
            categories.value = listOf("All") + ChannelRepository.getCategories()
            error.value = if (loaded.isEmpty()) "No channels available" else null
        }
    }
}
