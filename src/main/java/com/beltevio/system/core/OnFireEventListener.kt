/*
 * Callback receiving an optional view and an optional payload, returning a Boolean.
 */
package com.beltevio.system.core

import android.view.View

interface OnFireEventListener {
    fun onFire(v: View?, any: Any?): Boolean
}
