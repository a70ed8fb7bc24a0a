package info.jalnotor.tv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey val id: Int,
    val title: String,
    val logo: String,
    val streamName: String,
    val category: String
)
