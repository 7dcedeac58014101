package com.jetbrains.cidr.documentation.db.json

import org.xml.sax.Attributes
import org.xml.sax.SAXParseException

private class DecodeXmlHandler(private val context: Xcode8XmlDocDecoder.ParsingContext, private val usrReferenceMap: Map<String?, Xcode8XmlDocDecoder.Reference>) : Xcode8XmlDocDecoder.XcodeDefaultXmlHandler() {
  override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
    with(context) {
      // Attributes are exposed through the context only while this start tag is handled, so tag
      // replacement and USR lookup can read them; they are cleared afterwards so later callbacks
      // never see stale attributes.
      this.attributes = attributes
      updateUsrLinks(context)
      val tag = Xcode8XmlDocDecoder.XcodeXmlTag.of(qName)
      val replacementTag = tag?.startElementReplacementTag(context)
      if (replacementTag != null) {
        decodedXml.append(replacementTag)
      }
      this.attributes = null
    }
  }

  private fun updateUsrLinks(context: Xcode8XmlDocDecoder.ParsingContext) {
    val attributes = context.attributes
    val usrLink = attributes?.getValue("usr")
    val resolvedUsrLink = usrReferenceMap[usrLink]
    if (resolvedUsrLink != null) {
      // A resolved reference is pushed here and popped by the next characters call, whose text it
      // then replaces.
      context.usrLinkStack.push(resolvedUsrLink)
    }
  }

  override fun endElement(uri: String?, localName: String?, qName: String?) {
    val tag = Xcode8XmlDocDecoder.XcodeXmlTag.of(qName)
    val replacementTag = tag?.endElementReplacementTag(context)
    if (replacementTag != null) {
      context.decodedXml.append(replacementTag)
    }
  }

  override fun characters(ch: CharArray?, start: Int, length: Int) {
    if (ch == null) {
      return
    }
    // The pending reference is consumed by the first text chunk only; if the parser splits the
    // element text into several chunks, only the first is replaced and the rest are appended as
    // raw text.
    val reference = context.usrLinkStack.tryPop()
    val currentUsrLinkText = reference?.html
    if (currentUsrLinkText != null) {
      context.decodedXml.append(currentUsrLinkText)
    }
    else {
      context.decodedXml.append(ch, start, length)
    }
  }

  override fun fatalError(e: SAXParseException?) {
    Xcode8XmlDocDecoder.reportFatalParseError(e?.message, context)
  }
}
