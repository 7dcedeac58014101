package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.jetbrains.cidr.documentation.search.SourceLanguage
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Xcode12DocumentationHtmlBuilderTest {
  @Test
  fun `platform declaration tokens, abstract, availability and web link`() {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val doc = JsonParser.parseString("""{"identifier":{"url":"doc://com.apple.documentation/documentation/appkit/nsview"},
      "metadata":{"title":"NSView","platforms":[{"name":"macOS","introducedAt":"10.0"},{"name":"Mac Catalyst","introducedAt":"13.1","deprecatedAt":"14.0"}]},
      "abstract":[{"type":"text","text":"Draws "},{"type":"codeVoice","code":"a<b"}],
      "primaryContentSections":[{"kind":"declarations","declarations":[
        {"platforms":["iOS"],"tokens":[{"kind":"keyword","text":"struct"}]},
        {"platforms":["macOS"],"tokens":[{"kind":"keyword","text":"class"},{"kind":"text","text":" "},{"kind":"identifier","text":"NSView"}]}]}]}""") as JsonObject

    val html = Xcode12DocumentationHtmlBuilder(doc, SourceLanguage.OBJC, "macos").build()!!
    assertTrue(html.contains("<div class='definition'><b>class</b> <b>NSView</b></div>"), html)
    assertTrue(html.contains("Draws a&lt;b<br><br>"), html)
    assertTrue(html.contains("macOS 10.0+") && html.contains("Mac Catalyst 13.1-14.0 Deprecated"), html)
    assertTrue(html.contains("https://developer.apple.com/documentation/appkit/nsview"), html)
  }
}
