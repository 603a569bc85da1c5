/*
 * Wraps five authenticated calls to the server's check-in, card-exchange and points endpoints.
 * Each method builds a request carrying a Bearer header, runs it blocking on the IO dispatcher,
 * reads the body as text and decodes it with one lenient Json instance shared by all methods. Four
 * methods return a Result: success when a body exists and decodes, failure on an empty body or any
 * thrown exception. consumePoints instead returns a pair of a success flag and the new total,
 * falling back to (false, 0).
 */
package `fun`.obdano.hanako.network

import android.util.Log
import `fun`.obdano.hanako.data.model.CheckInResponse
import `fun`.obdano.hanako.data.model.CheckInStatusResponse
import `fun`.obdano.hanako.data.model.ConsumePointsResponse
import `fun`.obdano.hanako.data.model.ExchangeCardRequest
import `fun`.obdano.hanako.data.model.ExchangeCardResponse
import `fun`.obdano.hanako.data.model.PointsInfoResponse
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Endpoint paths begin with a slash and are appended directly to baseUrl, which defaults to the
 * shared provider's value.
 */
class PointsApi(
    private val baseUrl: String = NetworkClientProvider.baseUrl
) {
    private val client: OkHttpClient = NetworkClientProvider.safeClient
    /**
     * Ignoring unknown keys lets extra fields in server responses pass without making decoding
     * throw.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Shared by every POST body, including the zero-length ones.
     */
    private val mediaType = "application/json".toMediaType()

    // Requests run on the IO dispatcher, never on the calling (often the main) thread.

    suspend fun getCheckInStatus(token: String): Result<CheckInStatusResponse> = try {
        val url = "$baseUrl/api/user/check-in/status"

        Log.d("PointsApi", "Getting check-in status")

        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer $token")
            .build()

        // execute() blocks, so it runs inside withContext(IO); use closes the response once the
        // body is read, even when decoding throws.
        withContext(Dispatchers.IO) { client.newCall(request).execute() }.use { response ->
            val responseBody = response.body?.string()

            // Only a null body takes the failure branch; malformed JSON throws instead and is
            // turned into a failure by the catch below.
            if (responseBody != null) {
                Log.d("PointsApi", "Check-in status response: $responseBody")
                val responseData = json.decodeFromString<CheckInStatusResponse>(responseBody)
                Result.success(responseData)
            } else {
                Result.failure(IOException("Empty response"))
            }
        }
    } catch (e: Exception) {
        // Network errors and decoding errors alike end here and reach the caller as Result.failure
        // carrying the original exception.
        Log.e("PointsApi", "Get check-in status error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun checkIn(token: String): Result<CheckInResponse> = try {
        val url = "$baseUrl/api/user/check-in"

        Log.d("PointsApi", "Checking in")

        // OkHttp's post() needs a body, so an empty one is sent; the token and URL alone identify
        // the check-in.
        val requestBody = ByteArray(0).toRequestBody(mediaType)
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("Authorization", "Bearer $token")
            .build()

        withContext(Dispatchers.IO) { client.newCall(request).execute() }.use { response ->
            val responseBody = response.body?.string()

            if (responseBody != null) {
                Log.d("PointsApi", "Check-in response: $responseBody")
                val responseData = json.decodeFromString<CheckInResponse>(responseBody)
                Result.success(responseData)
            } else {
                Result.failure(IOException("Empty response"))
            }
        }
    } catch (e: Exception) {
        Log.e("PointsApi", "Check-in error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun exchangeCard(token: String, cardKey: String): Result<ExchangeCardResponse> = try {
        val url = "$baseUrl/api/user/exchange-card"

        Log.d("PointsApi", "Exchanging card")

        // The card key goes in the JSON body, unlike the other calls, which send nothing besides
        // the token.
        val requestData = ExchangeCardRequest(cardKey)
        val requestBodyJson = json.encodeToString(ExchangeCardRequest.serializer(), requestData)
        val requestBody = requestBodyJson.toRequestBody(mediaType)

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("Authorization", "Bearer $token")
            .build()

        // The result reflects only whether a decodable body came back; the HTTP status is not
        // consulted here.
        withContext(Dispatchers.IO) { client.newCall(request).execute() }.use { response ->
            val responseBody = response.body?.string()

            if (responseBody != null) {
                Log.d("PointsApi", "Exchange card response: $responseBody")
                val responseData = json.decodeFromString<ExchangeCardResponse>(responseBody)
                Result.success(responseData)
            } else {
                Result.failure(IOException("Empty response"))
            }
        }
    } catch (e: Exception) {
        Log.e("PointsApi", "Exchange card error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun getPointsInfo(token: String): Result<PointsInfoResponse> = try {
        val url = "$baseUrl/api/user/points"

        Log.d("PointsApi", "Getting points info")

        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer $token")
            .build()

        withContext(Dispatchers.IO) { client.newCall(request).execute() }.use { response ->
            val responseBody = response.body?.string()

            if (responseBody != null) {
                Log.d("PointsApi", "Points info response: $responseBody")
                val responseData = json.decodeFromString<PointsInfoResponse>(responseBody)
                Result.success(responseData)
            } else {
                Result.failure(IOException("Empty response"))
            }
        }
    } catch (e: Exception) {
        Log.e("PointsApi", "Get points info error: ${e.message}", e)
        Result.failure(e)
    }

    /**
     * Returns (true, totalPoints) only when the server answers code 0 with data present; every
     * other outcome, including exceptions, gives (false, 0), so callers cannot tell a refusal from
     * a network failure.
     */
    suspend fun consumePoints(token: String): Pair<Boolean, Int> = try {
        val url = "$baseUrl/api/user/consume-points"

        Log.d("PointsApi", "Consuming points for AI call")

        val requestBody = ByteArray(0).toRequestBody(mediaType)
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("Authorization", "Bearer $token")
            .build()

        withContext(Dispatchers.IO) { client.newCall(request).execute() }.use { response ->
            val responseBody = response.body?.string() ?: ""

            Log.d("PointsApi", "Consume points response: $responseBody")

            val responseData = json.decodeFromString<ConsumePointsResponse>(responseBody)

            // For example, code 0 with data totalPoints 42 yields (true, 42); code 1, or code 0
            // with null data, yields (false, 0) and logs the server message.
            if (responseData.code == 0 && responseData.data != null) {
                Pair(true, responseData.data.totalPoints)
            } else {
                Log.w("PointsApi", "Consume points failed: ${responseData.message}")
                Pair(false, 0)
            }
        }
    } catch (e: Exception) {
        // Unlike the Result-returning methods, the exception is not passed on; only the log keeps
        // its details.
        Log.e("PointsApi", "Consume points error: ${e.message}", e)
        Pair(false, 0)
    }
}
