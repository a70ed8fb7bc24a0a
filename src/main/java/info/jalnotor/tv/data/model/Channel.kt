package info.jalnotor.tv.data.model

data class Channel(
    val id: Int,
    val title: String,
    val logo: String,
    val streamName: String,
    val category: String
)
