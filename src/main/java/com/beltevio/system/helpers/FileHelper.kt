package com.beltevio.system.helpers

import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.io.File

/**
 * Collection of file helper
 *
 */
object FileHelper {
    /**
     * Search files in the app's external files directory by file name match
     *
     * @param match
     * @param context
     * @return complete search result
     */
    fun searchFullSDCard(match: String, context: Context): List<File> {
        val matchList = ArrayList<File>()
        val dir = context.getExternalFilesDir(null)
        // getExternalFilesDir returns null when storage is unavailable; findMatch then adds
        // nothing.
        findMatch(matchList, dir, match)
        return matchList
    }

    /**
     * Search file(s) from a specific directory by file name match
     */
    fun searchFromDirectory(match: String, dir: File): List<File> {
        val matchList = ArrayList<File>()
        findMatch(matchList, dir, match)
        return matchList
    }

    /**
     * Depth-first search. Only files are added, never directories. The match is a case-insensitive
     * substring, so an empty match adds every file.
     */
    private fun findMatch(matches: MutableList<File>, curDir: File?, match: String) {
        if (curDir != null) {
            // listFiles is null for unreadable paths or non-directories, which are skipped.
            val files = curDir.listFiles()
            if (files != null) {
                for (f in files) {
                    if (f.isDirectory)
                        findMatch(matches, f, match)
                    else {
                        if (f.name.toLowerCase().contains(match.toLowerCase()))
                            matches.add(f)
                    }
                }
            }
        }
    }

    /**
     * Reads the `_id` column of the first row returned for the given content uri
     */
    fun getRealPathFromUri(context: Context, contentUri: Uri): String {
        var cursor: Cursor? = null
        try {
            val proj = arrayOf("_id")
            // A null cursor fails at the !! below. The finally block still closes any cursor that
            // was opened.
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            val column_index = cursor!!
                    .getColumnIndexOrThrow("_id")
            // The return value is ignored, so an empty result makes getString throw.
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
    }

    /**
     * Extracts the name segment from a full path
     *
     * @param url: url path such as `http://files.example/Download/My File.txt`
     * @return string characters after the last `/` character
     */
    fun getFileName(url: String): String {
        val lastPathToken = url.lastIndexOf("/")
        // A trailing slash yields "", e.g. "a/b/" -> "".
        return if (lastPathToken < 0) url else url.substring(lastPathToken + 1)
    }

    /**
     * Extract the file title from a file path
     *
     * @param url
     * @return String characters between the last `/` and the last `.` character
     */
    fun getFileTitle(url: String): String {
        val str = getFileName(url)
        val lastDotToken = str.lastIndexOf(".")
        // "a/archive.tar.gz" -> "archive.tar"; ".profile" -> "". Dots in directory names are
        // ignored because only the name segment is searched.
        return if (lastDotToken < 0) str else str.substring(0, lastDotToken)
    }

    /**
     * Extract the file type/extension from a file path
     *
     * @param url
     * @return String extension of the file with `.`
     */
    fun getFileExtension(url: String): String {
        val str = getFileName(url)
        val lastDotToken = str.lastIndexOf(".")
        // "c.txt" -> ".txt"; no dot -> "".
        return if (lastDotToken < 0) "" else str.substring(lastDotToken)
    }
}
