package com.jetbrains.swift.symbols.swiftoc.translator

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SwiftObjcTranslatorTreeTest {
  private fun binary(l: String, op: String, r: String) = BinaryExpression().apply {
    addChild(Identifier(l)); addChild(BinaryOperator(op)); addChild(Identifier(r))
  }

  @Test
  fun ifElseChainRendersAsSwift() {
    val condition = ConditionClause().apply { addChild(ExpressionCondition().apply { addChild(binary("a", ">", "b")) }) }
    val thenBody = CodeBlock().apply { addChild(ReturnStatement().apply { addChild(Identifier("a")) }) }
    val elseClause = ElseClause().apply { addChild(CodeBlock()) }
    val ifStatement = IfStatement().apply { addChild(condition); addChild(thenBody); addChild(elseClause) }
    assertEquals("if a > b {\nreturn a\n} else {}", ifStatement.code)
  }

  @Test
  fun insertStatementAboveAndBelowInEnclosingBlock() {
    val middle = ReturnStatement().apply { addChild(Identifier("x")) }
    val block = CodeBlock().apply { addChild(middle) }
    middle.insertStatementAbove(BreakStatement("break"))
    middle.insertStatementBelow(FallthroughStatement("fallthrough"))
    assertEquals(listOf(BreakStatement::class, ReturnStatement::class, FallthroughStatement::class), block.children.map { it::class })
  }

  @Test
  fun deallocBecomesDeinit() {
    val function = FunctionDeclaration().apply { addChild(Identifier("dealloc")); addChild(CodeBlock()) }
    assertEquals("deinit {}", function.code)
  }
}
