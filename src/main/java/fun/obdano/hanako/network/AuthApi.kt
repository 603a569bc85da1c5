/*
 * Sends account requests (login, registration, verification codes, profile read and update, and
 * avatar upload) to a server under baseUrl through a shared OkHttp client, with JSON bodies and
 * JSON replies. Each suspend method builds one request, runs it with a blocking execute call on
 * the caller's thread, reads the whole reply as text and wraps the decoded object in Result. Any
 * exception, including a decode error, becomes Result.failure. A success means only that a reply
 * was parsed, and whether the server accepted the action is in the reply's code field. Avatar
 * upload chains into the profile update with the same token.
 */
package `fun`.obdano.hanako.network

import android.content.Context
import android.net.Uri
import android.os.StrictMode
import android.util.Log
import `fun`.obdano.hanako.data.model.AuthResponse
import `fun`.obdano.hanako.data.model.LoginRequest
import `fun`.obdano.hanako.data.model.RegisterRequest
import `fun`.obdano.hanako.data.model.SendCodeRequest
import `fun`.obdano.hanako.data.model.UpdateProfileRequest
import `fun`.obdano.hanako.data.model.UploadAvatarResponse
import `fun`.obdano.hanako.data.model.UserProfileResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Endpoint paths are appended straight after baseUrl, so a baseUrl ending in a slash yields a
 * double slash in every URL.
 */
class AuthApi(private val baseUrl: String = NetworkClientProvider.baseUrl) {
    private val client = NetworkClientProvider.safeClient
    /**
     * Extra fields in a reply are skipped instead of making decoding throw, but a reply lacking
     * fields the model requires still throws and ends up as Result.failure.
     */
    private val json = Json { 
        ignoreUnknownKeys = true 
    }
    private val mediaType = "application/json".toMediaType()
    
    init {
        // StrictMode thread policies apply to the current thread, so this affects only the thread
        // that constructs the instance, and it is set again each time an AuthApi is built.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
    }
    
