/*
 * Loads channel logos into ImageViews through Glide and manages the cache Glide fills.
 * loadChannelLogo shows the placeholder directly for a null or blank URL. Otherwise it runs a
 * Glide request with the shared defaultOptions and can cross-fade the result. The preload methods
 * warm Glide's caches from background coroutines and discard any errors. The cache helpers clear
 * Glide's memory and disk caches and measure the channel_logos folder on disk; formatCacheSize
 * turns that size into a short label.
 */
package info.jalnotor.tv.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import info.jalnotor.tv.R
import kotlinx.coroutines.launch

object ImageLoader {
    
    // Options par défaut pour une qualité optimale
    private val defaultOptions = RequestOptions()
        .placeholder(R.drawable.placeholder_channel)
        .error(R.drawable.placeholder_channel)
        .diskCacheStrategy(DiskCacheStrategy.ALL) // Cache à la fois les versions originales et redimensionnées
        .centerCrop()
    
    fun loadChannelLogo(
        context: Context,
        imageUrl: String?,
        imageView: ImageView,
        animate: Boolean = true
    ) {
        // A blank URL never reaches Glide, so the view shows the placeholder at once, with no
        // request and no fade.
        if (imageUrl.isNullOrBlank()) {
            imageView.setImageResource(R.drawable.placeholder_channel)
            return
        }
        
        val loader = Glide.with(context)
            .load(imageUrl)
            .apply(defaultOptions)
        
        if (animate) {
            // The fade lasts 150 ms. With animate set to false, the drawable appears without a
            // transition.
            loader.transition(DrawableTransitionOptions.withCrossFade(150))
        }
        
        loader.into(imageView)
    }
    
    fun preloadLogos(context: Context, urls: List<String>) {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            // Only the first 50 URLs are preloaded. The try sits inside the loop, so a failing URL
            // is skipped and the rest still load.
            urls.take(50).forEach { url ->
                try {
                    Glide.with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .preload()
                } catch (e: Exception) {
                    // Ignore les erreurs de préchargement
                }
            }
        }
    }
    
    fun preloadLogo(context: Context, url: String?) {
        // A null or blank URL returns before any coroutine is started.
        if (url.isNullOrBlank()) return
        
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .preload()
            } catch (e: Exception) {
                // Ignore
            }
        }
    }
    
    fun clearMemoryCache(context: Context) {
        Glide.get(context).clearMemory()
    }
    
    fun clearAllCache(context: Context) {
        Glide.get(context).clearMemory()
        // Memory is cleared on the calling thread, while the disk clear runs on IO, because Glide
        // requires clearDiskCache to run off the main thread.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            Glide.get(context).clearDiskCache()
        }
    }
    
    suspend fun getCacheSize(context: Context): Long {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val cacheDir = java.io.File(context.cacheDir, "channel_logos")
            if (cacheDir.exists()) {
                // Adds up the length of every file under the folder, nested files included.
                // Returns 0 when the folder does not exist yet.
                cacheDir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
            } else 0L
        }
    }
    
    fun formatCacheSize(bytes: Long): String {
        return when {
            // Integer division rounds down: 1023 gives "1023 B", 1536 gives "1 KB" and 5000000
            // gives "4 MB".
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            else -> "${bytes / (1024 * 1024)} MB"
        }
    }
}
