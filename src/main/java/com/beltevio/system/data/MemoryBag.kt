/*
 * Stores values under string names in a DataMap and returns them by name, giving null for a name
 * that was never set.
 */
package com.beltevio.system.data

class MemoryBag {
    private val dataMap = DataMap()
    fun setData(name: String, value: Any) {
        dataMap[name] = value
    }

    fun getData(name: String): Any? {
        return if (dataMap.containsKey(name)) {
            dataMap[name]
        } else null
    }

    fun getString(name: String): String? {
        return if (dataMap.containsKey(name)) {
            // The cast throws if the stored value is not a String.
            dataMap[name] as String?
        } else null
    }

    fun exists(name: String): Boolean {
        return dataMap.containsKey(name)
    }

    fun remove(name: String) {
        if (dataMap.containsKey(name)) {
            dataMap.remove(name)
        }
    }

    fun count(): Int {
        return dataMap.size
    }

    fun clear() {
        dataMap.clear()
    }
}
