/*
 * Checks the per-format Xcode documentation JSON helpers: whether an entry has a description,
 * whether its container matches the expected name, and which parameter type names the declaration
 * for the active platform gives.
 */
package com.jetbrains.cidr.documentation.search.candidates

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DocumentationJsonCheckHelperTest {
  private fun json(text: String) = JsonParser.parseString(text) as JsonObject

  @Test
  fun xcode12DescriptionAndContainerChecks() {
    val helper = Xcode12DocumentationJsonCheckHelper()
    assertTrue(helper.checkDescriptionNotEmpty(json("""{"abstract":[{"text":"a"}]}""")))
    // An abstract array needs at least one entry to count as a description.
    assertFalse(helper.checkDescriptionNotEmpty(json("""{"abstract":[]}""")))
    val doc = json("""{"metadata":{"externalID":"c:objc(cs)NSString"}}""")
    // The container is matched against the class named in metadata.externalID, so NSString matches
    // and NSArray does not.
    assertTrue(helper.containerNameMatch(doc, "NSString"))
    assertFalse(helper.containerNameMatch(doc, "NSArray"))
    // With no expected container, an entry without metadata still matches.
    assertTrue(helper.containerNameMatch(json("{}"), null))
  }

  @Test
  fun xcode8DescriptionNeedsAbstractOrDiscussionObject() {
    val helper = Xcode8DocumentationJsonCheckHelper()
    // For Xcode 8, a discussion object counts as a description even when it is empty, while an
    // abstract given as a plain string does not.
    assertTrue(helper.checkDescriptionNotEmpty(json("""{"discussion":{}}""")))
    assertFalse(helper.checkDescriptionNotEmpty(json("""{"abstract":"text"}""")))
  }

  @Test
  fun parameterTypesAreTakenFromTheDeclarationOfTheActivePlatform() {
    val xcode8 = json("""{"declaration":[{"platforms":["iOS"],"content":"<decl.var.parameter.type>UIColor</decl.var.parameter.type>"},
      {"platforms":["macOS"],"content":"<decl.var.parameter.type>NSColor</decl.var.parameter.type>"}]}""")
    // "macos" selects the macOS declaration, matched without regard to case, so only NSColor is
    // read from its parameter type tags.
    assertEquals(listOf("NSColor"), Xcode8DocumentationJsonCheckHelper().extractParameterTypeNames(xcode8, "macos"))
    val xcode12 = json("""{"primaryContentSections":[{"kind":"declarations","declarations":[
      {"platforms":["iOS"],"tokens":[{"kind":"typeIdentifier","text":"UIColor"},{"kind":"text","text":")"}]},
      {"platforms":["macOS"],"tokens":[{"kind":"typeIdentifier","text":"NSColor"},{"kind":"text","text":")"}]}]}]}""")
    // For Xcode 12, the typeIdentifier tokens of the macOS declaration give the names; text tokens
    // such as ")" are not included.
    assertEquals(listOf("NSColor"), Xcode12DocumentationJsonCheckHelper().extractParameterTypeNames(xcode12, "macos"))
  }
}
