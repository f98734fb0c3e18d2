package com.beltevio.system.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.widget.ImageView

import com.beltevio.system.helpers.UrlHelper

import org.apache.hc.client5.http.classic.methods.HttpGet

/**
 * Loads the image at a content path or URL (UrlHelper.contentUrl) into the view, through the same
 * HTTPS client as the API calls. On a failure the view keeps its image.
 */
class HttpImageTask(private val imageView: ImageView) : AsyncTask<String, Void, Bitmap?>() {
    private val client = HttpAsyncTask(HttpMethods.GET).createHttpClient()

    override fun doInBackground(vararg urls: String): Bitmap? {
        return try {
            client.execute(HttpGet(UrlHelper.contentUrl(urls[0]))) { response ->
                BitmapFactory.decodeStream(response.entity.content)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun onPostExecute(result: Bitmap?) {
        if (result != null) imageView.setImageBitmap(result)
    }
}
