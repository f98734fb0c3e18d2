/*
 * Holds a key with an optional value and tag, and toString shows the value when it is set.
 */
package com.beltevio.system.data

class MapEntity<K, V>(val key: K, val value: V? = null, val tag:Any? = null) {
    override fun toString(): String {
        if (value != null) return value.toString()
        return super.toString()
    }
}
