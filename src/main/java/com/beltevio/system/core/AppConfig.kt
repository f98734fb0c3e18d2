/*
 * Loads application settings from an XML document into a two-level map and answers lookups by
 * section and name. init fills the map of the instance it is called on, either from the generated
 * built-in XML or from an XML resource. Every getter reads that map through getItemFrom, so init
 * must run first or lookups find nothing. API values are chosen per run mode by prefixing the name
 * with the runat value, and a host saved in stored options can replace the configured host.
 */
package com.beltevio.system.core

import android.app.Application
import android.content.res.Resources

import com.beltevio.skypoker.App
import com.beltevio.system.data.DataMap
import com.beltevio.system.helpers.AppHelper
import com.beltevio.system.helpers.DocHelper

import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger

import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.SAXException

class AppConfig() {

    companion object {

        /**
         * Set by init from the passed Application; null until init has run.
         */
        var application: Application? = null

        /**
         * Set by init from the application's resources; null until then.
         */
        var resources: Resources? = null

        val API_RUNAT_DEV: String = "development"
        val SECTION_API = "api"
        val SECTION_API_RUNAT = "runat"
        val SECTION_API_HOST = "host"
        val SECTION_URL = "url"
        val SECTION_DATA = "data"
        val SECTION_STORAGE = "storage"

        /**
         * Shared instance that isApiRunatDevMode reads; it holds no settings until its init is
         * called.
         */
        val current = AppConfig()

        /**
         * True only when the api section's runat equals development exactly; a missing value gives
         * false.
         */
        val isApiRunatDevMode: Boolean
            get() {
                val value = current.getItemFrom(SECTION_API_RUNAT, SECTION_API)
                return API_RUNAT_DEV == value
            }

        /**
         * Builds the built-in configuration XML with root, api, url, data and storage sections.
         * runat is inserted unescaped into the runat element, and each api key exists in a
         * development- and a production-prefixed variant that getApiItem picks between.
         */
        fun staticConfigurations(runat: String = "production"): String {
            val builder = StringBuffer()
                    .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                    .append("\r\n")
                    .append("<root>")
                    .append("\r\n\t").append("<api>")
                    .append("\r\n\t\t").append("<runat>" + runat + "</runat>")
                    .append("\r\n\t\t").append("<development-unsafe>true</development-unsafe>")
                    .append("\r\n\t\t").append("<development-schema>https</development-schema>")
                    .append("\r\n\t\t").append("<development-host>192.168.1.5:8080</development-host>")
                    .append("\r\n\t\t").append("<development-path>api</development-path>")
                    .append("\r\n\t\t").append("<development-rootPath></development-rootPath>")
                    .append("\r\n\t\t").append("<development-bot_forceNew>false</development-bot_forceNew>")
                    .append("\r\n\t\t").append("<development-bot_secure>true</development-bot_secure>")
                    .append("\r\n\t\t").append("<development-bot_timeout>300</development-bot_timeout>")
                    .append("\r\n\t\t").append("<production-unsafe>false</production-unsafe>")
                    .append("\r\n\t\t").append("<production-schema>https</production-schema>")
                    .append("\r\n\t\t").append("<production-host>service.example:8080</production-host>")
                    .append("\r\n\t\t").append("<production-path>api</production-path>")
                    .append("\r\n\t\t").append("<production-rootPath></production-rootPath>")
                    .append("\r\n\t\t").append("<production-bot_forceNew>false</production-bot_forceNew>")
                    .append("\r\n\t\t").append("<production-bot_secure>true</production-bot_secure>")
                    .append("\r\n\t\t").append("<production-bot_timeout>300</production-bot_timeout>")
                    .append("\r\n\t").append("</api>")
                    .append("\r\n\t").append("<url>")
                    .append("\r\n\t\t").append("<authLogin>auth/login</authLogin>")
                    .append("\r\n\t\t").append("<authSignup>auth/signup</authSignup>")
                    .append("\r\n\t\t").append("<authReset>auth/reset</authReset>")
                    .append("\r\n\t").append("</url>")
                    .append("\r\n\t").append("<data>")
                    .append("\r\n\t\t").append("<modelPackageName>com.company.android.models</modelPackageName>")
                    .append("\r\n\t\t").append("<resourceTypeName>xml</resourceTypeName>")
                    .append("\r\n\t\t").append("<drawerNavigationItems>data_drawer_navigation_items</drawerNavigationItems>")
                    .append("\r\n\t\t").append("<imageInputTypeItems>data_image_inputtype_items</imageInputTypeItems>")
                    .append("\r\n\t").append("</data>")
                    .append("\r\n\t").append("<storage>")
                    .append("\r\n\t\t").append("<fileName>kSharedPreferences</fileName>")
                    .append("\r\n\t\t").append("<searchMemoryList>kSearchMemoryList</searchMemoryList>")
                    .append("\r\n\t\t").append("<searchMemoryListLimit>50</searchMemoryListLimit>")
                    .append("\r\n\t\t").append("<rememberEmail>kRememberEmail</rememberEmail>")
                    .append("\r\n\t\t").append("<rememberUsername>kRememberUsername</rememberUsername>")
                    .append("\r\n\t\t").append("<rememberPassword>kRememberPassword</rememberPassword>")
                    .append("\r\n\t").append("</storage>")
                    .append("\r\n").append("</root>")
                    .append("\r\n")
            return builder.toString()
        }

    }

