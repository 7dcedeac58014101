/*
 * Turns clang fixit parameter lists into IntelliJ intention actions that simplify statements with
 * constant conditions and rewrite boolean expressions. getSimplifyQuickFix reads the fixit id from
 * the first parameter, finds PSI elements from the string parameters and builds a replacement
 * element. tryGetSimplifyFix then drops the fix if isSafeToSimplify rejects it, and otherwise lets
 * getSimplifyFix pick the kind of action. New expressions are built through binaryExpr and
 * negateExpr, which add parentheses to operands by precedence.
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.CommonQuickFixBundle
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.locatePsiElement
import com.jetbrains.cidr.lang.parser.OCElementType
import com.jetbrains.cidr.lang.parser.OCPunctuatorElementType
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCBlockStatement
import com.jetbrains.cidr.lang.psi.OCBreakStatement
import com.jetbrains.cidr.lang.psi.OCContinueStatement
import com.jetbrains.cidr.lang.psi.OCDoWhileStatement
import com.jetbrains.cidr.lang.psi.OCEmptyStatement
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCForStatement
import com.jetbrains.cidr.lang.psi.OCIfStatement
import com.jetbrains.cidr.lang.psi.OCLoopStatement
import com.jetbrains.cidr.lang.psi.OCStatement
import com.jetbrains.cidr.lang.psi.OCSwitchStatement
import com.jetbrains.cidr.lang.psi.OCWhileStatement
import com.jetbrains.cidr.lang.quickfixes.OCChangeElementIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCRemoveElementsIntentionAction
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.util.OCElementFactory
import com.jetbrains.cidr.lang.util.OCElementUtil
import com.jetbrains.cidr.lang.util.OCParenthesesUtils
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.VisibleForTesting

/**
 * Picks the action from the shapes of the original and the replacement; the first matching branch
 * wins, so a block replacement inside a block is handled before the other cases are checked.
 */
fun getSimplifyFix(element: PsiElement, simplified: PsiElement): IntentionAction? {
  val subject = getStatementName(element)

  return when {
    element is OCStatement && element.parent is OCBlockStatement && simplified is OCBlockStatement -> {
      // Only the block's inner elements are spliced into the enclosing block, so no extra pair of
      // braces is added; whitespace and both braces are dropped.
      val children =
        simplified.node.getChildren(null)
          .map { treeNode -> treeNode.psi }
          .filter { leafElem ->
            leafElem.elementType?.let { type ->
              !OCTokenTypes.WHITESPACES.contains(type)
                && leafElem != simplified.openingBrace
                && leafElem != simplified.closingBrace
            } ?: false
          }
      OCChangeElementIntentionAction(element, children, OCInspectionsBundle.message("intention.family.name.simplify", subject))
    }
    // An empty-statement result removes the original outright instead of leaving a stray `;`
    // behind.
    simplified is OCEmptyStatement -> OCRemoveElementsIntentionAction(element, CommonQuickFixBundle.message("fix.remove.title", subject))
    simplified is OCExpression && (element is OCIfStatement) -> IfToTernary(subject, element, simplified)
    // The topmost parenthesized wrapper is replaced, so the parentheses around the old expression
    // go away with it.
    element is OCExpression -> OCChangeElementIntentionAction(OCParenthesesUtils.topmostParenthesized(element), simplified, OCInspectionsBundle.message("intention.family.name.simplify.expression"))
    else -> OCChangeElementIntentionAction(element, simplified, OCInspectionsBundle.message("intention.family.name.simplify", subject))
  }
}

private fun getStatementName(element: PsiElement): @Nls String {
  return when (element) {
    is OCIfStatement -> "'if' statement"
    is OCWhileStatement -> "'while' statement"
    is OCDoWhileStatement -> "'do-while' statement"
    is OCForStatement -> "'for' statement"
    else -> "statement"
  }
}

/**
 * This function simplifies a given statement with a constant condition.
 * - For an `if` statement, if the condition is true, it returns the `then` branch. If the condition is false, it returns the `else` branch or an empty statement if there is no `else` branch.
 * - For a `while` statement, if the condition is true, it returns null. If the condition is false, it returns an empty statement.
 * - For a `do-while` statement, if the condition is true, it returns null. If the condition is false, it returns the body of the statement.
 * - For a `for` statement, if the condition is true, it returns `null`. If the condition is false, it returns the initializer or an empty statement if there is no initializer.
 */
