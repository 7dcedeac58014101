/*
 * Builds small trees of Objective-C translator nodes by hand and checks the Swift source that
 * their code property renders. The cases are an enum with a raw type and a value, a do/catch, a
 * dictionary literal and an empty defer.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SwiftObjcTranslatorTreeTest {
  /**
   * Adds the children in order and returns the receiver, so a nested tree reads as one expression;
   * children are passed in the order the rendering expects.
   */
  private fun <T : CompositeNode> T.with(vararg children: Node): T = apply { children.forEach { addChild(it) } }

  @Test
  fun `enum, do-catch and dictionary literal as the visitors build them`() {
    val enum = EnumDeclaration().with(
      Identifier("Color"),
      TypeInheritanceClause().with(TypeElement("Swift.Int")),
      CodeBlock().with(EnumMember().with(Identifier("red")), EnumMember().with(Identifier("green"), LiteralExpression("2"))))
    assertEquals("enum Color : Swift.Int {\ncase red\ncase green = 2\n}", enum.code)

    val doCatch = DoCatchStatement().with(
      CodeBlock().with(ThrowStatement().with(Identifier("error"))),
      CatchClause().with(TypeElement("NSError"), CodeBlock()))
    assertEquals("do {\nthrow error\n} catch NSError {}", doCatch.code)

    // A dictionary literal is an ArrayLiteral whose children are key/value elements, rendered with
    // ": " inside each pair and ", " between pairs.
    val dictionary = ArrayLiteral().with(
      DictionaryLiteralElement().with(LiteralExpression("\"a\""), LiteralExpression("1")),
      DictionaryLiteralElement().with(LiteralExpression("\"b\""), LiteralExpression("2")))
    assertEquals("[\"a\": 1, \"b\": 2]", dictionary.code)

    // With no children, the block still renders as empty braces.
    assertEquals("defer {}", DeferStatement().code)
  }
}
