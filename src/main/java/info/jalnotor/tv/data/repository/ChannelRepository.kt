/*
 * Serves the TV channel list from a five-minute memory cache, the remote API or rows stored in
 * Room, tried in that order, and also handles category lookup, stream URL lookup and logo
 * preloading. A successful API load refreshes both the memory cache and the database table. The
 * database fallback is only used when the API call fails or returns no channels. init must run
 * before any database work; until then every save is skipped and every read returns an empty list.
 * Paging and category fallback build on the results of getChannels.
 */
package info.jalnotor.tv.data.repository

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import info.jalnotor.tv.data.api.RetrofitClient
import info.jalnotor.tv.data.api.TvApiService
import info.jalnotor.tv.data.local.AppDatabase
import info.jalnotor.tv.data.local.ChannelEntity
import info.jalnotor.tv.data.model.Channel
import info.jalnotor.tv.data.model.StreamResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Smart Channel Repository with caching and fallback support.
 * 
 * Features:
 * - Fetches channels from the API.
 * - Caches data in memory and Room database.
 * - Provides stream URL fetching.
 * - Handles offline fallback.
 * - Supports paginated loading.
 */
object ChannelRepository {
    
    private const val TAG = "ChannelRepository"
    private const val PAGE_SIZE = 20
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private const val CACHE_DURATION_MS = 5 * 60 * 1000L // 5 minutes
    
    private val apiService: TvApiService = RetrofitClient.apiService
    
    // In-memory cache
    private var cachedChannels: List<Channel>? = null
    private var cachedCategories: List<String>? = null
    /**
     * Starting at zero makes the first expiry check count as expired, because the current time
     * minus zero exceeds the window.
     */
    private var lastFetchTime: Long = 0
    
    /**
     * Stays null until init runs, and every use goes through safe calls.
     */
    private var database: AppDatabase? = null
    
    /**
     * Initialize repository with database context.
     */
    fun init(context: Context) {
        database = AppDatabase.getInstance(context)
    }
    
    /**
     * Get channels from API or cache.
     */
    suspend fun getChannels(forceRefresh: Boolean = false): List<Channel> = withContext(Dispatchers.IO) {
        // Check memory cache first
        if (!forceRefresh && cachedChannels != null && !isCacheExpired()) {
            // The memory copy is served only when a refresh isn't forced, a list exists and the
            // window hasn't passed.
            Log.d(TAG, "Returning ${cachedChannels?.size} channels from memory cache")
            return@withContext cachedChannels!!
        }
        
        // Try API
        try {
            Log.d(TAG, "Fetching channels from API...")
            val response = apiService.getChannels()
            
            // A successful response with an empty list is treated like a failure and falls through
            // to the database.
            if (response.success && response.channels.isNotEmpty()) {
                Log.d(TAG, "Loaded ${response.channels.size} channels from API")
                
                // Update cache
                cachedChannels = response.channels
                // The timestamp is set only here. A database fallback fills cachedChannels but
                // leaves lastFetchTime as it was, so the next call retries the API unless an
                // earlier API load is still inside the window.
                lastFetchTime = System.currentTimeMillis()
                
                // Save to database
                saveToDatabase(response.channels)
                
                return@withContext response.channels
            }
        } catch (e: Exception) {
            Log.e(TAG, "API error: ${e.message}", e)
        }
        
        // Fallback to database cache
        val dbChannels = getFromDatabase()
        if (dbChannels.isNotEmpty()) {
            Log.d(TAG, "Returning ${dbChannels.size} channels from database cache")
            cachedChannels = dbChannels
            return@withContext dbChannels
        }
        
        Log.e(TAG, "No channels available")
        return@withContext emptyList()
    }
    
    /**
     * Get channels with pagination.
     * Returns a slice of channels based on page number.
     */
    suspend fun getChannelsPaged(page: Int, pageSize: Int = PAGE_SIZE): List<Channel> = withContext(Dispatchers.IO) {
        val allChannels = getChannels()
        // Pages are zero-based. With 45 channels and pageSize 20, page 2 gives startIndex 40 and
        // endIndex min(60, 45) = 45, so it returns 5 channels. Page 3 starts at 60, which is at
        // least 45, so it returns an empty list.
        val startIndex = page * pageSize
        val endIndex = minOf(startIndex + pageSize, allChannels.size)
        
        if (startIndex >= allChannels.size) {
            return@withContext emptyList()
        }
        
        allChannels.subList(startIndex, endIndex)
    }
    
