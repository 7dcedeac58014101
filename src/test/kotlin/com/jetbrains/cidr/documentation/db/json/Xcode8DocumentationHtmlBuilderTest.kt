/*
 * Renders Xcode 8 JSON documentation with Xcode8DocumentationHtmlBuilder, given a map from USR
 * strings to parsed references. The check covers choosing a declaration for the platform,
 * replacing USR-tagged names with reference links, turning the abstract's markup into HTML and
 * building the web link from "paths".
 */
package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.jetbrains.cidr.documentation.search.SourceLanguage
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Xcode8DocumentationHtmlBuilderTest {
  private fun json(text: String) = JsonParser.parseString(text) as JsonObject

  @Test
  fun `platform declaration with usr links, decoded abstract and web link`() {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    // The first declaration is for macOS only; the second lists no platforms.
    val doc = json("""{"declaration":[{"content":"<decl.name>old</decl.name>","platforms":["macOS"]},
      {"content":"<ref.class usr='c:objc(cs)NSView'>NSView</ref.class> *<decl.name>view</decl.name>"}],
      "abstract":{"content":"<Para>Shows <codeVoice>view</codeVoice>.</Para>"},"paths":["documentation/appkit/view"]}""")
    // A reference parsed from its id, title and url; `!!` fails the test if parsing gives null.
    val link = Xcode8XmlDocDecoder.Reference.parse(json("""{"id":5,"title":{"content":"NSView"},"url":"https://x/nsview"}"""))!!

    val html = Xcode8DocumentationHtmlBuilder(doc, SourceLanguage.OBJC, "iOS", mapOf("c:objc(cs)NSView" to link)).build()!!
    // For iOS the second declaration is used. Its ref.class element becomes the reference's html,
    // found through its usr attribute, and the decl.name tags are dropped.
    assertTrue(html.contains("<pre>${link.html} *view</pre>"), html)
    // Para becomes <p>, and codeVoice becomes <code>.
    assertTrue(html.contains("<p>Shows <code>view</code>.</p>"), html)
    assertTrue(html.contains("https://developer.apple.com/documentation/appkit/view"), html)
  }
}
