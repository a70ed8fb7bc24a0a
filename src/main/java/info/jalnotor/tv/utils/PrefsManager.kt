/*
 * Stores the viewer's favourite channels, recently watched channels and last channel in the app's
 * private SharedPreferences file named by Constants.PREFS_NAME. Favourites are kept as a string
 * set, history as a JSON array of names written with Gson, and the last channel as a plain string.
 * Each write reads the current value, changes a copy and saves it with apply(). apply() updates
 * the in-memory preferences at once and writes to disk in the background.
 */
package info.jalnotor.tv.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PrefsManager(context: Context) {
    
    companion object {
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_LAST_CHANNEL = "last_channel"
        private const val KEY_HISTORY = "history"
        private const val MAX_HISTORY_SIZE = 20
    }
    
    private val prefs: SharedPreferences = 
        context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
    
    private val gson = Gson()
    
    // ============= FAVORIS =============
    
    fun getFavorites(): Set<String> {
        // The elvis covers a null result, so callers get an empty set when nothing is stored.
        return prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()
    }
    
    fun addFavorite(channelName: String) {
        // The set returned by getStringSet must not be modified, so a mutable copy is edited and
        // stored in its place.
        val favorites = getFavorites().toMutableSet()
        favorites.add(channelName)
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
    }
    
    fun removeFavorite(channelName: String) {
        val favorites = getFavorites().toMutableSet()
        favorites.remove(channelName)
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
    }
    
    fun isFavorite(channelName: String): Boolean {
        return getFavorites().contains(channelName)
    }
    
    /**
     * Returns the new state: true when the channel was just added, false when it was removed.
     */
    fun toggleFavorite(channelName: String): Boolean {
        return if (isFavorite(channelName)) {
            removeFavorite(channelName)
            false
        } else {
            addFavorite(channelName)
            true
        }
    }
    
    // ============= HISTORIQUE =============
    
    fun getHistory(): List<String> {
        // A missing key falls back to "[]", which parses to an empty list.
        val json = prefs.getString(KEY_HISTORY, "[]")
        val type = object : TypeToken<List<String>>() {}.type
        return gson.fromJson(json, type) ?: emptyList()
    }
    
    fun addToHistory(channelName: String) {
        // Example: history [A, B, C] plus B becomes [B, A, C]. Removing first keeps names unique,
        // and with 20 entries a new name pushes out the oldest one.
        val history = getHistory().toMutableList()
        
        // Supprimer si déjà présent
        history.remove(channelName)
        
        // Ajouter au début
        history.add(0, channelName)
        
        // Limiter la taille
        val trimmedHistory = history.take(MAX_HISTORY_SIZE)
        
        prefs.edit().putString(KEY_HISTORY, gson.toJson(trimmedHistory)).apply()
    }
    
    // ============= DERNIÈRE CHAÎNE =============
    
    fun getLastChannel(): String? {
        // Returns null until setLastChannel has stored a name.
        return prefs.getString(KEY_LAST_CHANNEL, null)
    }
    
    fun setLastChannel(channelName: String) {
        prefs.edit().putString(KEY_LAST_CHANNEL, channelName).apply()
    }
}
