/*
 * Renders Xcode 12 JSON documentation into HTML with Xcode12DocumentationHtmlBuilder and checks
 * fragments of the result. The first test covers picking the declaration for the active platform,
 * bold keyword and identifier tokens, an escaped abstract, platform version ranges and the web
 * link built from the doc identifier. The second covers emphasis, reference titles taken from the
 * "references" map, plain rendering of other token kinds, and code listings. Both tests load
 * plugin descriptors and start the application before building.
 */
package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.jetbrains.cidr.documentation.search.SourceLanguage
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Xcode12DocumentationHtmlBuilderTest {
  @Test
  fun `platform declaration tokens, abstract, availability and web link`() {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    // Two declarations for different platforms; only the macOS one should be rendered for the
    // "macos" platform.
    val doc = JsonParser.parseString("""{"identifier":{"url":"doc://com.apple.documentation/documentation/appkit/nsview"},
      "metadata":{"title":"NSView","platforms":[{"name":"macOS","introducedAt":"10.0"},{"name":"Mac Catalyst","introducedAt":"13.1","deprecatedAt":"14.0"}]},
      "abstract":[{"type":"text","text":"Draws "},{"type":"codeVoice","code":"a<b"}],
      "primaryContentSections":[{"kind":"declarations","declarations":[
        {"platforms":["iOS"],"tokens":[{"kind":"keyword","text":"struct"}]},
        {"platforms":["macOS"],"tokens":[{"kind":"keyword","text":"class"},{"kind":"text","text":" "},{"kind":"identifier","text":"NSView"}]}]}]}""") as JsonObject

    val html = Xcode12DocumentationHtmlBuilder(doc, SourceLanguage.OBJC, "macos").build()!!
    // Keyword and identifier tokens are wrapped in <b>, while the text token keeps its space as it
    // is.
    assertTrue(html.contains("<div class='definition'><b>class</b> <b>NSView</b></div>"), html)
    // The codeVoice text "a<b" is escaped, and the abstract is followed by two line breaks.
    assertTrue(html.contains("Draws a&lt;b<br><br>"), html)
    // A platform with only introducedAt renders as "10.0+"; with deprecatedAt as well, it renders
    // as a "13.1-14.0" range marked Deprecated.
    assertTrue(html.contains("macOS 10.0+") && html.contains("Mac Catalyst 13.1-14.0 Deprecated"), html)
    assertTrue(html.contains("https://developer.apple.com/documentation/appkit/nsview"), html)
  }

  @Test
  fun `emphasis, reference titles, unknown type tokens and code listings are rendered as written`() {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val doc = JsonParser.parseString("""{"identifier":{"url":"doc://com.apple.documentation/documentation/foundation/nsstring"},
      "references":{"doc://text":{"title":"Strings & Text","url":"/documentation/foundation/strings_and_text"}},
      "abstract":[{"type":"emphasis","inlineContent":[{"type":"text","text":"displayName"}]},{"type":"text","text":" of "},
                  {"type":"reference","identifier":"doc://text"}],
      "primaryContentSections":[{"kind":"declarations","declarations":[{"tokens":[{"kind":"typeIdentifier","text":"Array<Int>"}]}]},
        {"kind":"content","content":[{"type":"heading","anchor":"0","text":"Discussion"},{"type":"codeListing","code":["let a = 1"]}]}]}""") as JsonObject

    // No platform is given, so the single declaration, which has no platform list, is used.
    val html = Xcode12DocumentationHtmlBuilder(doc, SourceLanguage.SWIFT, null).build()!!
    // The emphasised inline text appears followed by the plain text.
    assertTrue(html.contains("displayName of "), html)
    // The reference's title is taken from the "references" map, with & escaped.
    assertTrue(html.contains(">Strings &amp; Text</a>"), html)
    // A typeIdentifier token is not bolded, and its angle brackets are escaped.
    assertTrue(html.contains("<div class='definition'>Array&lt;Int&gt;</div>"), html)
    assertTrue(html.contains("<code><pre>let a = 1</pre></code>"), html)
    // Shows that nothing in the output leaves "<Int>" unescaped.
    assertFalse(html.contains("<Int>"), html)
  }
}