    /**
     * Login with email and password
     */
    suspend fun login(email: String, password: String): Result<AuthResponse> {
        return try {
            val url = "$baseUrl/api/app/auth/login"
            Log.d("AuthApi", "Logging in: $email")
            
            val requestBody = json.encodeToString(LoginRequest.serializer(), LoginRequest(email, password))
                .toRequestBody(mediaType)
            
            // Among these methods, only login sends the X-Client-Type header.
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("X-Client-Type", "app")
                .build()
            
            // use closes the response even when the lambda leaves through the non-local return on
            // an empty body. The HTTP status is never checked, so an error status with a JSON body
            // decodes like any other reply.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: return Result.failure(IOException("Empty response"))
                val loginResponse = json.decodeFromString(AuthResponse.serializer(), body)
                Log.d("AuthApi", "Login response code: ${loginResponse.code}")
                Result.success(loginResponse)
            }
        } catch (e: Exception) {
            Log.e("AuthApi", "Login error: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Register new user
     */
    suspend fun register(email: String, password: String, nickname: String? = null, verificationCode: String): Result<AuthResponse> {
        return try {
            val url = "$baseUrl/api/app/auth/register"
            Log.d("AuthApi", "Registering: $email")
            
            val requestBody = json.encodeToString(RegisterRequest.serializer(), RegisterRequest(email, password, nickname, verificationCode))
                .toRequestBody(mediaType)
            
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
            
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: return Result.failure(IOException("Empty response"))
                val registerResponse = json.decodeFromString(AuthResponse.serializer(), body)
                Log.d("AuthApi", "Register response code: ${registerResponse.code}")
                Result.success(registerResponse)
            }
        } catch (e: Exception) {
            Log.e("AuthApi", "Register error: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Send verification code to email
     */
    suspend fun sendVerificationCode(email: String, type: String = "register"): Result<AuthResponse> {
        return try {
            // This path sits under /api/auth rather than the /api/app/auth prefix used by login
            // and register.
            val url = "$baseUrl/api/auth/send-code"
            Log.d("AuthApi", "Sending verification code to: $email")
            
            // type is sent exactly as given, defaulting to "register" for the sign-up flow that
            // calls register afterwards with the received code.
            val requestBody = json.encodeToString(SendCodeRequest.serializer(), SendCodeRequest(email, type))
                .toRequestBody(mediaType)
            
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
            
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: return Result.failure(IOException("Empty response"))
                val sendCodeResponse = json.decodeFromString(AuthResponse.serializer(), body)
                Log.d("AuthApi", "Send code response: ${sendCodeResponse.code} - ${sendCodeResponse.message}")
                Result.success(sendCodeResponse)
            }
        } catch (e: Exception) {
            Log.e("AuthApi", "Send code error: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Get user profile
     */
    suspend fun getUserProfile(token: String): Result<UserProfileResponse> {
        return try {
            val url = "$baseUrl/api/user/profile"
            Log.d("AuthApi", "Getting user profile")
            
            val request = Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer $token")
                .build()
            
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: return Result.failure(IOException("Empty response"))
                val profileResponse = json.decodeFromString(UserProfileResponse.serializer(), body)
                Log.d("AuthApi", "Get profile response: ${profileResponse.code}")
                Result.success(profileResponse)
            }
        } catch (e: Exception) {
            Log.e("AuthApi", "Get profile error: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Update user profile
     */
    suspend fun updateUserProfile(token: String, nickname: String?, avatar: String?): Result<UserProfileResponse> {
        return try {
            val url = "$baseUrl/api/user/profile"
            Log.d("AuthApi", "Updating user profile")
            
            val requestBody = json.encodeToString(UpdateProfileRequest.serializer(), UpdateProfileRequest(nickname, avatar))
                .toRequestBody(mediaType)
            
            val request = Request.Builder()
                .url(url)
                .put(requestBody)
                .header("Authorization", "Bearer $token")
                .build()
            
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: return Result.failure(IOException("Empty response"))
                // The reply decodes into the same model as getUserProfile, so callers handle both
                // results alike.
                val profileResponse = json.decodeFromString(UserProfileResponse.serializer(), body)
                Log.d("AuthApi", "Update profile response: ${profileResponse.code}")
                Result.success(profileResponse)
            }
        } catch (e: Exception) {
            Log.e("AuthApi", "Update profile error: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Upload avatar image
     */
    suspend fun uploadAvatar(token: String, imageUri: Uri, context: Context): Result<UserProfileResponse> {
        // Deleted once the upload ends, whether or not it got through
        var uploadFile: File? = null
        return try {
            val url = "$baseUrl/api/upload/avatar"
            Log.d("AuthApi", "Uploading avatar: $imageUri")
            
            // Open the image content from the URI
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                return Result.failure(IOException("Cannot open image stream"))
            }
            
            // Create temp file
            val tempFile = File.createTempFile("avatar_", ".jpg", context.cacheDir).also { uploadFile = it }
            // The image is first copied to disk so that asRequestBody can stream it from a file
            // whose length is known.
            FileOutputStream(tempFile).use { output ->
                inputStream.use { it.copyTo(output) }
            }
            
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", tempFile.name, tempFile.asRequestBody("image/jpeg".toMediaType()))
                .build()
            
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("Authorization", "Bearer $token")
                .build()
            
            // The file is deleted as soon as a response arrives, because the request body has
            // already been sent by then.
            client.newCall(request).execute().use { response ->
                tempFile.delete() // Clean up temp file
                val body = response.body?.string() ?: return Result.failure(IOException("Empty response"))
                Log.d("AuthApi", "Upload avatar response: $body")
                val uploadResponse = json.decodeFromString(UploadAvatarResponse.serializer(), body)
                // With code 0 and non-null data, the upload chains into a profile update. With any
                // other code, or with data missing, the server's message becomes the failure.
                if (uploadResponse.code == 0 && uploadResponse.data != null) {
                    // Update profile with new avatar URL
                    val avatarUrl = uploadResponse.data.url
                    // The update's Result is returned as is. Because updateUserProfile catches its
                    // own exceptions, an update failure comes back as its own Result.failure
                    // instead of reaching the catch below.
                    updateUserProfile(token, null, avatarUrl)
                } else {
                    Result.failure(IOException(uploadResponse.message))
                }
            }
        } catch (e: Exception) {
            Log.e("AuthApi", "Upload avatar error: ${e.message}", e)
            Result.failure(e)
        } finally {
            // This also runs on the early returns inside use. On the return at the null-stream
            // check, uploadFile is still null, so nothing is deleted.
            uploadFile?.delete()
        }
    }
}
