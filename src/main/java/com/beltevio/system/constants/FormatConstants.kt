/*
 * Pattern strings for formatting and parsing dates and times.
 */
package com.beltevio.system.constants

object FormatConstants {
    val DateTimeFormatJson: String = "E, dd MMM yyyy HH:mm:ss"
    /**
     * Same as DateTimeFormatJson plus a trailing Z zone offset such as +0000.
     */
    val DateTimeFormatJsonFull: String = "E, dd MMM yyyy HH:mm:ss Z"
    val DateTimeFormatFull: String = "yyyy-MM-dd HH:mm:ss.SSS"
    val DateTimeFormat: String = "yyyy-MM-dd HH:mm:ss"
    val DateMinFormat: String = "yyyy-MM-dd HH:mm"
    val DateFormat: String = "yyyy-MM-dd"
}
