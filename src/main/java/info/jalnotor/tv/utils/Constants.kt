package info.jalnotor.tv.utils

object Constants {
    // API
    const val BASE_URL = "https://tv.streamhost.example/"
    
    // Déclarations SharedPreferences pour:
    // - PREFS_NAME: Nom du fichier de préférences
    // - KEY_FAVORITES: Clé pour les chaînes favorites
    const val PREFS_NAME = "jalnotor_tv_prefs"
    /**
     * Both this class and PrefsManager use the "favorites" key, so each must keep the same value
     * or they read different entries.
     */
    const val KEY_FAVORITES = "favorites"
    
    // Timeout du lecteur en millisecondes
    const val PLAYER_TIMEOUT = 30000L
    
    // Facteur de zoom pour l'animation de focus sur les éléments
    const val FOCUS_ZOOM_FACTOR = 1.1f
}
