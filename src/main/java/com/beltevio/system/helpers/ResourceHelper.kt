/*
 * Loads app images, files and resources and converts between them. It decodes asset images into
 * bitmaps, with optional scaling, and turns drawables, camera or picker results and streams into
 * files, byte buffers or text. It also looks up resource names, ids, strings and arrays. Every
 * resource lookup goes through AppConfig.resources or AppConfig.application, and these must be set
 * first, or the !! throws a NullPointerException. The stream copies move data in 1024-byte chunks
 * until read returns -1. The methods that return File? log a failure and return null.
 */
package com.beltevio.system.helpers

import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.util.Log
import android.util.TypedValue

import com.beltevio.system.constants.DeviceConstants
import com.beltevio.system.core.AppConfig

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL

/**
 * Помощник ресурсов.
 */
object ResourceHelper {

    @Suppress("PrivatePropertyName")
    private val TAG = "*ResourceHelper"

    /**
     * Получить битмап с изменением размера.
     */
    fun getBitmapFromAssetWithScale(
        path: String,
        assetManager: AssetManager,
        scaleX: Float = 1f,
        scaleY: Float = 1f
    ): Bitmap {
        // The asset stream is closed by use as soon as decoding ends, so scaling works only on the
        // decoded bitmap.
        val istr: InputStream = assetManager.open(path)
        var bitmap: Bitmap = istr.use { BitmapFactory.decodeStream(it) }
        try {
            val matrix = Matrix()
            // Scale factors multiply the size: with scaleX 2f and scaleY 0.5f, a 100x80 image
            // becomes 200x40. The final true argument asks for filtered, smoothed resampling.
            matrix.postScale(scaleX, scaleY)
            bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // An exception thrown while scaling reaches the caller.
        return bitmap
    }

    /**
     * Получить битмап.
     */
    fun getBitmapFromAsset(
        path: String,
        assetManager: AssetManager,
        targetWidth: Int = 0,
        targetHeight: Int = 0
    ): Bitmap {
        val istr: InputStream = assetManager.open(path)
        var bitmap = istr.use { BitmapFactory.decodeStream(it) }
        try {
            val matrix: Matrix = Matrix()
            // Both targets must be positive to resize. For a 200x100 image with a 100x100 target,
            // the factors are 0.5 and 1.0, which gives exactly 100x100, with no regard for aspect
            // ratio.
            if (targetWidth > 0 && targetHeight > 0) {
                val scaleWidth = targetWidth.toFloat() / bitmap.width
                val scaleHeight = targetHeight.toFloat() / bitmap.height
                matrix.postScale(scaleWidth, scaleHeight)
            } else {
                // With either target zero or negative, an identity scale keeps the decoded size.
                matrix.postScale(1f, 1f)
            }
            bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Возвращает файл с содержимом drawableId.
     *
     * Ошибка признак: null.
     */
    fun getDrawableFile(drawableId: Int): File? {
        // The id must name a string resource whose value is a classpath file name, because getUrl
        // resolves it that way.
        var result: File? = null
        try {
            val url: URL = getUrl(drawableId)
            val fileTitle = FileHelper.getFileTitle(url.file)
            val fileExt = FileHelper.getFileExtension(url.file)
            // File.createTempFile needs a prefix of at least three characters. A shorter title
            // throws IllegalArgumentException, which is caught here, so the method returns null.
            result = File.createTempFile(fileTitle, fileExt)
            // This overload of copyStream closes both the resource stream and the temp-file stream
            // when it finishes.
            copyStream(url.openStream(), FileOutputStream(result))
        } catch (e: Exception) {
            Log.e(TAG, "Алдаа getDrawableFile(drawableId: Int): File?: ", e)
        }
        return result
    }

    /**
     * Возвращает файл с содержимом изображения из камеры/файла.
     *
     * Ошибка признак: null.
     */
    fun getIntentFile(data: Intent, requestCode: Int): File? {
        var result: File? = null
        try {
            // Camera results use the bitmap in the "data" extra when the intent has no URI.
            // Otherwise the image is decoded from the content URI.
            if (requestCode == DeviceConstants.IMAGE_FROM_CAMERA) { // Если файл из камеры.
                val bitmap: Bitmap
                if (data.data == null) {
                    // If the extras or the "data" entry are missing, the exception is caught and
                    // the method returns null.
                    bitmap = data.extras!!.get("data") as Bitmap
                } else {
                    val source = ImageDecoder.createSource(
                        AppConfig.application!!.contentResolver,
                        data.data!!
                    )
                    bitmap = ImageDecoder.decodeBitmap(source)
                }

                result = File.createTempFile("photo", ".jpg")

                val fileOutputStream = FileOutputStream(result)

                if (requestCode == DeviceConstants.IMAGE_FROM_CAMERA) // Если файл из камеры.
                    // The result is re-encoded as JPEG at quality 75, whatever format the camera
                    // produced.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream)

                fileOutputStream.flush()
                fileOutputStream.close()
            } else if (requestCode == DeviceConstants.IMAGE_FROM_FILES) { // Если файл из файлового менеджера.
                val uri = data.data
                if (uri != null) {
                    val path =
                        FileHelper.getRealPathFromUri(AppConfig.application!!.baseContext, uri)
                    // File(path) does not check that the path exists, so the caller may get a File
                    // with nothing behind it.
                    result = File(path)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Алдаа getIntentFile(data: Intent, requestCode: Int): File?: ", e)
        }
        return result
    }

    /**
     * Возвращает поток байт [ins].
     */
    fun copyStream(ins: InputStream): ByteArrayOutputStream {
        // The whole stream is gathered in memory, so the buffer grows to the full size of the
        // input.
        val result = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        while (true) {
            // available() may be 0 before the end, so only -1 ends the copy
            val len = ins.read(buf, 0, 1024)
            if (len == -1)
                break
            result.write(buf, 0, len)
        }
        // The input is closed only after a normal end. An IOException from read propagates to the
        // caller before this line runs.
        ins.close()
        return result
    }

    /**
     * Из [ins] в [out].
     */
    fun copyStream(ins: InputStream, out: OutputStream) {
        // Errors are logged and not rethrown, so a caller cannot tell a partial copy from a
        // complete one.
        try {
            val buf = ByteArray(1024)
            var len: Int
            while (true) {
                len = ins.read(buf, 0, 1024)
                if (len == -1)
                    break
                out.write(buf, 0, len)
            }
            // Flushing before close pushes buffered bytes out to the destination.
            out.flush()
            out.close()
            ins.close()
        } catch (e: Exception) {
            Log.e(TAG, "Алдаа copyStream(ins: InputStream, out: OutputStream): ", e)
        }
    }

    /**
     * Из [ins] в [out].
     */
    fun copyStreamOnly(ins: InputStream, out: OutputStream) {
        // Neither stream is flushed or closed here, so the caller keeps ownership of both and can
        // go on writing to out.
        try {
            var len: Int
            val buf = ByteArray(1024)
            while (true) {
                len = ins.read(buf, 0, 1024)
                if (len == -1)
                    break
                out.write(buf, 0, len)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Алдаа copyStreamOnly(ins: InputStream, os: OutputStream): ", e)
        }
    }

    /**
     * Из [from] в [to].
     */
    fun copyFile(from: File, to: File) {
        val input = FileInputStream(from)
        // If opening the destination fails, the input is closed before rethrowing, so no file
        // handle is left open.
        val output = try { FileOutputStream(to) } catch (e: Exception) { input.close(); throw e }
        // copyStream closes both streams and swallows any copy error.
        copyStream(input, output)
    }

    /**
     * Прочитать и вернуть [inputStream].
     */
    @Throws(java.io.IOException::class)
    fun readStream(inputStream: java.io.InputStream): String {
        // InputStreamReader without a charset decodes with the platform default charset.
        val reader = BufferedReader(InputStreamReader(inputStream))
        val sb = StringBuilder()
        var s: String?
        do {
            s = reader.readLine()
            if (s != null) {
                // Every line, the last included, ends with '\n'. So "a\r\nb" becomes "a\nb\n", and
                // an empty stream gives "".
                sb.append(s).append('\n')
            }
        } while (s != null)
        // Closing the reader also closes the wrapped inputStream.
        reader.close()
        return sb.toString()
    }

    /**
     * Возвращает URL. document.
     */
    fun getUrl(resourceId: Int): URL {
        val filename = getString(resourceId)
        // The leading slash makes the lookup absolute from the classpath root: a string value
        // "logo.png" is looked up as "/logo.png". A missing file makes !! throw.
        return ResourceHelper::class.java.getResource("/$filename")!!
    }

    /**
     * Возвращает поток. document.
     */
    fun getInputStream(resourceId: Int): InputStream {
        val filename = getString(resourceId)
        return ResourceHelper::class.java.getResourceAsStream("/$filename")!!
    }

    /**
     * Возвращает буфер потока.
     */
    fun getStreamBuffer(ins: InputStream): ByteArray {
        // This reads to the end and closes ins through copyStream.
        return copyStream(ins).toByteArray()
    }

    /**
     * Возвращает буфер ресурса. resource
     */
    fun getResourceBuffer(resourceId: Int): ByteArray {
        return getStreamBuffer(getInputStream(resourceId))
    }

    /**
     * Возвращает тип ресурса [resourceId]. resource
     */
    fun getResourceType(resourceId: Int): String {
        return AppConfig.resources!!.getResourceTypeName(resourceId)
    }

    /**
     * Возвращает имя ресурса [resourceId]. resource
     */
    fun getResourceEntryName(resourceId: Int): String {
        return AppConfig.resources!!.getResourceEntryName(resourceId)
    }

    /**
     * Возвращает полное наименование ресурса [resourceId]. resource
     */
    fun getResourceName(resourceId: Int): String {
        return AppConfig.resources!!.getResourceName(resourceId)
    }

    /**
     * Возвращает идентификатор ресурса по имени [name]. resource.
     *
     * По умолчанию тип [type] - "drawable".
     */
    fun getResourceId(name: String, type: String = "drawable"): Int {
        // getIdentifier returns 0 when no resource matches. Lookups default to the "drawable" type
        // in the application's own package.
        return AppConfig.resources!!.getIdentifier(name, type, AppConfig.application!!.packageName)
    }

    /**
     * Возвращает строку ресурса. resource string
     */
    fun getString(resourceId: Int): String {
        return AppConfig.resources!!.getString(resourceId)
    }

    /**
     * Возвращает строку ресурса. resource string
     */
    fun getString(name: String): String {
        // An unknown name yields id 0, and getString then throws Resources.NotFoundException.
        val id = AppConfig.resources!!.getIdentifier(
            name,
            "string",
            AppConfig.application!!.packageName
        )
        return AppConfig.resources!!.getString(id)
    }

    /**
     * Возвращает массив строк ресурса.
     */
    fun getStringArray(resourceId: Int): Array<String> {
        return AppConfig.resources!!.getStringArray(resourceId)
    }


    /**
     * Возвращает массив строк ресурса по имени [name].
     */
    fun getStringArray(name: String): Array<String> {
        // As with strings, an unknown array name yields id 0, and getStringArray throws.
        val id = AppConfig.resources!!.getIdentifier(
            name,
            "array",
            AppConfig.application!!.packageName
        )
        return AppConfig.resources!!.getStringArray(id)
    }

    /**
     * Возвращает открытый поток, который содержит сырые данные, указанные ресурсы.
     */
    fun getRawResource(resourceId: Int, value: TypedValue? = null): InputStream {
        // When value is non-null, the resource's type data is written into it. The caller must
        // close the returned stream.
        return AppConfig.resources!!.openRawResource(resourceId, value)
    }

    /**
     * Возвращает поток если [avatarName] имеется в assetManager, иначе null.
     */
    fun getExistsAsset(
        assets: AssetManager,
        dirName: String,
        avatarName: String
    ): InputStream? {
        // list returns only the direct entries of dirName, so avatarName must match a file name
        // exactly, without any subpath. The caller owns and closes the stream that is returned.
        if (assets.list(dirName)!!.contains(avatarName)) {
            return assets.open("$dirName/$avatarName")
        }
        return null
    }

}