    /**
     * Get categories from API or cache.
     */
    suspend fun getCategories(): List<String> = withContext(Dispatchers.IO) {
        // Check cache
        if (cachedCategories != null) {
            // Categories never expire; only clearCache resets them.
            return@withContext cachedCategories!!
        }
        
        // Try API endpoint first
        try {
            Log.d(TAG, "Fetching categories from API...")
            val response = apiService.getCategories()
            // If the response isn't successful or the call throws, categories are taken from the
            // in-memory channels, distinct in first-seen order. That fallback isn't stored in
            // cachedCategories, and it is empty if no channels have been loaded yet.
            if (response.success) {
                cachedCategories = response.categories
                Log.d(TAG, "Loaded ${response.categories.size} categories")
                return@withContext response.categories
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching categories: ${e.message}", e)
        }
        
        // Fallback: extract from cached channels
        return@withContext cachedChannels?.map { it.category }?.distinct() ?: emptyList()
    }
    
    /**
     * Fetch stream URL for a channel.
     */
    suspend fun getStreamUrl(channelName: String): StreamResponse? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching stream URL for: $channelName")
            // Any exception gives null, so callers can't tell a network error from a bad response.
            val response = apiService.getStreamUrl(channelName)
            Log.d(TAG, "Stream URL: ${response.url}")
            response
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching stream URL: ${e.message}", e)
            null
        }
    }
    
    /**
     * Get channels filtered by category.
     */
    fun getChannelsByCategory(channels: List<Channel>, category: String): List<Channel> {
        // "All" in any letter case returns the given list itself. Other categories are matched
        // without regard to case.
        return if (category.equals("All", ignoreCase = true)) {
            channels
        } else {
            channels.filter { it.category.equals(category, ignoreCase = true) }
        }
    }
    
    /**
     * Preload channel logos into Glide cache.
     */
    fun preloadLogos(context: Context, channels: List<Channel>) {
        Log.d(TAG, "Preloading ${channels.size} channel logos...")
        
        // Channels with an empty logo are skipped. The application context keeps the Glide
        // requests from being tied to an activity's lifecycle.
        channels.forEach { channel ->
            if (channel.logo.isNotEmpty()) {
                Glide.with(context.applicationContext)
                    .load(channel.logo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .preload()
            }
        }
    }
    
    /**
     * Preload logos for visible channels only (first 30 by default).
     */
    fun preloadVisibleLogos(context: Context, channels: List<Channel>, limit: Int = 30) {
        // take returns the whole list when it holds fewer than limit channels.
        preloadLogos(context, channels.take(limit))
    }
    
    /**
     * Clear the in-memory cache and the database cache.
     */
    suspend fun clearCache() = withContext(Dispatchers.IO) {
        cachedChannels = null
        cachedCategories = null
        lastFetchTime = 0
        // Before init the database rows are left untouched.
        database?.channelDao()?.deleteAll()
        Log.d(TAG, "Cache cleared")
    }
    
    // Private helpers
    
    private fun isCacheExpired(): Boolean {
        // The comparison is strict. Fetched at time t, the cache is still fresh at t + 300,000 and
        // expired at t + 300,001.
        return System.currentTimeMillis() - lastFetchTime > CACHE_DURATION_MS
    }
    
    private suspend fun saveToDatabase(channels: List<Channel>) {
        try {
            val entities = channels.map { channel ->
                ChannelEntity(
                    id = channel.id,
                    title = channel.title,
                    logo = channel.logo,
                    streamName = channel.streamName,
                    category = channel.category
                )
            }
            // Deleting before inserting makes the table mirror only the latest API list. Any error
            // is logged and swallowed, so getChannels still returns the API result.
            database?.channelDao()?.deleteAll()
            database?.channelDao()?.insertAll(entities)
            Log.d(TAG, "Saved ${entities.size} channels to database")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving to database: ${e.message}", e)
        }
    }
    
    private suspend fun getFromDatabase(): List<Channel> {
        return try {
            // A read error gives an empty list, which makes getChannels report that no channels
            // are available.
            val entities = database?.channelDao()?.getAllChannelsSync() ?: emptyList()
            entities.map { entity ->
                Channel(
                    id = entity.id,
                    title = entity.title,
                    logo = entity.logo,
                    streamName = entity.streamName,
                    category = entity.category
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading from database: ${e.message}", e)
            emptyList()
        }
    }
}
