package cy.hexor.furumi.data.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads covers and artist pictures: http(s) through the app's client, so the access token is sent,
 * and file:// URLs of the offline cache from disk.
 */
@Singleton
class MediaImageLoader @Inject constructor(
    private val okHttpClient: OkHttpClient,
) {
    suspend fun load(url: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        try {
            val bitmap = if (url.startsWith("file:", ignoreCase = true)) {
                BitmapFactory.decodeFile(Uri.parse(url).path)
            } else {
                okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Image request failed with HTTP ${response.code}")
                    val bytes = response.body?.bytes() ?: throw IOException("Image response is empty")
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }
            Result.success(bitmap ?: throw IOException("Image could not be decoded: $url"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }
}

/**
 * A stable key for one image: query and fragment are dropped, scheme and host are lower-cased and
 * a trailing slash is removed, so URLs that differ only there name the same resource.
 */
fun String.canonicalMediaImageResource(): String {
    val resource = trim().substringBefore('#').substringBefore('?').trimEnd('/')
    val schemeEnd = resource.indexOf("://")
    if (schemeEnd < 0) return resource
    val pathStart = resource.indexOf('/', schemeEnd + 3).takeIf { it >= 0 } ?: resource.length
    return resource.substring(0, pathStart).lowercase() + resource.substring(pathStart)
}
