/*
 * Turns clang simplification fixits into IntelliJ intention actions. getSimplifyQuickFix reads the
 * fixit parameters, finds the PSI elements they point to and builds a replacement statement or
 * expression. It hands that pair to tryGetSimplifyFix, which drops the fix when no replacement
 * exists or unwrapping a do-while would be unsafe. getSimplifyFix then picks the kind of action
 * from the shapes of the two elements. Private expression helpers build boolean, negated and
 * binary expressions, adding parentheses by operator precedence.
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.locatePsiElement
import com.jetbrains.cidr.lang.parser.OCElementType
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

/**
 * Branches are tried in order, so a statement replaced by a block inside a block matches the first
 * branch even if the block is empty.
 */
fun getSimplifyFix(element: PsiElement, simplified: PsiElement): IntentionAction? {
  val name = element.getStatementName()
  return when {
    // The replacement block's children, minus whitespace, elements with no type and its own
    // braces, are spliced in, so the parent block gains no extra nested braces.
    element is OCStatement && element.parent is OCBlockStatement && simplified is OCBlockStatement -> {
      val tokens = simplified
        .node.getChildren(null)
        .map { it.psi }
        .filter {
          it.elementType != null
          && it.elementType in OCTokenTypes.WHITESPACES == false
          && it != simplified.openingBrace
          && it != simplified.closingBrace
        }
      OCChangeElementIntentionAction(element, tokens, "Simplify $name")
    }

    // A replacement that is just ";" means the statement does nothing, so the whole statement is
    // removed.
    simplified is OCEmptyStatement -> {
      OCRemoveElementsIntentionAction(element, "Remove $name")
    }
    simplified is OCExpression && element is OCIfStatement -> {
      IfToTernary(name, element, simplified)
    }
    // The change targets the result of OCParenthesesUtils.topmostParenthesized rather than the
    // bare expression.
    element is OCExpression -> {
      OCChangeElementIntentionAction(OCParenthesesUtils.topmostParenthesized(element), simplified, "Simplify expression")
    }
    else -> {
      OCChangeElementIntentionAction(element, simplified, "Simplify $name")
    }
  }
}

/**
 * Gives the human-readable name used in action titles, falling back to "statement" for other
 * kinds.
 */
private fun PsiElement.getStatementName() =
  when (this) {
    is OCIfStatement -> "'if' statement"
    is OCWhileStatement -> "'while' statement"
    is OCDoWhileStatement -> "'do-while' statement"
    is OCForStatement -> "'for' statement"
    else -> "statement"
  }

/**
 * Null means the statement can't be simplified: a loop whose condition is always true still loops.
 * Statement kinds other than if and the three loops throw.
 */
internal fun simplifyStatementWithConstCondition(conditionValue: Boolean, statement: OCStatement): OCStatement? {
  return when (statement) {
    is OCIfStatement -> {
      val thenBranch = statement.thenBranch
      val elseBranch = statement.elseBranch

      when {
        // For example, if (true) gives the then branch, and if (false) with no else gives an empty
        // ";" statement.
        conditionValue -> thenBranch
        elseBranch != null -> elseBranch
        else -> statement.createEmptyStatement()
      }
    }
    is OCWhileStatement -> when {
      conditionValue -> null
      else -> statement.createEmptyStatement()
    }
    is OCDoWhileStatement -> when {
      // A do-while with a false condition still runs its body once, so the body replaces the loop.
      conditionValue -> null
      else -> statement.body
    }
    is OCForStatement -> {
      val initializer = statement.initializer
      when {
        conditionValue -> null
        // For for (i = 0; false; ) the initializer still runs once, so it alone is kept.
        initializer != null -> initializer
        else -> statement.createEmptyStatement()
      }
    }
    else -> throw UnsupportedOperationException(statement.javaClass.canonicalName)
  }
}

private fun PsiElement.createEmptyStatement() = OCElementFactory.statementFromText(";", this)

/**
 * A `do-while` loop can't be replaced by its body when the body contains `break` or `continue`
 * statements that refer to this loop.
 */
internal fun isSafeToSimplify(element: PsiElement, simplified: PsiElement): Boolean {
  // A break leaves the nearest switch or loop, while a continue applies only to loops. If either
  // one resolves to this do-while, unwrapping the body would leave it with no target.
  if (element is OCDoWhileStatement) {
    val elements =
      PsiTreeUtil.findChildrenOfAnyType(simplified, OCBreakStatement::class.java, OCContinueStatement::class.java)

    return elements.none {
      val parentElement =
        when (it) {
          is OCBreakStatement -> PsiTreeUtil.getParentOfType(it, OCSwitchStatement::class.java, OCLoopStatement::class.java)
          else -> PsiTreeUtil.getParentOfType(it, OCLoopStatement::class.java)
        }

      parentElement == element
    }
  } else {
    // Any kind of element other than a do-while is accepted without checks.
    return true
  }
}

private fun tryGetSimplifyFix(element: PsiElement, simplified: PsiElement?): IntentionAction? {
  return if (simplified != null && isSafeToSimplify(element, simplified)) getSimplifyFix(element, simplified) else null
}

/**
 * params[0] is the fixit id and each id needs a fixed parameter count. An unknown id, or a known
 * id with the wrong count, reaches the final else and throws.
 */
