package com.jetbrains.cidr.documentation.search.candidates

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DocumentationJsonCheckHelperTest {
  private fun json(text: String) = JsonParser.parseString(text) as JsonObject

  @Test
  fun xcode12DescriptionAndContainerChecks() {
    val helper = Xcode12DocumentationJsonCheckHelper()
    assertTrue(helper.checkDescriptionNotEmpty(json("""{"abstract":[{"text":"a"}]}""")))
    assertFalse(helper.checkDescriptionNotEmpty(json("""{"abstract":[]}""")))
    val doc = json("""{"metadata":{"externalID":"c:objc(cs)NSString"}}""")
    assertTrue(helper.containerNameMatch(doc, "NSString"))
    assertFalse(helper.containerNameMatch(doc, "NSArray"))
    assertTrue(helper.containerNameMatch(json("{}"), null))
  }

  @Test
  fun xcode8DescriptionNeedsAbstractOrDiscussionObject() {
    val helper = Xcode8DocumentationJsonCheckHelper()
    assertTrue(helper.checkDescriptionNotEmpty(json("""{"discussion":{}}""")))
    assertFalse(helper.checkDescriptionNotEmpty(json("""{"abstract":"text"}""")))
  }
}
