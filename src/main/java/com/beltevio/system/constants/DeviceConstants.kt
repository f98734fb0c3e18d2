/*
 * Integer codes for two image sources, camera and files.
 */
package com.beltevio.system.constants

object DeviceConstants {
    val IMAGE_FROM_CAMERA = 1
    val IMAGE_FROM_FILES = 2
}
