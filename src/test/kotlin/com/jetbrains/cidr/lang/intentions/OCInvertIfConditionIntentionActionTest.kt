/*
 * Checks where the invert-if intention is offered, using reflection proxies in place of PSI
 * elements, the editor and the project. Each fake answers a method by looking up its name in a map
 * and returns null for any name it does not know, equals and hashCode included. ifWith builds an
 * if statement whose condition spans offsets 4 to 8. token builds a leaf with a chosen element
 * type under a given parent. editorAt places the caret, so each assert pairs a caret offset with
 * the element the action is asked about.
 */
package com.jetbrains.cidr.lang.intentions

import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCCallable
import com.jetbrains.cidr.lang.psi.OCCondition
import com.jetbrains.cidr.lang.psi.OCDeclaration
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCIfStatement
import com.jetbrains.cidr.lang.psi.OCStatement
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class OCInvertIfConditionIntentionActionTest {
  /**
   * The map is read on every call, not copied, so entries added after the proxy is built are still
   * answered.
   */
  private inline fun <reified T> fake(answers: Map<String, Any?>): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> answers[m.name] } as T

  private inline fun <reified T> fake(vararg answers: Pair<String, Any?>): T = fake(answers.toMap())

  /**
   * The editor fake answers only getCaretModel; any other editor call on it returns null.
   */
  private fun editorAt(offset: Int): Editor = fake("getCaretModel" to CaretModel().apply { moveToOffset(offset) })

  /** `if (cond) then;` with the condition at 4..8, inside a function when [inCallable]. */
  private fun ifWith(declaration: OCDeclaration? = null, inCallable: Boolean = true): OCIfStatement {
    // The map stays mutable because the condition needs the statement as its parent, so
    // getCondition can only be added once the statement proxy exists.
    val answers = mutableMapOf<String, Any?>("getParent" to if (inCallable) fake<OCCallable>() else null,
                                             "getThenBranch" to fake<OCStatement>())
    val statement = fake<OCIfStatement>(answers)
    answers["getCondition"] = fake<OCCondition>("getParent" to statement, "getTextRange" to TextRange(4, 8),
                                                "getDeclaration" to declaration, "getExpression" to fake<OCExpression>())
    return statement
  }

  /**
   * The element type is reached through getNode, so the token fake carries a nested ASTNode fake
   * for it.
   */
  private fun token(parent: PsiElement, type: Any): PsiElement =
    fake("getParent" to parent, "getNode" to fake<ASTNode>("getElementType" to type))

  @Test
  fun `offered on the condition or the if keyword of an if in a function, not on a declaring condition`() {
    val action = OCInvertIfConditionIntentionAction()
    val project = fake<Project>()

    val plain = ifWith()
    // Offset 5 lies inside the condition's range 4..8, so the condition itself offers the action.
    assertTrue(action.isAvailable(project, editorAt(5), plain.condition))
    // Caret outside the condition: only the if/else keywords offer it.
    assertTrue(action.isAvailable(project, editorAt(0), token(plain, OCTokenTypes.IF_KEYWORD)))
    // Offset 12 is past the condition, and a semicolon is neither the if nor the else keyword, so
    // nothing is offered.
    assertFalse(action.isAvailable(project, editorAt(12), token(plain, OCTokenTypes.SEMICOLON)))

    // `if (int x = f())` has no expression form to negate.
    val declaring = ifWith(fake<OCDeclaration>())
    assertFalse(action.isAvailable(project, editorAt(5), declaring.condition))

    // No function around the if: no control flow to rebuild the branches from.
    val global = ifWith(inCallable = false)
    assertFalse(action.isAvailable(project, editorAt(5), global.condition))
  }
}
