package com.beltevio.system.libraries

import com.beltevio.system.core.AppConfig
import com.beltevio.system.data.DataMap
import com.beltevio.system.helpers.DocHelper
import com.beltevio.system.helpers.ReflectionHelper
import com.beltevio.system.helpers.ResourceHelper

import java.lang.reflect.Method

import org.w3c.dom.DOMException
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Сервисный класс преобразователь xml, конвертирующий ноды в DataMap с заполненными данными, создавая экземпляры классов модели.
 */
object XmlTypeConverter {
    /**
     * Имя root тэга для типа [DataMap].
     */
    var ROOT_TYPE_DATAMAP = "DataMap"
        private set

    /**
     * Имя root тэга для типа [Entity].
     */
    var ROOT_TYPE_ENTITY = "Entity"
        private set
    var NODE_NAME_GROUPNAME = "GroupName"
        private set
    var NODE_NAME_ARRAYLIST = "ArrayList"
        private set

    /**
     * Основной метод преобразования xml Document в DataMap. Имя пакета классов модели берётся из настройки "modelPackageName".
     * @param doc Xml Document.
     * @return [DataMap] или null.
     */
    fun fetch(doc: Document): Any? {
        return fetch(doc, AppConfig.current.getDataItem("modelPackageName"))
    }

    /**
     * Основной метод преобразования xml Document в DataMap. Для заполнения данных класса, будет сделан поиск [DataMap], затем [ArrayList] список [Entity] сущностей вложенных тэгов основного тэга.
     * @param doc Xml Document.
     * @param modelPackageName Имя пакета к классам, например. "com.mycompany.models".
     * @return [DataMap] или null, если root тэг не [DataMap].
     */
    fun fetch(doc: Document?, modelPackageName: String): Any? {
        if(doc != null){
            // получить root тэг <DataMap>
            val topElem = doc.documentElement
            // The root name is compared case-insensitively. Any other root, Entity included,
            // returns null.
            val rootName = topElem.nodeName.lowercase()
            when{
                rootName == ROOT_TYPE_DATAMAP.lowercase() -> {
                    return mapFetch(topElem, modelPackageName)
                }
            }
        }
        return null
    }

    /**
     * Заполнить класс [DataMap].
     * @param root Целевой тэг.
     * @param modelPackageName Имя пакета к классам, например. "com.mycompany.models".
     * @return [DataMap].
     */
    private fun mapFetch(root: Node, modelPackageName: String): DataMap {
        val result = DataMap()
        if (root.hasChildNodes()) {
            // получить вложенные тэги <DataMap>
            val topLevelNodes = root.childNodes
            for (i in 0 until topLevelNodes.length) {
                // обработать только тэги-элементы, вложенные в корневой DataMap
                if (topLevelNodes.item(i).nodeType == Node.ELEMENT_NODE) {
                    val node = topLevelNodes.item(i)
                    val lowerLevelNodes = node.childNodes
                    val lowerLevelNodesList = ArrayList<Any?>()
                    // The last GroupName child wins. Child names here are matched
                    // case-sensitively, unlike the root.
                    var groupName = ""
                    // получить вложенные нижние уровни
                    for (j in 0 until lowerLevelNodes.length) {
                        val element = lowerLevelNodes.item(j) // Get element.
                        if(element.nodeName == NODE_NAME_GROUPNAME){
                            groupName = element.textContent
                        }
                        // Several ArrayList children all append to the same list.
                        if(element.nodeName == NODE_NAME_ARRAYLIST){
                            val entityTagNodes = element.childNodes
                            for (k in 0 until entityTagNodes.length) {
                                if (entityTagNodes.item(k).nodeType == Node.ELEMENT_NODE) {
                                    val entityTagNode: Node = entityTagNodes.item(k)
                                    // The tag name is taken as a simple class name in
                                    // modelPackageName, and that class needs a public no-argument
                                    // constructor. Any reflection failure propagates and aborts
                                    // the whole fetch.
                                    val clazz = Class.forName(ReflectionHelper.combineClassName(modelPackageName, entityTagNode.nodeName))
                                    val instance = clazz.getConstructor().newInstance()
                                    lowerLevelNodesList.add(setProperties(entityTagNode, instance))
                                }
                            }
                        }
                    }
                    // добавить группу
                    result.put(groupName, lowerLevelNodesList)
                }
            }
        }
        return result
    }