fun getSimplifyQuickFix(params: List<String>, context: OCResolveContext): IntentionAction? {
  val fixitId = params[0]

  if (fixitId == "cond-stmt" && params.size == 3) {
    val statement = params[2].locatePsiElement(context.project) as? OCStatement ?: return null
    // Any text other than "true" counts as false here, unlike "const-cond", which rejects it.
    val condition = params[1] == "true"
    return tryGetSimplifyFix(statement, simplifyStatementWithConstCondition(condition, statement))
  } else if (fixitId == "const-cond" && params.size == 3) {
    val cond = params[2].locatePsiElement(context.project) as? OCExpression ?: return null
    val condition = when(params[1]) {
      "true" -> true
      "false" -> false
      else -> return null
    }

    // When the condition's grandparent is an if or a loop, the whole statement is simplified.
    // Otherwise, including when it is null, only the condition is replaced by a boolean literal.
    return OCParenthesesUtils.topmostParenthesized(cond)?.parent?.parent.let {
      when(it) {
        is OCIfStatement, is OCLoopStatement -> tryGetSimplifyFix(it as OCStatement, simplifyStatementWithConstCondition(condition, it))
        else -> tryGetSimplifyFix(cond, OCElementFactory.booleanConstant(condition, context))
      }
    }
  } else if (fixitId == "expr" && params.size == 4) {
    // Strict is false, so the located element itself counts if it is already an expression.
    val operand = PsiTreeUtil.getParentOfType(params[1].locatePsiElement(context.project), OCExpression::class.java, false) ?: return null
    val defaultTypeValue = params[2]
    val element = params[3].locatePsiElement(context.project) ?: return null
    return tryGetSimplifyFix(element, operand.ensureIsBoolean(defaultTypeValue))
  } else if (fixitId == "negate" && params.size == 4) {
      val operand = PsiTreeUtil.getParentOfType(params[1].locatePsiElement(context.project), OCExpression::class.java, false) ?: return null
      val defaultTypeValue = params[2]
      val element = params[3].locatePsiElement(context.project) ?: return null
      return tryGetSimplifyFix(element, operand.ensureIsBoolean(defaultTypeValue).negateExpr())
  } else if (fixitId == "binary" && params.size == 6) {
      val left = PsiTreeUtil.getParentOfType(params[1].locatePsiElement(context.project), OCExpression::class.java, false) ?: return null
      val defaultTypeValue = params[2]
      val operatorStr = params[3]
      val right = PsiTreeUtil.getParentOfType(params[4].locatePsiElement(context.project), OCExpression::class.java, false) ?: return null
      val element = params[5].locatePsiElement(context.project) ?: return null


      var leftExpr = left.ensureIsBoolean(defaultTypeValue)

      var operatorProcessed = operatorStr
      // A leading "!" means the left operand is negated first, so "!==" becomes !left == right.
      // "!=" is excluded because it is a real operator.
      if (operatorProcessed.startsWith("!") && operatorProcessed != "!=") {
        leftExpr = leftExpr.negateExpr()
        operatorProcessed = operatorProcessed.substring(1)
      }

      val operator =
        when (operatorProcessed) {
          "==" -> OCTokenTypes.EQEQ
          "!=" -> OCTokenTypes.EXCLEQ
          "||" -> OCTokenTypes.OROR
          "&&" -> OCTokenTypes.ANDAND
          "<" -> OCTokenTypes.LT
          ">" -> OCTokenTypes.GT
          "<=" -> OCTokenTypes.LTEQ
          ">=" -> OCTokenTypes.GTEQ
          else -> return null
        }

      return tryGetSimplifyFix(element, leftExpr.binaryExpr(right, operator))
    }
  else {
    throw IllegalArgumentException("Unknown clang fixit $fixitId")
  }
}

/**
 * Parts of macro substitutions are never wrapped in parentheses. Otherwise parentheses are added
 * only when this expression's precedence value is greater than the parent's.
 */
private fun OCExpression.parenthesize(parentPrecedence: Int): OCExpression {
  if (OCElementUtil.isPartOfMacroSubstitution(this)) {
    return this
  }

  return if (OCParenthesesUtils.getPrecedence(this, false) > parentPrecedence) OCParenthesesUtils.appendParentheses(this) as OCExpression else this
}

/**
 * "false" means the operand is used as it is. Any other default is parsed and compared with !=, so
 * x with "0" becomes x != 0. Text that doesn't parse makes !! throw.
 */
private fun OCExpression.ensureIsBoolean(defaultTypeValue: String): OCExpression {
  if (defaultTypeValue == "false") {
    return this
  } else {
    val fix = OCElementFactory.expressionFromText(defaultTypeValue, this, false)!!
    return this.binaryExpr(fix, OCTokenTypes.EXCLEQ)
  }
}

/**
 * Both operands are checked against the precedence of the new operator, so each is wrapped only
 * when it needs to be.
 */
private fun OCExpression.binaryExpr(right: OCExpression, operator: OCElementType): OCExpression {
  val precedence = OCParenthesesUtils.getPrecedence(operator)
  return OCElementFactory.binaryExpression(this.parenthesize(precedence), right.parenthesize(precedence), operator) as OCExpression
}

/**
 * Negation wraps the operand by the precedence of "!", so a && b becomes !(a && b).
 */
private fun OCExpression.negateExpr(): OCExpression {
  return OCElementFactory.unaryExpression(this.parenthesize(OCParenthesesUtils.getPrecedence(OCTokenTypes.EXCL)),
                                          OCTokenTypes.EXCL) as OCExpression
}
