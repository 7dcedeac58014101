// Stand-in for the host platform's RML data-flow engine: the AST its Kotlin DSL builds.
package com.intellij.rml.dfa.rml.dsl.ast

import kotlin.reflect.KClass

/** What a relation column is given: a variable, a constant or the wildcard. */
sealed class RmlArgument {
  data class Variable(val name: String) : RmlArgument() {
    override fun toString(): String = name
  }

  data class Constant(val value: Any?, val domain: KClass<*>? = null) : RmlArgument() {
    override fun toString(): String = "\"$value\""
  }

  object Wildcard : RmlArgument() {
    override fun toString(): String = "_"
  }
}

/** A relation as declared in the input, output, temp and summary lists of an analysis. */
interface RmlRelationDeclaration {
  val name: String
  val columns: List<KClass<*>>
}

enum class AttributeBinOp(val sign: String) {
  EQ("="), NEQ("!="), LT("<"), LTEQ("<="), GT(">"), GTEQ(">=");
}

/** A formula over relations. */
abstract class RmlRelationExpression {
  infix operator fun times(other: RmlRelationExpression): RmlRelationExpression = RmlAndExpr(this, other)
  infix operator fun plus(other: RmlRelationExpression): RmlRelationExpression = RmlOrExpr(this, other)
  operator fun not(): RmlRelationExpression = RmlNotExpr(this)
  infix fun implies(other: RmlRelationExpression): RmlRelationExpression = RmlImpliesExpr(this, other)
}

class RmlRelationCallExpr(val relation: RmlRelationDeclaration, val arguments: List<RmlArgument>) : RmlRelationExpression() {
  override fun toString(): String = "${relation.name}(${arguments.joinToString()})"
}

class RmlVariableComparisonExpr(val left: RmlArgument, val right: RmlArgument, val op: AttributeBinOp) : RmlRelationExpression() {
  override fun toString(): String = "$left ${op.sign} $right"
}

class RmlAndExpr(val left: RmlRelationExpression, val right: RmlRelationExpression) : RmlRelationExpression() {
  override fun toString(): String = "($left & $right)"
}

class RmlOrExpr(val left: RmlRelationExpression, val right: RmlRelationExpression) : RmlRelationExpression() {
  override fun toString(): String = "($left | $right)"
}

class RmlNotExpr(val operand: RmlRelationExpression) : RmlRelationExpression() {
  override fun toString(): String = "!$operand"
}

class RmlImpliesExpr(val premise: RmlRelationExpression, val conclusion: RmlRelationExpression) : RmlRelationExpression() {
  override fun toString(): String = "($premise -> $conclusion)"
}

/** Holds for every value of the argument (the column is unconstrained). */
class RmlAnyExpr(val argument: RmlArgument) : RmlRelationExpression() {
  override fun toString(): String = "any($argument)"
}

class RmlQuantifierExpr(val universal: Boolean, val variables: List<RmlArgument.Variable>, val body: RmlRelationExpression) :
  RmlRelationExpression() {
  override fun toString(): String = "${if (universal) "forall" else "exists"} ${variables.joinToString()}: $body"
}

/** An expression the engine evaluates in full on every step (no semi-naive evaluation). */
class RmlNonIncrementalExpr(val expression: RmlRelationExpression) : RmlRelationExpression() {
  override fun toString(): String = "full($expression)"
}

/** The then-part holds where the condition holds, the else-part (if given) where it does not. */
class RmlIfExpr(val condition: RmlRelationExpression, val thenExpr: RmlRelationExpression, val elseExpr: RmlRelationExpression?) :
  RmlRelationExpression() {
  override fun toString(): String = "if $condition then $thenExpr" + (elseExpr?.let { " else $it" } ?: "")
}

/** One statement of a program: assign, unite or subtract a relation, or an incrementalized block. */
sealed class RmlStatement {
  data class Update(val kind: Kind, val relation: RmlRelationDeclaration, val parameters: List<RmlArgument.Variable>,
                    val expression: RmlRelationExpression) : RmlStatement()

  data class Incrementalize(val relations: List<RmlRelationDeclaration>, val init: RmlStatementBlock, val loop: RmlStatementBlock) : RmlStatement()

  enum class Kind { ASSIGN, UNITE, SUBTRACT }
}

class RmlStatementBlock(val statements: List<RmlStatement>)
