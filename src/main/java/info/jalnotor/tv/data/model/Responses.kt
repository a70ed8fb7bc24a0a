package info.jalnotor.tv.data.model

data class ChannelsResponse(val success: Boolean, val channels: List<Channel>)

data class CategoriesResponse(val success: Boolean, val categories: List<String>)

data class StreamResponse(val success: Boolean, val url: String?, val error: String?)

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val forceUpdate: Boolean,
    val releaseNotes: String
)
