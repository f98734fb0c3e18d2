/*
 * A string-keyed map of nullable values that keeps insertion order, built on LinkedHashMap. Each
 * override only forwards to the LinkedHashMap implementation, so its behaviour matches that class.
 */
package com.beltevio.system.data

open class DataMap : MutableMap<String, Any?>, LinkedHashMap<String, Any?>() {
    override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
        get() = super.entries

    override val keys: MutableSet<String>
        get() = super.keys

    override val size: Int
        get() = super.size

    override val values: MutableCollection<Any?>
        get() = super.values

    override fun containsKey(key: String): Boolean {
        return super.containsKey(key)
    }

    override fun get(key: String): Any? {
        return super.get(key)
    }

    /**
     * The qualified super names which body runs, because both LinkedHashMap and MutableMap supply
     * one.
     */
    override fun getOrDefault(key: String, defaultValue: Any?): Any? {
        return super<LinkedHashMap>.getOrDefault(key, defaultValue)
    }

    override fun remove(key: String, value: Any?): Boolean {
        return super<LinkedHashMap>.remove(key, value)
    }

    override fun remove(key: String): Any? {
        return super<LinkedHashMap>.remove(key)
    }
}
