/*
 * Turns fragments of documentation XML into HTML by wrapping each in a root element and streaming
 * it through a SAX handler. For decode, DecodeXmlHandler writes into a shared ParsingContext: an
 * element whose name maps to an XcodeXmlTag adds its HTML tag, an element whose usr attribute is
 * in the reference map pushes that reference, and the next text run is replaced by the reference's
 * link. For extractParameterNames, a second handler tracks with flags whether it is inside a
 * parameter, its name or its argument label, and collects one string per parameter. Parse failures
 * are logged, and whatever was written before the failure is kept.
 */
package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.util.containers.Convertor
import com.intellij.util.containers.Stack
import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler
import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

/**
 * Decodes the XML of the Xcode 8 documentation (declarations, abstracts and discussions in the comment XML that
 * clang writes) into the HTML the documentation popup shows. Declaration references with a known USR become links.
 */
object Xcode8XmlDocDecoder {
  private val LOG = Logger.getInstance(Xcode8XmlDocDecoder::class.java)
  private const val ROOT_TAG = "XcodeDocRoot"
  private const val REFERENCE_SCHEME_NAME = "topicId"

  /** A link to another documentation topic, by its topic id and web page. */
  class Reference(val html: String) {
    companion object {
      fun parse(json: JsonObject): Reference? {
        val topicId = json.extractId() ?: return null
        val title = json.getTitle() ?: return null
        return Reference(HtmlChunk.link("$REFERENCE_SCHEME_NAME://$topicId#${json.getLinkOrDefault() ?: ""}", title).toString())
      }
    }
  }

  /**
   * The state of one decode run. attributes is set only while startElement runs, decodedXml
   * collects the output, and usrLinkStack holds references that are waiting for their text.
   */
  class ParsingContext {
    var attributes: Attributes? = null
    val decodedXml = StringBuilder()
    val usrLinkStack = Stack<Reference>()
  }

  /** The XML tags that have an HTML form; the text of any other tag is kept without it. */
  enum class XcodeXmlTag(val xcodeXmlTag: String, private val htmlTag: String) {
    PARA("Para", "p"),
    CODE_VOICE("codeVoice", "code"),
    EMPHASIS("emphasis", "em"),
    BOLD("bold", "b"),
    LIST_BULLET("List-Bullet", "ul"),
    LIST_NUMBER("List-Number", "ol"),
    ITEM("Item", "li"),
    CODE_LISTING("CodeListing", "pre"),
    /**
     * An href attribute becomes the link target; without one, a bare <a> is written.
     */
    LINK("Link", "a") {
      override fun startElementReplacementTag(context: ParsingContext): String {
        val href = context.attributes?.getValue("href") ?: return "<a>"
        return "<a href='$href'>"
      }
    };

    open fun startElementReplacementTag(context: ParsingContext): String? = "<$htmlTag>"

    fun endElementReplacementTag(context: ParsingContext): String? = "</$htmlTag>"

    companion object {
      /**
       * The keys are the Xcode names, so of("Para") gives PARA, while an unknown name or null
       * gives null and adds no tag.
       */
      private val byName = values().associateBy { XcodeXmlTagNameConverter.convert(it) }

      fun of(qName: String?): XcodeXmlTag? = byName[qName]
    }
  }

  open class XcodeDefaultXmlHandler : DefaultHandler()

  fun decode(xml: String, usrReferenceMap: Map<String, Reference>): String {
    val context = ParsingContext()
    /**
     * The key type is widened to nullable so that the handler can look up a missing usr attribute
     * directly; such a lookup finds nothing.
     */
    parseXml(xml, DecodeXmlHandler(context, HashMap<String?, Reference>(usrReferenceMap)))
    return context.decodedXml.toString()
  }

