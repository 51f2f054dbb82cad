/*
 * Each call builds a fresh kXML parser, so callers do not share parser state.
 */
package android.util

import org.kxml2.io.KXmlParser
import org.xmlpull.v1.XmlPullParser

/**
 * Stand-in for `android.util.Xml`, backed by kXML's XmlPullParser implementation.
 */
object Xml {
    fun newPullParser(): XmlPullParser = KXmlParser()
}
