package com.jetbrains.sourceglider.scripts.rml.dsl.ast

/** A relation-valued expression of an RML program. */
abstract class RmlRelationExpression {
  /** Union. */
  operator fun plus(other: RmlRelationExpression): RmlRelationExpression =
    RmlBinaryExpr(this, other, RmlBinaryExpr.RelationBinOp.OR)

  /** Intersection (join on the shared variables). */
  operator fun times(other: RmlRelationExpression): RmlRelationExpression =
    RmlBinaryExpr(this, other, RmlBinaryExpr.RelationBinOp.AND)

  /** Complement. */
  operator fun not(): RmlRelationExpression = RmlUnaryExpr(this, RmlUnaryExpr.RelationUnaryOp.NOT)

  infix fun or(other: RmlRelationExpression): RmlRelationExpression = plus(other)

  infix fun and(other: RmlRelationExpression): RmlRelationExpression = times(other)

  infix fun implies(other: RmlRelationExpression): RmlRelationExpression =
    RmlBinaryExpr(this, other, RmlBinaryExpr.RelationBinOp.IMPLIES)
}

/** A boolean-valued expression of an RML program, e.g. the condition of an if statement. */
abstract class RmlBooleanExpression

/**
 * One statement of an RML program: an assignment to a relation, a fixpoint loop, a condition, an
 * option assignment or a print.
 */
sealed class RmlStatement

/** A sequence of statements, run in order. */
class RmlStatementBlock(val statements: List<RmlStatement>) {
  override fun toString(): String = statements.joinToString("; ")
}

/** A named option of an RML program with its type and default value. */
class RmlOption(val name: String, val type: Type, val defaultValue: String) {
  enum class Type {
    INT,
    BOOLEAN
  }

  override fun toString(): String = "$name: $type = $defaultValue"
}

/** A relation declared in the input, output or temporary block of an RML program, over named domains. */
class RmlDeclaration(val relationName: String, val domainNames: List<String>) {
  override fun toString(): String = "$relationName(${domainNames.joinToString(", ")})"
}