  /** The names of the parameters of a declaration, or their argument labels where they have no names. */
  fun extractParameterNames(declarationXml: String): List<String> {
    val result = mutableListOf<String>()
    // Each call gets fresh flags and builders, so separate calls share no state.
    parseXml(declarationXml, ParameterDeclarationXmlHandler(Ref.BooleanRef(), Ref.BooleanRef(), Ref.BooleanRef(),
                                                            Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }, result,
                                                            Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }))
    return result
  }

  /** Parses a fragment that may hold several top-level elements and text; a malformed one is parsed up to its fault. */
  fun parseXml(xml: String, handler: XcodeDefaultXmlHandler) {
    try {
      // The wrapper makes a fragment such as "a<b/>c" a single well-formed document; ROOT_TAG has
      // no XcodeXmlTag, so it adds nothing to the output.
      SAXParserFactory.newInstance().newSAXParser().parse(InputSource(StringReader("<$ROOT_TAG>$xml</$ROOT_TAG>")), handler)
    }
    catch (e: SAXException) {
      LOG.debug(e)
    }
    catch (e: IOException) {
      LOG.debug(e)
    }
  }

  fun reportFatalParseError(message: String?, context: ParsingContext) {
    // The last 80 characters of output show how far decoding got before the fault.
    LOG.warn("Malformed documentation XML after '${context.decodedXml.takeLast(80)}': $message")
  }
}

private object XcodeXmlTagNameConverter : Convertor<Xcode8XmlDocDecoder.XcodeXmlTag, String> {
  override fun convert(tag: Xcode8XmlDocDecoder.XcodeXmlTag) = tag.xcodeXmlTag
}

private class DecodeXmlHandler(private val context: Xcode8XmlDocDecoder.ParsingContext, private val usrReferenceMap: Map<String?, Xcode8XmlDocDecoder.Reference>) : Xcode8XmlDocDecoder.XcodeDefaultXmlHandler() {
  override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
    with(context) {
      this.attributes = attributes
      // The reference is pushed before any tag is written, so the element's first text run becomes
      // the link.
      updateUsrLinks(context)
      val tag = Xcode8XmlDocDecoder.XcodeXmlTag.of(qName)
      val replacementTag = tag?.startElementReplacementTag(context)
      if (replacementTag != null) {
        decodedXml.append(replacementTag)
      }
      // Cleared so that a later callback never reads the attributes of an element that has already
      // started.
      this.attributes = null
    }
  }

  private fun updateUsrLinks(context: Xcode8XmlDocDecoder.ParsingContext) {
    val attributes = context.attributes
    val usrLink = attributes?.getValue("usr")
    val resolvedUsrLink = usrReferenceMap[usrLink]
    if (resolvedUsrLink != null) {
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
    // Each pushed reference is taken by the first characters call after it, which writes the link
    // HTML in place of the text; later text is written as is. With nested usr elements, the
    // innermost reference is taken first.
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

private class ParameterDeclarationXmlHandler(private val isInsideParameter: Ref.BooleanRef,
                             private val isInsideParameterLabel: Ref.BooleanRef,
                             private val isInsideParameterName: Ref.BooleanRef,
                             private val parameterName: Ref.ObjectRef<StringBuilder>,
                             private val result: MutableList<String>,
                             private val parameterLabel: Ref.ObjectRef<StringBuilder>) : Xcode8XmlDocDecoder.XcodeDefaultXmlHandler() {
  override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
    when (qName) {
      "decl.var.parameter" -> isInsideParameter.element = true
      "decl.var.parameter.name" -> isInsideParameterName.element = true
      "decl.var.parameter.argument_label" -> isInsideParameterLabel.element = true
    }
  }

  override fun endElement(uri: String?, localName: String?, qName: String?) {
    when (qName) {
      "decl.var.parameter" -> {
        // The name wins over the label: label "with" and name "value" give "value", label "with"
        // alone gives "with", and neither adds nothing.
        if (!parameterName.element.isEmpty()) {
          result.add(parameterName.element.toString())
        }
        else if (!parameterLabel.element.isEmpty()) {
          result.add(parameterLabel.element.toString())
        }
        isInsideParameter.element = false
        // New builders start the next parameter empty.
        parameterLabel.element = StringBuilder()
        parameterName.element = StringBuilder()
      }
      "decl.var.parameter.name" -> isInsideParameterName.element = false
      "decl.var.parameter.argument_label" -> isInsideParameterLabel.element = false
    }
  }

  override fun characters(ch: CharArray?, start: Int, length: Int) {
    // Text outside a parameter is skipped, and so is text inside one that is in neither its label
    // nor its name.
    if (ch == null || !isInsideParameter.element) {
      return
    }
    if (isInsideParameterLabel.element) {
      parameterLabel.element.append(ch, start, length)
    }
    if (isInsideParameterName.element) {
      parameterName.element.append(ch, start, length)
    }
  }
}
