/*
 * Runs the TV home screen: a category sidebar, a five-column channel grid, a search box with voice
 * input, and buttons for favourites and credits. HomeViewModel delivers channels and categories
 * through LiveData. Each change of category, search text or favourites runs filterAndDisplay,
 * which narrows allChannels and hands the result to ChannelAdapter. D-pad focus between the
 * sidebar and the grid is steered both by a custom GridLayoutManager and by dispatchKeyEvent.
 * Picking a channel records it in PrefsManager and starts PlayerActivity with the whole channel
 * list, and an update check runs once at creation.
 */
package info.jalnotor.tv.ui.home

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import info.jalnotor.tv.R
import info.jalnotor.tv.data.model.Channel
import info.jalnotor.tv.data.repository.ChannelRepository
import info.jalnotor.tv.ui.player.PlayerActivity
import info.jalnotor.tv.update.UpdateManager
import info.jalnotor.tv.utils.PrefsManager
import info.jalnotor.tv.utils.VoiceSearchHelper
import kotlinx.coroutines.launch

class HomeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "HomeActivity"
        /**
         * Shared by the grid's span count, the focus arithmetic in the layout manager and the
         * first-column test in dispatchKeyEvent, so all three must stay in step.
         */
        private const val GRID_COLUMNS = 5
    }

    private lateinit var viewModel: HomeViewModel
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var prefsManager: PrefsManager
    private lateinit var updateManager: UpdateManager
    private lateinit var voiceSearchHelper: VoiceSearchHelper

    private lateinit var channelGrid: RecyclerView
    private lateinit var categoryList: RecyclerView
    private lateinit var searchInput: EditText
    private lateinit var voiceSearchBtn: ImageButton
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView
    private lateinit var favoritesBtn: TextView
    private lateinit var creditsBtn: TextView
    private lateinit var shimmerLayout: ShimmerFrameLayout
    private lateinit var currentCategoryText: TextView

    /**
     * The latest unfiltered list from the view model. Every filter starts from it, and it is also
     * what PlayerActivity receives.
     */
    private var allChannels: List<Channel> = emptyList()
    /**
     * Holds an uppercased category name or one of the markers "ALL" and "FAVORITES".
     * filterAndDisplay, showFavorites and onResume branch on these exact strings.
     */
    private var currentCategory: String = "ALL"
    private var searchQuery: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE makes the system treat the window as secure, so screenshots and screen
        // recording of it are blocked.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_home)

        prefsManager = PrefsManager(this)
        updateManager = UpdateManager(this)
        voiceSearchHelper = VoiceSearchHelper(this)

        // initViews must run first because the setup calls below use its lateinit views. The
        // adapters must also exist before setupViewModel, since its observers call them.
        initViews()
        setupCategoryList()
        setupChannelGrid()
        setupSearch()
        setupSidebarButtons()
        setupViewModel()

        checkForUpdates()
    }

    private fun checkForUpdates() {
        lifecycleScope.launch {
            val updateInfo = updateManager.checkForUpdate()
            // A forced update is offered even when the user has skipped that version code.
            // Otherwise a skipped version is never shown again.
            if (updateInfo != null &&
                updateManager.isUpdateAvailable(updateInfo) &&
                (!updateManager.isVersionSkipped(updateInfo.versionCode) || updateInfo.forceUpdate)
            ) {
                updateManager.showUpdateDialog(this@HomeActivity, updateInfo) {
                    updateManager.downloadAndInstallApk(updateInfo.apkUrl)
                }
            }
        }
    }

    private fun initViews() {
        channelGrid = findViewById(R.id.channelGrid)
        categoryList = findViewById(R.id.categoryList)
        progressBar = findViewById(R.id.progressBar)
        emptyText = findViewById(R.id.emptyText)
        favoritesBtn = findViewById(R.id.favoritesBtn)
        creditsBtn = findViewById(R.id.creditsBtn)
        searchInput = findViewById(R.id.searchInput)
        currentCategoryText = findViewById(R.id.currentCategoryText)
        shimmerLayout = findViewById(R.id.shimmerLayout)
        // The shimmer placeholder runs and the grid stays hidden until the first channel list
        // arrives in the channels observer.
        shimmerLayout.startShimmer()
        channelGrid.visibility = View.GONE
    }

    private fun setupCategoryList() {
        categoryAdapter = CategoryAdapter { category ->
            currentCategory = category
            // The sidebar passes uppercased names, so the label shows "ALL CHANNELS" for the
            // marker and the category name as is otherwise.
            currentCategoryText.text = if (category == "ALL") "ALL CHANNELS" else category
            filterAndDisplay()
        }

        categoryList.layoutManager = LinearLayoutManager(this)
        categoryList.adapter = categoryAdapter
        categoryList.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    private fun setupChannelGrid() {
        channelAdapter = ChannelAdapter(
            prefsManager = prefsManager,
            onChannelClick = { channel -> playChannel(channel) },
            onChannelLongClick = { channel ->
                val added = prefsManager.toggleFavorite(channel.streamName)
                Toast.makeText(
                    this,
                    if (added) "★ Added to Favorites" else "Removed",
                    Toast.LENGTH_SHORT
                ).show()
                channelAdapter.notifyDataSetChanged()
                if (currentCategory == "FAVORITES") filterAndDisplay()
            }
        )

        channelGrid.layoutManager = object : GridLayoutManager(this, GRID_COLUMNS) {
            // Returning null lets the normal focus search run, returning focused keeps focus where
            // it is, and returning another view sends focus there. With 12 items, totalRows is (12
            // + 4) / 5 = 3. Position 11 is in row 2, column 1, so DOWN stays put, and because it
            // is the last item, RIGHT stays put as well.
            override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
                val pos = getPosition(focused)
                // Views that are not grid items fall through to the default search.
                if (pos == RecyclerView.NO_POSITION) return super.onInterceptFocusSearch(focused, direction)
                val col = pos % GRID_COLUMNS
                val row = pos / GRID_COLUMNS
                val totalRows = (itemCount + GRID_COLUMNS - 1) / GRID_COLUMNS

                return when (direction) {
                    View.FOCUS_LEFT -> {
                        if (col > 0) null // Let it move inside the grid
                        else super.onInterceptFocusSearch(focused, direction)
                    }
                    View.FOCUS_RIGHT -> {
                        if (col == GRID_COLUMNS - 1 || pos == itemCount - 1) focused // Stay
                        else super.onInterceptFocusSearch(focused, direction)
                    }
                    View.FOCUS_DOWN -> {
                        if (row >= totalRows - 1) focused // Stay (if at bottom)
                        else super.onInterceptFocusSearch(focused, direction)
                    }
                    View.FOCUS_UP -> {
                        if (row == 0) searchInput // Jump to search
                        else super.onInterceptFocusSearch(focused, direction)
                    }
                    else -> super.onInterceptFocusSearch(focused, direction)
                }
            }
        }
        channelGrid.adapter = channelAdapter
        channelGrid.descendantFocusability =
            android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    private fun setupSearch() {
        voiceSearchBtn = findViewById(R.id.voiceSearchBtn)

        voiceSearchBtn.setOnClickListener {
            startVoiceSearch()
        }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each keystroke trims the text and filters again, so leading or trailing spaces
                // never affect the match.
                searchQuery = s?.toString()?.trim() ?: ""
                filterAndDisplay()
            }
        })

        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search action on the keyboard moves focus into the grid and consumes the
                // event. Other actions are left to the default handling.
                channelGrid.requestFocus()
                true
            } else false
        }
    }

    private fun setupSidebarButtons() {
        favoritesBtn.setOnClickListener { showFavorites() }
        // Focus swaps the text and background colours, so the focused button stands out when using
        // the remote.
        favoritesBtn.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                (v as TextView).setTextColor(0xFFFFFFFF.toInt())
                v.setBackgroundColor(0xFFE50914.toInt())
            } else {
                (v as TextView).setTextColor(0xFFFFD700.toInt())
                v.setBackgroundColor(0x00000000)
            }
        }

        creditsBtn.setOnClickListener {
            showCredits()
        }
        // Focus also sets isSelected, and leaving focus clears it. Unlike the favourites button,
        // the background resource set on focus is not reset when focus leaves.
        creditsBtn.setOnFocusChangeListener { v, hasFocus ->
            val tv = v as TextView
            if (hasFocus) {
                tv.setTextColor(0xFFFFFFFF.toInt())
                v.setBackgroundResource(R.drawable.sidebar_item_bg)
                tv.isSelected = true
            } else {
                tv.setTextColor(0xFFAAAAAA.toInt())
                tv.isSelected = false
            }
        }

    }

    private fun setupViewModel() {
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

        // Every emission, including ones caused by refresh in onResume, replaces allChannels and
        // reapplies the current category and query, so the user's filter survives a reload.
        viewModel.channels.observe(this) { channels ->
            Log.d(TAG, "Loaded ${channels.size} channels")
            allChannels = channels

            shimmerLayout.stopShimmer()
            shimmerLayout.visibility = View.GONE
            channelGrid.visibility = View.VISIBLE
            progressBar.visibility = View.GONE

            filterAndDisplay()

            // Asks the repository to preload logos for the loaded channels, passing 30 as the
            // limit argument.
            ChannelRepository.preloadVisibleLogos(this, channels, 30)
        }

        viewModel.categories.observe(this) { categories ->
            Log.d(TAG, "Loaded ${categories.size} categories")
            // Names are uppercased here, and filterAndDisplay uppercases each channel's category,
            // so a sidebar pick matches regardless of the feed's letter case.
            categoryAdapter.submitList(categories.map { it.uppercase() })
        }

        viewModel.error.observe(this) { error ->
            error?.let {
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun filterAndDisplay() {
        // The category (or favourites) filter runs first, then a case-insensitive title search.
        // With no category and an empty query, all channels show.
        var filtered = allChannels

        if (currentCategory == "FAVORITES") {
            val favorites = prefsManager.getFavorites()
            // Favourites are matched by streamName, the same key toggleFavorite stores.
            filtered = filtered.filter { it.streamName in favorites }
        } else if (currentCategory != "ALL") {
            filtered = filtered.filter {
                it.category.uppercase() == currentCategory
            }
        }

        if (searchQuery.isNotEmpty()) {
            filtered = filtered.filter {
                it.title.contains(searchQuery, ignoreCase = true)
            }
        }

        channelAdapter.submitList(filtered)
        // In the favourites view with an empty query, the text is left alone, so the "Long-press
        // any channel to add" hint set by showFavorites stays. In every other case the generic
        // no-channels string is shown.
        if (currentCategory != "FAVORITES" || searchQuery.isNotEmpty()) emptyText.setText(R.string.no_channels)
        emptyText.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showFavorites() {
        // Builds the favourites list straight from allChannels, without applying the search query,
        // and sets the empty-state hint that filterAndDisplay then keeps.
        currentCategory = "FAVORITES"
        currentCategoryText.text = "★ FAVORITES"
        val favorites = prefsManager.getFavorites()
        val favList = allChannels.filter { it.streamName in favorites }
        channelAdapter.submitList(favList)
        emptyText.text = "Long-press any channel to add"
        emptyText.visibility = if (favList.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showCredits() {
        // Inflated with no parent because AlertDialog supplies its own container for the view.
        val dialogView = layoutInflater.inflate(R.layout.dialog_credits, null)
        
        // Set version from the installed package info
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            dialogView.findViewById<TextView>(R.id.versionText).text = "Version ${pInfo.versionName}"
        } catch (e: Exception) {}

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        
        // A transparent window background lets the custom layout's own background and shape show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.show()
    }

    private fun playChannel(channel: Channel) {
        // History and last channel are written before the player starts, so they are stored even
        // if the launch fails.
        prefsManager.addToHistory(channel.streamName)
        prefsManager.setLastChannel(channel.streamName)

        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("channel_name", channel.streamName)
            putExtra("channel_title", channel.title)
            // The full unfiltered list is passed, not the filtered grid, as two parallel lists in
            // the same order, so index i of names and of titles describe the same channel.
            putStringArrayListExtra(
                "all_channels",
                ArrayList(allChannels.map { it.streamName })
            )
            putStringArrayListExtra(
                "all_titles",
                ArrayList(allChannels.map { it.title })
            )
        }
        startActivity(intent)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are steered, so key-up events always reach the default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val focused = currentFocus
                    if (focused != null) {
                        // The sidebar counts as any category row, the two buttons or the search
                        // box.
                        val isOnSidebar = categoryList.findContainingViewHolder(focused) != null ||
                                        focused == favoritesBtn || 
                                        focused == creditsBtn || 
                                        focused == searchInput
                        
                        if (isOnSidebar) {
                            // getChildAt(0) is the first attached child, which is the first
                            // visible cell and not necessarily adapter position 0 once the grid
                            // has scrolled. The key is consumed even when the grid is empty, so
                            // focus stays where it was.
                            if (channelGrid.childCount > 0) {
                                channelGrid.getChildAt(0)?.requestFocus()
                            }
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val focused = currentFocus
                    if (focused != null) {
                        val isOnGrid = channelGrid.findContainingViewHolder(focused) != null
                        if (isOnGrid) {
                            // A view that has lost its adapter position yields -1, and -1 % 5 is
                            // -1, so such a view falls through to the default handling.
                            val pos = channelGrid.getChildAdapterPosition(focused)
                            if (pos % GRID_COLUMNS == 0) { // First column
                                val activeCatPos = categoryAdapter.getSelectedPosition()
                                // The selected row may be off screen and have no view holder yet.
                                // The lookup is therefore posted until after the scroll's layout
                                // pass, and it falls back to the favourites button if the row
                                // still is not bound.
                                categoryList.scrollToPosition(activeCatPos)
                                categoryList.post {
                                    val vh = categoryList.findViewHolderForAdapterPosition(activeCatPos)
                                    if (vh != null) vh.itemView.requestFocus()
                                    else favoritesBtn.requestFocus()
                                }
                                return true
                            }
                        }
                    }
                }
                KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOICE_ASSIST -> {
                    // The remote's search and voice keys open voice search from anywhere on the
                    // screen and are consumed.
                    startVoiceSearch()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun startVoiceSearch() {
        voiceSearchHelper.showVoiceSearchDialog(this) { query ->
            searchInput.setText(query)
            searchQuery = query
            filterAndDisplay()
            Toast.makeText(this, "🔍 Searching: $query", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up data changes made while the player was in front.
        // Reopening favourites also reflects any favourites toggled elsewhere.
        viewModel.refresh()
        if (currentCategory == "FAVORITES") showFavorites()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code comes from VoiceSearchHelper. When permission is granted, the voice
        // search that was interrupted is started again. A denial, or an empty result from a
        // cancelled request, only shows a toast.
        if (requestCode == VoiceSearchHelper.REQUEST_RECORD_AUDIO) {
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                startVoiceSearch()
            } else {
                Toast.makeText(this, "🎤 Voice permission required for search", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the helper's resources together with the activity.
        voiceSearchHelper.destroy()
    }
}
