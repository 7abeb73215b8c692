/*
 * Declares the backend endpoints as suspend Retrofit calls, each parsing its JSON reply into a
 * response type. me and login take no explicit auth header, and every other call takes an
 * Authorization string, which the client's interceptor replaces whenever it holds a token.
 * Optional query filters default to null, and Retrofit leaves null query parameters out of the
 * URL, so only the filters a caller sets are sent.
 */
package ro.valdatra.app.data.net

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @GET("admin/api/me.php")
    suspend fun me(): MeResponse

    @POST("admin/api/and_login.php")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    @GET("admin/api/and_panels.php")
    suspend fun panels(@Header("Authorization") auth: String): PanelsResponse

    @GET("admin/api/and_elements.php")
    suspend fun elements(
        @Header("Authorization") auth: String,
        @Query("panel_id") panelId: Long,
        @Query("line_no") lineNo: Int? = null,
        @Query("state") state: String? = null
    ): ElementsResponse

    /**
     * only_non_normal is typed Int rather than Boolean, so the caller picks the exact value sent.
     * Null leaves the filter off.
     */
    @GET("admin/api/and_ios.php")
    suspend fun ios(
        @Header("Authorization") auth: String,
        @Query("panel_id") panelId: Long,
        @Query("direction") direction: String? = null,
        @Query("line_no") lineNo: Int? = null,
        @Query("element_no") elementNo: Int? = null,
        @Query("io_nr") ioNr: Int? = null,
        @Query("state") state: String? = null,
        @Query("only_non_normal") onlyNonNormal: Int? = null
    ): IosResponse

    @GET("admin/api/and_zones.php")
    suspend fun zones(
        @Header("Authorization") auth: String,
        @Query("panel_id") panelId: Long,
        @Query("state") state: String? = null,
        @Query("disabled") disabled: Int? = null
    ): ZonesResponse

    /**
     * The CmdRequest body is serialized by the Moshi converter configured in the client.
     */
    @POST("admin/api/and_cmd.php")
    suspend fun sendCmd(
        @Header("Authorization") auth: String,
        @Body req: CmdRequest
    ): CmdResponse

    @GET("admin/api/and_panel_live_status.php")
    suspend fun panelLiveStatus(
        @Header("Authorization") auth: String,
        @Query("panel_id") panelId: Long
    ): LiveStatusResponse

    @GET("admin/api/and_panel_live_curr.php")
    suspend fun panelLiveCurr(
        @Header("Authorization") auth: String,
        @Query("panel_id") panelId: Long
    ): LiveCurrResponse

    /**
     * limit is always sent, at 100 unless given. beforeId, fromMs, toMs and typesCsv are sent only
     * when non-null, and the types filter travels as a single comma-separated string.
     */
    @GET("admin/api/and_panel_history.php")
    suspend fun panelHistory(
        @Header("Authorization") auth: String,
        @Query("panel_id") panelId: Long,
        @Query("limit") limit: Int = 100,
        @Query("before_id") beforeId: Long? = null,
        @Query("from_ms") fromMs: Long? = null,
        @Query("to_ms") toMs: Long? = null,
        @Query("types") typesCsv: String? = null
    ): HistoryResponse

    /**
     * limit is always sent and defaults to 200. since_ms is omitted when sinceMs is null.
     */
    @GET("admin/api/and_panel_live_events.php")
    suspend fun panelLiveEvents(
        @Header("Authorization") auth: String,
        @Query("panel_id") panelId: Long,
        @Query("limit") limit: Int = 200,
        @Query("since_ms") sinceMs: Long? = null
    ): LiveEventsResponse
}
