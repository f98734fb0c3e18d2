/*
 * Wraps one stored search term, and getStarted builds one of these for each saved entry.
 */
package com.beltevio.system.libraries.SearchMemory

class SearchMemoryItemModel(
        val name: String
)