    /**
     * Если тэг <[Entity]>, он имеет вложенные тэги свойств сущности, которые нужно обойти для заполнения класса.
     * @param node Целевой тэг.
     * @param obj [Entity] класс модели.
     * @return Класс модели.
     */
    private fun setProperties(node: Node, obj: Any?): Any? {
        var value: Any? = null
        if (obj != null) {
            val propertyNodes = node.childNodes
            for (j in 0 until propertyNodes.length) {
                val propertyNode = propertyNodes.item(j) // Get property node.
                if (propertyNode.nodeType == Node.ELEMENT_NODE) {
                    val propertyNodeName = propertyNode.nodeName
                    value = DocHelper.getInnerXmlStringFromNode(propertyNode)
                    // Имя свойства - изменяемого сеттера
                    val firstCharacter = propertyNodeName.substring(0, 1)
                    // A tag "title" maps to getTitle and to a setter taking the getter's return
                    // type.
                    val propertyName = firstCharacter.uppercase() + propertyNodeName.substring(1)
                    // Получить геттер
                    var method: Method = obj.javaClass.getMethod("get$propertyName")
                    // Проверить возвращаемый тип значения.
                    when (method.returnType) {
                        // Only primitive boolean getters match. A boxed Boolean getter falls
                        // through and receives the raw string.
                        Boolean::class.javaPrimitiveType -> {
                            // проверить на null
                            if (value == null) throw NullPointerException()
                            // trim
                            var innerText = value.toString()
                            // Blank text becomes false. toBoolean gives true only for "true", in
                            // any letter case.
                            if(innerText.trim{it <= ' '}.isEmpty()){
                                innerText = "false"
                            }
                            // установить true или false по строке текста данных узла, например innerText = "true";
                            value = innerText.toBoolean()
                        }
                        Int::class.javaPrimitiveType -> {
                            // проверить на null
                            if (value == null) throw NullPointerException()
                            // конвертировать строку "@mipmap/item_home" получить идентификатор изображения R.mipmap.item_home
                            var innerText = value.toString()
                            if(innerText.startsWith("@")){
                                // "@mipmap/item_home" gives type "mipmap" and name "item_home".
                                // Text starting with "@" must contain "/", or substring throws.
                                val resType = innerText.substring(1, innerText.indexOf("/"))
                                val resName = innerText.substring(innerText.indexOf("/") + 1)
                                innerText = ResourceHelper.getResourceId(resName, resType).toString()
                            }
                            // Blank text becomes 0. Other text isn't trimmed, so it must be a bare
                            // integer or toInt throws NumberFormatException.
                            if(innerText.trim{it <= ' '}.isEmpty()){
                                innerText = "0"
                            }
                            // вернуть значение
                            value = innerText.toInt()
                        }
                        String::class.java -> {
                            // проверить на null
                            if (value == null) throw NullPointerException()
                            // если строка начинается с "@", получить строковый ресурс по имени после "/"
                            if (value.toString().startsWith("@")) {
                                // "@string/title" looks up "title". Without a "/", the whole text,
                                // "@" included, is used as the name.
                                val rawValue = value.toString().substring(value.toString().indexOf("/") + 1)
                                value = ResourceHelper.getString(rawValue)
                            }
                        }
                    }
                    // Инициировать сеттер, установив значение
                    method = obj.javaClass.getMethod("set$propertyName", method.returnType)
                    // Other return types receive the raw inner XML string. invoke throws
                    // IllegalArgumentException unless the setter's parameter accepts a String.
                    method.invoke(obj, value)
                }
            }
        }
        return obj
    }

    /**
     * Легко получить значение тэга, например, в xml-файле.
     * @param element Xml проанализированный doc.
     * @param tagName Имя тэга.
     * @return Значение тэга в виде строки, если тэг существует иначе пустая строка "".
     */
    fun getElementValue(element: Element, tagName: String): String {
        // Searches all descendants and takes the first match in document order. With no match,
        // null is passed on and the result is an empty value.
        return getElementValue(element.getElementsByTagName(tagName).item(0))
    }

    /**
     * Легко получить внутреннее значение узла xml.
     * @param node Узел для получения значения.
     * @return Значение узла в виде строки.
     */
    fun getElementValue(node: Node?): String {
        try {
            if (node != null && node.hasChildNodes()) {
                // Get child nodes.
                var child: Node? = node.firstChild
                while (child != null) {
                    // Only the first text or CDATA child is used. For "<a> <b/>x</a>" that is the
                    // space before b, so the result is blank rather than "x".
                    if (child.nodeType == Node.TEXT_NODE || child.nodeType == Node.CDATA_SECTION_NODE) {
                        // Trims every character up to U+0020, control characters included, but not
                        // other Unicode spaces.
                        return child.nodeValue.trim { it <= ' ' }
                    }
                    child = child.nextSibling
                }
            }
        } catch (ignored: DOMException) {
        }
        return ""
    }
}
