/*
 * Uploads images to the server's image upload endpoint as multipart form posts and returns the URL
 * the server reports. Each single upload first copies the image, from a content Uri or a Base64
 * string, into a temporary file in the app cache. It then sends that file as the "file" part with
 * a bearer token and parses the JSON reply. Batch uploads call the single-Uri path once per image,
 * in order. Network, parse and server-side errors are all returned as Result.failure rather than
 * thrown, and the temp file is removed on every exit path.
 */
package `fun`.obdano.hanako.network

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.MediaType.Companion.toMediaType

class ImageUploadApi(
    private val baseUrl: String = NetworkClientProvider.baseUrl,
    private val client: OkHttpClient = NetworkClientProvider.safeClient
) {
    private val tag = "ImageUploadApi"

    /**
     * Unknown keys in the reply are ignored, so extra fields from the server do not make decoding
     * throw.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * 上传单张图片
     * @param token 认证 token
     * @param imageUri 图片 Uri
     * @param context Android Context
     */
    suspend fun uploadImage(token: String, imageUri: Uri, context: Context): Result<String> {
        // 上传结束（无论成败）后删除临时文件
        var uploadFile: File? = null
        // Any exception below, such as a missing file, an I/O error or a JSON error, is caught and
        // wrapped as a failure, and the finally block still deletes the temp file.
        return try {
            val url = "$baseUrl/api/app/upload/image"
            
            // 将 Uri 内容复制到临时文件
            val inputStream = context.contentResolver.openInputStream(imageUri)
                ?: return Result.failure(IOException("无法读取图片"))
            
            // The file is recorded before anything is written, so finally can delete it even if
            // copying fails partway.
            val tempFile = File.createTempFile("upload_", ".jpg", context.cacheDir).also { uploadFile = it }
            inputStream.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            
            val mediaType = "image/jpeg".toMediaType()
            val fileBody = tempFile.asRequestBody(mediaType)
            
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", tempFile.name, fileBody)
                .build()
            
            val httpRequest = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("Authorization", "Bearer $token")
                .build()
            
            // execute blocks the calling thread until the server answers, and use closes the
            // response on every path, including the early empty-body return.
            client.newCall(httpRequest).execute().use { response ->
                // 上传完成后删除临时文件
                tempFile.delete()
                
                val bodyString = response.body?.string() 
                    ?: return Result.failure(IOException("空响应"))
                
                Log.d(tag, "Upload response: $bodyString")
                
                val apiResponse = json.decodeFromString(ImageUploadResponse.serializer(), bodyString)
                
                // Success needs both code 0 and non-null data, so code 0 with null data still
                // fails with the server's message.
                if (apiResponse.code == 0 && apiResponse.data != null) {
                    Result.success(apiResponse.data.url)
                } else {
                    Result.failure(IOException(apiResponse.message))
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Upload error: ${e.message}", e)
            Result.failure(e)
        } finally {
            uploadFile?.delete()
        }
    }

    /**
     * 上传多张图片
     * @param token 认证 token
     * @param imageUris 图片 Uri 列表
     * @param context Android Context
     */
    suspend fun uploadImages(token: String, imageUris: List<Uri>, context: Context): Result<List<String>> {
        // Uploads run one after another, so the URLs come back in input order. The first failure
        // returns at once and discards URLs already gathered. An empty list yields success with an
        // empty list.
        val urls = mutableListOf<String>()
        for (uri in imageUris) {
            val result = uploadImage(token, uri, context)
            result.onSuccess { url -> urls.add(url) }
            result.onFailure { return Result.failure(it) }
        }
        return Result.success(urls)
    }

    /**
     * 上传 Base64 图片
     * @param token 认证 token
     * @param base64Data Base64 编码的图片数据
     * @param context Android Context
     */
    suspend fun uploadBase64Image(token: String, base64Data: String, context: Context): Result<String> {
        // 上传结束（无论成败）后删除临时文件
        var uploadFile: File? = null
        return try {
            val url = "$baseUrl/api/app/upload/image"
            
            // 将 Base64 解码为字节数组
            val imageBytes = Base64.decode(base64Data, Base64.NO_WRAP)
            
            // 创建临时文件
            val tempFile = File.createTempFile("upload_", ".jpg", context.cacheDir).also { uploadFile = it }
            // The decoded bytes are written unchanged, and the part is labelled image/jpeg
            // whatever their real format.
            tempFile.writeBytes(imageBytes)
            
            val mediaType = "image/jpeg".toMediaType()
            val fileBody = tempFile.asRequestBody(mediaType)
            
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", tempFile.name, fileBody)
                .build()
            
            val httpRequest = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("Authorization", "Bearer $token")
                .build()
            
            client.newCall(httpRequest).execute().use { response ->
                // 上传完成后删除临时文件
                tempFile.delete()
                
                val bodyString = response.body?.string() 
                    ?: return Result.failure(IOException("空响应"))
                
                val apiResponse = json.decodeFromString(ImageUploadResponse.serializer(), bodyString)
                
                if (apiResponse.code == 0 && apiResponse.data != null) {
                    Result.success(apiResponse.data.url)
                } else {
                    Result.failure(IOException(apiResponse.message))
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Upload base64 error: ${e.message}", e)
            Result.failure(e)
        } finally {
            uploadFile?.delete()
        }
    }
}
