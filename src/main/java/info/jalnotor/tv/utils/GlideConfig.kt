/*
 * Sets up Glide for the whole app. Glide picks up this annotated module and calls applyOptions
 * once while building its singleton, so the caches and default options set here apply to every
 * request, including those from ImageLoader. The disk cache lives in a channel_logos folder under
 * the app cache directory, which is the same folder ImageLoader.getCacheSize measures.
 */
package info.jalnotor.tv.utils

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

@GlideModule
class GlideConfig : AppGlideModule() {
    
    /**
     * ARGB_8888 uses 4 bytes per pixel, and DiskCacheStrategy.ALL stores both the downloaded
     * source and each resized result, so the size limits below are what bound cache growth.
     */
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Configuration du cache disque (100 MB)
        builder.setDiskCache(
            DiskLruCacheFactory(
                context.cacheDir.absolutePath + "/channel_logos",
                DISK_CACHE_SIZE
            )
        )
        
        // Configuration du cache mémoire (20 MB)
        // The memory cache size is also in bytes: 20 * 1024 * 1024 = 20971520.
        builder.setMemoryCache(LruResourceCache(MEMORY_CACHE_SIZE))
        
        // Options par défaut pour une qualité optimale
        builder.setDefaultRequestOptions(
            RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .encodeFormat(Bitmap.CompressFormat.PNG)
                .encodeQuality(100)
        )
    }
    
    /**
     * Returning false skips Glide's scan of the manifest for older module declarations, so only
     * this annotated module configures Glide.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
    
    companion object {
        /**
         * The limit is in bytes: 100 * 1024 * 1024 = 104857600. The trailing L makes the result a
         * Long.
         */
        private const val DISK_CACHE_SIZE = 100 * 1024 * 1024L // 100 MB
        private const val MEMORY_CACHE_SIZE = 20 * 1024 * 1024L // 20 MB
    }
}
