package info.jalnotor.tv.data.api

import info.jalnotor.tv.data.model.CategoriesResponse
import info.jalnotor.tv.data.model.ChannelsResponse
import info.jalnotor.tv.data.model.StreamResponse
import info.jalnotor.tv.data.model.UpdateInfo
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface TvApiService {

    @GET("api/channels")
    suspend fun getChannels(): ChannelsResponse

    @GET("api/categories")
    suspend fun getCategories(): CategoriesResponse

    @GET("api/stream/{channel}")
    suspend fun getStreamUrl(@Path("channel") channelName: String): StreamResponse

    @GET("api/version")
    suspend fun checkForUpdate(): UpdateInfo

    @POST("api/heartbeat")
    suspend fun sendHeartbeat(@Body heartbeat: Map<String, String>)
}
