/*
 * Turns XML from strings, raw streams and compiled XML resources into DOM documents, and writes
 * documents or a node's children back out as text. Every parse path ends in newDocumentBuilder, so
 * all parsed trees share its coalescing setting. An XML resource is read through a pull parser:
 * getXmlStringFromParser first rebuilds it as escaped text, and parseDocumentByXmlResourceId then
 * parses that text. The text-producing helpers catch their own exceptions, log them through
 * java.util.logging and return null rather than throwing.
 */
package com.beltevio.system.helpers

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.text.TextUtils
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.io.StringWriter
import java.util.Properties
import java.util.logging.Level
import java.util.logging.Logger
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object DocHelper {

    /**
     * Each call makes a fresh factory and builder, so no builder is shared between parses.
     */
    @Throws(ParserConfigurationException::class)
    fun newDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        // Coalescing turns each CDATA section into text and joins it with neighbouring text, so
        // `<a>x<![CDATA[<y>]]></a>` parses to one text node "x<y>" instead of a separate CDATA
        // node.
        factory.isCoalescing = true
        return factory.newDocumentBuilder()
    }

    /**
     * Returns a new XPath from the default factory on each call, not bound to any document built
     * here.
     */
    fun newInstanceXPath(): XPath {
        val factory = XPathFactory.newInstance()
        return factory.newXPath()
    }

    /**
     * An empty document from the same coalescing builder, for building a tree in code.
     */
    @Throws(ParserConfigurationException::class)
    fun newInstanceDocument(): Document = newDocumentBuilder().newDocument()

    /**
     * Every & is escaped so that a bare ampersand in text still parses. An existing entity is
     * escaped too: "&lt;" becomes "&amp;lt;" and reads back as the literal text "&lt;".
     */
    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun parseDocumentFromString(xmlString: String): Document {
        var xmlString = xmlString
        xmlString = xmlString.replace("&".toRegex(), "&amp;")
        val reader = StringReader(xmlString)
        val source = InputSource(reader)
        val builder = newDocumentBuilder()
        return builder.parse(source)
    }

    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun parseDocumentFromRawStream(xmlStream: InputStream): Document {
        val builder = newDocumentBuilder()
        return builder.parse(xmlStream)
    }

    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun parseDocumentByRawResourceId(resource: Resources, resourceId: Int): Document {
        val xmlStream = resource.openRawResource(resourceId)
        // use closes the resource stream after parsing, also when the parser throws.
        return xmlStream.use { parseDocumentFromRawStream(it) }
    }

    @Throws(IOException::class, SAXException::class, ParserConfigurationException::class)
    fun parseDocumentByXmlResourceId(resource: Resources, resourceId: Int): Document {
        val parser = resource.getXml(resourceId)
        val strXml = getXmlStringFromParser(parser)
        // The rebuilt string already holds the whole document, so the resource parser can be
        // closed before the DOM parse.
        parser.close()
        // Throws NullPointerException when the parser conversion failed and returned null. The
        // failure itself has already been logged. The string is escaped already, so it is parsed
        // as it is rather than through parseDocumentFromString.
        return newDocumentBuilder().parse(InputSource(StringReader(strXml!!)))
    }

    /**
     * Convert the document content to xml string
     */
    fun getXmlStringFromDocument(doc: Document): String? {
        try {
            val transformer = TransformerFactory.newInstance().newTransformer()
            val outputProperties = Properties()
            // These properties replace the transformer's defaults as a set: indented output, a
            // kept XML declaration, version 1.0 and UTF-8. The result is collected in a Java
            // String, so UTF-8 only names the encoding in the declaration.
            outputProperties.setProperty(OutputKeys.INDENT, "yes")
            outputProperties.setProperty(OutputKeys.METHOD, "xml")
            outputProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no")
            outputProperties.setProperty(OutputKeys.VERSION, "1.0")
            outputProperties.setProperty(OutputKeys.ENCODING, "UTF-8")
            transformer.outputProperties = outputProperties
            val writer = StringWriter()
            transformer.transform(DOMSource(doc), StreamResult(writer))
            return writer.toString()
        } catch (e: javax.xml.transform.TransformerConfigurationException) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, e)
        } catch (e: TransformerException) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, e)
        }

        // Both catch branches log at SEVERE with no message and end here, so null is the only
        // failure signal a caller gets.
        return null
    }

    /**
     * Convert the inner content of a node to xml string
     */
    fun getInnerXmlStringFromNode(parent: Node): String? {
        try {
            val buffer = StringBuffer()
            val childList = parent.childNodes
            // Only direct children are walked: elements are rebuilt with their attributes and
            // recursed into, text and CDATA are appended by value, and comments or processing
            // instructions are dropped.
            for (i in 0 until childList.length) {
                val node = childList.item(i)
                if (node.nodeType == Node.ELEMENT_NODE) {
                    val atrBuf = StringBuffer()
                    val atrList = node.attributes
                    for (j in 0 until atrList.length) {
                        atrBuf.append(" ")
                        atrBuf.append(atrList.item(j).nodeName)
                        atrBuf.append("=\"")
                        atrBuf.append(atrList.item(j).nodeValue)
                        atrBuf.append("\"")
                    }

                    buffer.append("<")
                    buffer.append(node.nodeName)
                    // The space is written even without attributes, and each attribute adds its
                    // own leading space: `<b>` comes out as `<b >`, and `<b id="1">` as `<b
                    // id="1">`.
                    buffer.append(" ")
                    buffer.append(atrBuf)
                    buffer.append(">")
                    buffer.append(getInnerXmlStringFromNode(node))
                    buffer.append("</")
                    buffer.append(node.nodeName)
                    buffer.append(">")
                } else if (node.nodeType == Node.TEXT_NODE || node.nodeType == Node.CDATA_SECTION_NODE) {
                    buffer.append(node.nodeValue)
                }
            }
            return buffer.toString()
        } catch (e: Exception) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, e)
            return null
        }

    }

    /**
     * Insert blank space/s in a xml string with the given number of blanks
     */
    private fun insertSpaces(sb: StringBuffer?, num: Int) {
        // A null buffer is ignored, and a num of zero or less appends nothing.
        if (sb == null) return
        for (i in 0 until num) {
            sb.append(" ")
        }
    }

    /**
     * Get string format of the xml resource parser
     */
    fun getXmlStringFromParser(xrp: XmlResourceParser): String? {
        try {
            val sb = StringBuffer()

            // The declaration is written by hand because the START_DOCUMENT event adds nothing in
            // the loop below.
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            sb.append("\r\n")
            var type = xrp.eventType

            while (type != XmlPullParser.END_DOCUMENT) {
                when (type) {
                    XmlPullParser.START_TAG -> {
                        // An empty element such as `<a/>` arrives as START_TAG followed by
                        // END_TAG, so it is rebuilt as `<a></a>`.
                        sb.append("<" + xrp.name)

                        for (i in 0 until xrp.attributeCount) {
                            val name = xrp.getAttributeName(i)
                            val value = xrp.getAttributeValue(i)
                            sb.append(" ")
                            sb.append(name)
                            sb.append("=\"")
                            sb.append(TextUtils.htmlEncode(value))
                            sb.append("\"")
                        }

                        sb.append(">")
                    }
                    // The parser resolved the entities in text and attribute values, so they are
                    // escaped again: a < or " in them keeps the rebuilt string well-formed.
                    XmlPullParser.TEXT -> sb.append(TextUtils.htmlEncode(xrp.text))
                    XmlPullParser.END_TAG -> sb.append("</" + xrp.name + ">")
                    // CDATA text is wrapped unchanged, since its content needs no escaping inside
                    // the section markers.
                    XmlPullParser.CDSECT -> sb.append("<![CDATA[" + xrp.text + "]]>")
                }

                // nextToken reports every token kind, so CDATA arrives as its own CDSECT event;
                // kinds with no branch above, such as COMMENT, add nothing to the string.
                type = xrp.nextToken()
            }

            return sb.toString()
        } catch (e: XmlPullParserException) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, e)
            return null
        } catch (ex: IOException) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, ex)
            return null
        }

    }
}