    private val config: DataMap = DataMap()

    /**
     * Passing -1 as xmlAppConfigId parses the built-in XML built with runat; any other value
     * parses that XML resource, and runat has no effect. Clearing first means a repeated init
     * replaces all earlier settings.
     */
    fun init(xmlAppConfigId: Int, app: Application, runat: String = "production") {
        resources = app.getResources()
        application = app
        config.clear()
        try {
            val xmlConfigString = staticConfigurations(runat)
            val doc: Document
            if (xmlAppConfigId == -1) {
                doc = DocHelper.parseDocumentFromString(xmlConfigString)
            } else {
                doc = DocHelper.parseDocumentByXmlResourceId(app.resources, xmlAppConfigId)
            }

            val root = doc.documentElement
            val sectionList = root.childNodes
            val sectionCount = sectionList.length
            for (i in 0 until sectionCount) {
                val section = sectionList.item(i)
                if (section.nodeType == Node.ELEMENT_NODE) {
                    // A top-level element whose only child is text, such as <name>value</name>, is
                    // stored as a plain string. Sections like api also contain whitespace text
                    // nodes between their elements, so they take the map branch, and an empty
                    // element has no children and becomes an empty map.
                    if (section.childNodes.length == 1 && section.firstChild.nodeType == Node.TEXT_NODE) {
                        config.put(section.nodeName, section.textContent)
                    } else {
                        val sectionDataMap = DataMap()

                        val sectionItemList = section.childNodes
                        val sectionItemCount = sectionItemList.length
                        for (j in 0 until sectionItemCount) {
                            val item = sectionItemList.item(j)
                            if (item.nodeType == Node.ELEMENT_NODE)
                                // textContent joins the text of all descendants, so any nested
                                // markup inside an item is flattened into one string.
                                sectionDataMap.put(item.nodeName, item.textContent)
                        }
                        config.put(section.nodeName, sectionDataMap)
                    }
                }
            }
        } catch (ex: ParserConfigurationException) {
            Logger.getLogger(AppConfig::class.java.getName()).log(Level.SEVERE, null, ex)
        } catch (ex: IOException) {
            Logger.getLogger(AppConfig::class.java.getName()).log(Level.SEVERE, null, ex)
        } catch (ex: SAXException) {
            Logger.getLogger(AppConfig::class.java.getName()).log(Level.SEVERE, null, ex)
        }

    }

    fun getApiItem(name: String): String {
        // A host saved in the stored options takes precedence over the configured one
        // The stored options are read on every call, even when the name is not host.
        val host = App.storage.loadOptions(SECTION_API_HOST)
        if (name == SECTION_API_HOST && !AppHelper.isEmpty(host)) {
            return host
        } else {
            // Looks up the run-mode-prefixed key: with runat production and name path this reads
            // production-path, giving api. If runat is missing the prefix becomes null-, the
            // lookup misses and an empty string is returned.
            val item = getItemFrom(getItemFrom(SECTION_API_RUNAT, SECTION_API) + "-" + name, SECTION_API)
            return item ?: ""
        }
    }

    fun getApiItemAsBoolean(name: String): Boolean {
        val value = getApiItem(name)
        val lower = value.lowercase()
        // Case-insensitively treats empty, null, false, no, n and 0 as false and any other text as
        // true: production-unsafe reads false, while bot_timeout with 300 reads true. A missing
        // item comes back empty and so gives false.
        return !(lower == "" || lower == "null" || lower == "false" || lower == "no" || lower == "n" || lower == "0")

    }

    fun getUrlItem(name: String): String {
        var value = getItemFrom(name, SECTION_URL)
        // Removes one trailing slash only: auth/login/ becomes auth/login, while auth/login//
        // becomes auth/login/. A missing item gives an empty string.
        value?.apply {
            value = if (value?.endsWith("/") == true) value?.substring(0, value?.length?.minus(1) ?: 0) else value
        }
        return value ?: ""
    }

    fun getDataItem(name: String): String {
        // The non-null assertion throws NullPointerException when the data section or the name is
        // missing, including before init.
        return getItemFrom(name, SECTION_DATA)!!
    }

    fun getStorageItem(name: String): String {
        // Throws NullPointerException like getDataItem when the storage section or the name is
        // missing.
        return getItemFrom(name, SECTION_STORAGE)!!
    }

    /**
     * Returns null when the section is absent, when it was stored as a plain string rather than a
     * map, or when the name is not in it; otherwise the stored value is turned into text with
     * toString.
     */
    fun getItemFrom(name: String, section: String): String? {
        var value: String? = null
        if (config.containsKey(section)) {
            val sectionValue = config.get(section)
            if (sectionValue is DataMap) {
                if (sectionValue.containsKey(name)) {
                    value = sectionValue.get(name)?.toString()
                }
            }
        }
        return value
    }

}
