package com.jetbrains.sourceglider.scripts.rml.dsl.ast

/** An argument of a relation call or a comparison: a bound variable or a constant attribute value. */
abstract class RmlArgument

/** A variable introduced by an assignment, exist or forAll, over the named domain. */
class RmlVariableArgument(val name: String, var domainName: String) : RmlArgument() {
  override fun toString(): String = name
}

/** The placeholder for a column whose value does not matter (projected away). */
object RmlAnyArgument : RmlArgument() {
  override fun toString(): String = "_"
}

/** R(a1, ..., an) */
class RmlRelationCallExpr(val relationName: String, val arguments: List<RmlArgument>) : RmlRelationExpression() {
  override fun toString(): String = "$relationName(${arguments.joinToString(", ")})"
}

/** The full (true) or empty (false) relation over the given arguments. */
class RmlConstRelationExpr(val value: Boolean, val arguments: List<RmlArgument>) : RmlRelationExpression() {
  override fun toString(): String = (if (value) "true" else "false") + "(${arguments.joinToString(", ")})"
}

/** left <op> right over relations: union, intersection (join), implication, subtraction. */
class RmlBinaryExpr(
  val left: RmlRelationExpression,
  val right: RmlRelationExpression,
  val binOp: RelationBinOp
) : RmlRelationExpression() {
  enum class RelationBinOp(val sign: String) {
    OR("|"),
    AND("&"),
    IMPLIES("->"),
    SUBTRACT("-")
  }

  override fun toString(): String = "($left ${binOp.sign} $right)"
}

/** exist/forAll over the listed variables. */
class RmlQuantifiedExpr(
  val quantifier: Quantifier,
  val variables: List<RmlVariableArgument>,
  val body: RmlRelationExpression
) : RmlRelationExpression() {
  enum class Quantifier(val keyword: String) {
    EXIST("exist"),
    FOR_ALL("forAll")
  }

  override fun toString(): String =
    "${quantifier.keyword} ${variables.joinToString(", ") { "${it.name}: ${it.domainName}" }} . ($body)"
}

/** An option of the program read as a condition. */
class RmlOptionExpr(val optionName: String) : RmlBooleanExpression() {
  override fun toString(): String = optionName
}

/** !condition */
class RmlNotBooleanExpr(val expr: RmlBooleanExpression) : RmlBooleanExpression() {
  override fun toString(): String = "!($expr)"
}

/** left == right, comparing two relations as sets. */
class RmlRelationEqualsExpr(val left: RmlRelationExpression, val right: RmlRelationExpression) : RmlBooleanExpression() {
  override fun toString(): String = "$left == $right"
}

/** R(v1, ..., vn) = expr, R(...) += expr or R(...) -= expr */
class RmlAssignStatement(
  val relationName: String,
  val argumentVars: List<String>,
  val expr: RmlRelationExpression,
  val type: OperationType
) : RmlStatement() {
  enum class OperationType(val sign: String) {
    ASSIGN("="),
    UNITE("+="),
    SUBTRACT("-=")
  }

  override fun toString(): String = "$relationName(${argumentVars.joinToString(", ")}) ${type.sign} $expr"
}

/** Runs the init block once, then the loop block until the named relations stop changing. */
class RmlIncrementalizeStatement(
  val relationNames: List<String>,
  val initBlock: RmlStatementBlock,
  val loopBlock: RmlStatementBlock
) : RmlStatement() {
  override fun toString(): String =
    "Incrementalize(${relationNames.joinToString(", ")}) { init { $initBlock } loop { $loopBlock } }"
}

/** Prints relations and texts, then the optional end text. */
class RmlPrintStatement(val args: List<PrintArgument>, val end: String?) : RmlStatement() {
  sealed class PrintArgument {
    class RelationArgument(val name: String) : PrintArgument() {
      override fun toString(): String = name
    }

    class StringArgument(val value: String) : PrintArgument() {
      override fun toString(): String = "\"$value\""
    }
  }

  override fun toString(): String = "Print(${args.joinToString(", ")}${if (end != null) ", end = \"$end\"" else ""})"
}

/** option = true/false */
class RmlBooleanVarAssignStatement(val varName: String, val value: Boolean) : RmlStatement() {
  override fun toString(): String = "$varName = $value"
}
