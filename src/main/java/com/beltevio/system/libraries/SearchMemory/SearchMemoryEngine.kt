/*
 * Keeps a stored JSON list of recent search terms, newest first. getStarted reads the list and
 * wraps each term in a SearchMemoryItemModel; if no list is stored yet, it first seeds one from a
 * string-array resource and saves it. afterSearch rebuilds the list with the latest term at the
 * front, but it writes only when a list already exists, so getStarted must run first.
 */
package com.beltevio.system.libraries.SearchMemory

import android.content.Context
import com.beltevio.skypoker.App
import com.beltevio.system.constants.ConstVariables
import com.beltevio.system.core.AppConfig
import com.beltevio.system.helpers.ResourceHelper
import org.json.JSONArray
import java.util.Locale

object SearchMemoryEngine {

    fun getStarted(context: Context): ArrayList<SearchMemoryItemModel> {
        val list = ArrayList<SearchMemoryItemModel>()
        var arr: JSONArray? = App.storage.getJSONArray(AppConfig.current.getStorageItem("searchMemoryList"));
        // On first run nothing is stored, so the defaults are saved with commit() and then read
        // back through arr below.
        if (arr == null) {
            arr = JSONArray()
            val id = ResourceHelper.getResourceId("sysarr_default_search_list", "array")
            val defaultList = context.resources.getStringArray(id)
            for (name in defaultList) {
                arr.put(name)
            }
            App.storage.editor().putString(AppConfig.current.getStorageItem("searchMemoryList"), arr.toString()).commit()
        }
        for (i in 0..arr.length() - 1) {
            val name = arr.getString(i)
            list.add(SearchMemoryItemModel(name))
        }
        return list
    }

    fun afterSearch(searchTerm: String) {
        val query = searchTerm.toLowerCase(Locale.getDefault())
        if (query == ConstVariables.STR_EMPTY) {
            return
        }
        val storageItem = AppConfig.current.getStorageItem("searchMemoryList")
        val arr = App.storage.getJSONArray(storageItem)
        val limit = AppConfig.current.getStorageItem("searchMemoryListLimit").toInt()
        val reordered = JSONArray()
        // Slot 0 is reserved for the most recent search term
        reordered.put(0, "");
        if (arr != null) {
            var found_index = -1
            // Example with limit 3 and stored [a,b,c,d]: searching "C" gives [c,a,b], because the
            // break drops d. Searching "e" gives [e,a,b,c].
            for (i in 0..arr.length() - 1) {
                val term = arr.getString(i);
                // A case-insensitive match keeps its stored spelling in slot 0, not the spelling
                // just typed.
                if (term.toLowerCase(Locale.getDefault()) == query || term.toLowerCase(Locale.getDefault()).equals(query)) {
                    found_index = i;
                    reordered.put(0, term)
                } else if (i < limit) {
                    reordered.put(term)
                } else {
                    break
                }
            }
            if (found_index == -1) {
                // With no match, the term is saved as typed, not lowercased.
                reordered.put(0, searchTerm);
            }
            App.storage.editor().putString(storageItem, reordered.toString()).commit()
        }
    }
}