@VisibleForTesting
fun simplifyStatementWithConstCondition(conditionValue: Boolean, statement: OCStatement): OCStatement? {
  return when (statement) {
    is OCIfStatement -> {
      val thenBranch: OCStatement? = statement.thenBranch
      val elseBranch: OCStatement? = statement.elseBranch
      // The elvis applies only to the else side, so a true condition returns thenBranch as is,
      // even when it is null.
      if (conditionValue) thenBranch else elseBranch ?: createEmptyStatement(statement)
    }
    is OCWhileStatement -> {
      // A null result means no fix is offered, because tryGetSimplifyFix returns null for it.
      if (conditionValue) null else createEmptyStatement(statement)
    }
    is OCDoWhileStatement -> {
      // With a false condition the body still runs exactly once, so the body alone replaces the
      // loop.
      if (conditionValue) null else statement.body
    }
    is OCForStatement -> {
      val initializer: OCStatement? = statement.initializer
      // With a false condition only the initializer runs, so it replaces the whole loop.
      if (conditionValue) null else initializer ?: createEmptyStatement(statement)
    }
    else -> throw UnsupportedOperationException(statement.javaClass.canonicalName)
  }
}

private fun createEmptyStatement(context: PsiElement): OCStatement? {
  return OCElementFactory.statementFromText(";", context)
}

/**
 * This function checks if it is safe to simplify a given statement.
 * - For a `do-while` loop, it's not safe to simplify if there are `break` or `continue` statements that are within the loop,
 *   because simplification may change the flow of control in the loop.
 */
@VisibleForTesting
fun isSafeToSimplify(element: PsiElement, simplified: PsiElement): Boolean {
  // A `break` is matched to its nearest switch or loop, and a `continue` only to its nearest loop.
  // For example, in `do { if (x) break; } while (false)` the break's target is the do-while
  // itself, so unwrapping the body would leave it without a target and false is returned.
  if (element is OCDoWhileStatement) {
    for (statement in PsiTreeUtil.findChildrenOfAnyType<OCStatement>(simplified, OCBreakStatement::class.java, OCContinueStatement::class.java)) {
      val parentOfType = if (statement is OCBreakStatement) {
        PsiTreeUtil.getParentOfType(statement, OCSwitchStatement::class.java, OCLoopStatement::class.java)
      } else {
        PsiTreeUtil.getParentOfType(statement, OCLoopStatement::class.java)
      }
      if (parentOfType === element) {
        return false
      }
    }
  }
  return true
}

private fun tryGetSimplifyFix(element: PsiElement, simplified: PsiElement?): IntentionAction? {
  // Declines when there is no simplified form or when it would change jump targets.
  return if (simplified != null && isSafeToSimplify(element, simplified)) getSimplifyFix(element, simplified) else null
}

/**
 * The switch at the end checks params.size for each fixit id before a local helper reads its
 * indexes. An unknown id, or a known id with the wrong count, throws.
 */
fun getSimplifyQuickFix(params: List<String>, context: OCResolveContext): IntentionAction? {
  val fixitId = params[0]

  fun simplifyCondStatement(): IntentionAction? {
    val s = params[2]
    val statement = locatePsiElement(s, context.project) as? OCStatement ?: return null
    // Any value other than "true" is treated as false here, unlike simplifyConditionValue, which
    // rejects unknown values.
    val condition = params[1] == "true"
    return tryGetSimplifyFix(statement, simplifyStatementWithConstCondition(condition, statement))
  }

  fun simplifyConditionGeneric(operand: OCExpression, expressionToSimplify: PsiElement?): IntentionAction? {
    // The located element is the one replaced, and the built operand is its replacement.
    return tryGetSimplifyFix(expressionToSimplify ?: return null, operand)
  }

  fun simplifyConditionValue(): IntentionAction? {
    val s = params[2]
    val cond = locatePsiElement(s, context.project) as? OCExpression ?: return null
    val condition = when (params[1]) {
      "true" -> true
      "false" -> false
      else -> return null
    }
    val expression = OCParenthesesUtils.topmostParenthesized(cond)
    // When the grandparent of the outermost parenthesized condition is an if or loop statement,
    // the whole statement is simplified. Otherwise only the condition is replaced with a boolean
    // literal.
    val expressionToSimplify = expression?.parent?.parent
    return when (expressionToSimplify) {
      is OCIfStatement, is OCLoopStatement -> {
        tryGetSimplifyFix(expressionToSimplify, simplifyStatementWithConstCondition(condition, expressionToSimplify as OCStatement))
      }
      else -> {
        simplifyConditionGeneric(OCElementFactory.booleanConstant(condition, context), cond)
      }
    }
  }

  fun simplifyExpr(): IntentionAction? {
    // The non-strict lookup counts the located element itself when it is already an expression.
    val operand = PsiTreeUtil.getParentOfType(locatePsiElement(params[1], context.project), OCExpression::class.java, false) ?: return null
    val defaultTypeValue = params[2]
    val expressionToSimplify = locatePsiElement(params[3], context.project) ?: return null
    return simplifyConditionGeneric(ensureIsBoolean(operand, defaultTypeValue), expressionToSimplify)
  }

  fun simplifyNegate(): IntentionAction? {
    val operand = PsiTreeUtil.getParentOfType(locatePsiElement(params[1], context.project), OCExpression::class.java, false) ?: return null
    val defaultTypeValue = params[2]
    val expressionToSimplify = locatePsiElement(params[3], context.project) ?: return null
    return simplifyConditionGeneric(ensureIsBoolean(operand, defaultTypeValue).negateExpr(), expressionToSimplify)
  }

  fun simplifyBinary(): IntentionAction? {
    var left = PsiTreeUtil.getParentOfType(locatePsiElement(params[1], context.project), OCExpression::class.java, false) ?: return null
    val defaultTypeValue = params[2]
    val operatorStr = params[3]
    val right = PsiTreeUtil.getParentOfType(locatePsiElement(params[4], context.project), OCExpression::class.java, false) ?: return null
    var expressionToSimplify = locatePsiElement(params[5], context.project) ?: return null
    left = ensureIsBoolean(left, defaultTypeValue)
    var simplifiedOperatorStr = operatorStr

    // A negated operator such as "!&&" becomes `!left && right`; "!=" is kept as an ordinary
    // operator.
    if (operatorStr.startsWith("!") && operatorStr != "!=") {
      left = left.negateExpr()
      simplifiedOperatorStr = simplifiedOperatorStr.substring(1)
    }

    // An unrecognized operator yields null, so no fix is offered.
    val operator: OCPunctuatorElementType = when(simplifiedOperatorStr) {
      "==" -> OCTokenTypes.EQEQ
      "!=" -> OCTokenTypes.EXCLEQ
      ">" -> OCTokenTypes.GT
      ">=" -> OCTokenTypes.GTEQ
      "<" -> OCTokenTypes.LT
      "<=" -> OCTokenTypes.LTEQ
      "&&" -> OCTokenTypes.ANDAND
      "||" -> OCTokenTypes.OROR
      else -> return null
    }

    return simplifyConditionGeneric(binaryExpr(left, right, operator), expressionToSimplify)
  }

  return when {
    fixitId == "cond-stmt" && params.size == 3 -> {
      simplifyCondStatement()
    }
    fixitId == "const-cond" && params.size == 3 -> {
      simplifyConditionValue()
    }
    fixitId == "expr" && params.size == 4 -> {
      simplifyExpr()
    }
    fixitId == "negate" && params.size == 4 -> {
      simplifyNegate()
    }
    fixitId == "binary" && params.size == 6 -> {
      simplifyBinary()
    }
    else -> {
      throw IllegalArgumentException("Unknown clang fixit $fixitId")
    }
  }
}

/**
 * Macro-substituted expressions are left untouched. Otherwise parentheses are added only when this
 * expression's precedence value is greater than the surrounding operator's.
 */
private fun OCExpression.parenthesize(parentPrecedence: Int): OCExpression {
  if (OCElementUtil.isPartOfMacroSubstitution(this)) {
    return this
  }
  val precedence = OCParenthesesUtils.getPrecedence(this, false)
  return if (precedence > parentPrecedence) OCParenthesesUtils.appendParentheses(this) else this
}

private fun ensureIsBoolean(expr: OCExpression, defaultTypeValue: String): OCExpression {
  // "false" means the operand is already used as a boolean, so it is returned unchanged.
  if (defaultTypeValue == "false") {
    return expr
  }

  // Any other default is parsed and compared, for example "0" turns `p` into `p != 0`. The `!!`
  // throws if the text does not parse.
  val defaultValue = OCElementFactory.expressionFromText(defaultTypeValue, expr, false)!!
  return binaryExpr(expr, defaultValue, OCTokenTypes.EXCLEQ)
}

private fun binaryExpr(left: OCExpression, right: OCExpression, operator: OCElementType): OCExpression {
  // Both operands are checked against the operator's own precedence value, so an operand that
  // binds more loosely gets parentheses.
  val precedence = OCParenthesesUtils.getPrecedence(operator)
  return OCElementFactory.binaryExpression(left.parenthesize(precedence), right.parenthesize(precedence), operator)
}

private fun OCExpression.negateExpr(): OCExpression {
  // The operand is parenthesized against `!`, so an expression such as `a == b` becomes `!(a ==
  // b)` when its precedence value is greater than that of `!`.
  val operand = parenthesize(OCParenthesesUtils.getPrecedence(OCTokenTypes.EXCL))
  return OCElementFactory.unaryExpression(operand, OCTokenTypes.EXCL)
}
