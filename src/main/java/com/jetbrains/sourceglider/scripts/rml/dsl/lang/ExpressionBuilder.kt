/*
 * Turns rule bodies written in the Kotlin DSL into RmlRelationExpression trees. Every fresh
 * variable comes from the shared RmlVariableNames, so the x1, x2, ... names stay unique across the
 * program, including those made in nested exist/forAll bodies. Relation calls convert each
 * argument through RmlVariableNames.toArgument and give untyped quantified variables the domain of
 * the column they first fill. Quantifiers create their variables before running the body, so the
 * body can bind them to columns, then wrap the result in an RmlQuantifiedExpr.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.lang

import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlBinaryExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlConstRelationExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlIfExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlOptionExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlQuantifiedExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationCallExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlUnaryExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableArgument
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr.AttributeBinOp

/**
 * Builds the relation expression of one rule: relation calls, their union (+, or), join (*, and),
 * negation (!), implication, comparisons of values and exist/forAll over fresh variables.
 */
class ExpressionBuilder(@PublishedApi internal val names: RmlVariableNames) {
  /** A column whose value does not matter. */
  val some: RmlDomainVariable = RmlSomeValue()

  /**
   * Untyped exist/forAll variables start with an empty domain name, so the first call that passes
   * one at column i sets that column's domain: passing x at index 1 of a relation over (Stmt, Var)
   * gives x the domain Var. Later calls leave it unchanged because the name is then no longer
   * empty, and arguments past the relation's columns are skipped.
   */
  operator fun invoke(relation: RmlRelation, vararg args: Any): RmlRelationExpression {
    args.forEachIndexed { i, arg ->
      val argument = (arg as? RmlUntypedVariable)?.argument as? RmlVariableArgument
      if (argument != null && argument.domainName.isEmpty() && i < relation.domainNames.size) {
        argument.domainName = relation.domainNames[i]
      }
    }
    // Domain values give their bound argument, or the any-placeholder when unbound; AST arguments
    // pass through; anything else, such as a string or number, becomes a constant from its
    // toString.
    val arguments = args.map { RmlVariableNames.toArgument(it) }
    // ConstTrue and ConstFalse become constant relations over the arguments, not calls of
    // relations named true or false.
    return when (relation) {
      is RmlBooleanConstant -> RmlConstRelationExpr(relation.value, arguments)
      else -> RmlRelationCallExpr(relation.name, arguments)
    }
  }

  /**
   * Renamed on the JVM because this extension and the member invoke above would both compile to
   * invoke(RmlRelation, Object[]).
   */
  @JvmName("invokeRelation")
  operator fun RmlRelation.invoke(vararg args: Any): RmlRelationExpression = this@ExpressionBuilder.invoke(this, *args)

  fun plus(left: RmlRelationExpression, right: RmlRelationExpression): RmlRelationExpression = left + right

  fun times(left: RmlRelationExpression, right: RmlRelationExpression): RmlRelationExpression = left * right

  fun implies(left: RmlRelationExpression, right: RmlRelationExpression): RmlRelationExpression = left implies right

  fun not(expr: RmlRelationExpression): RmlRelationExpression = !expr

  /** A value of the domain T holding the constant [value]. */
  inline fun <reified T : RmlDomainVariable> const(value: String): T =
    RmlVariableNames.newInstance(T::class.java).also { it.argument = ConstValue(value) }

  fun RmlDomainVariable.less(other: RmlDomainVariable): RmlRelationExpression =
    RmlVariableComparisonExpr(argument, other.argument, AttributeBinOp.LESS)

  fun RmlDomainVariable.greaterEqu(other: RmlDomainVariable): RmlRelationExpression =
    RmlVariableComparisonExpr(argument, other.argument, AttributeBinOp.GREATER_EQ)

  /**
   * left <p> right, where p ranges over the comparison operators, each written as its sign
   * ("<", "<=", ">", ">=", "==", "!="): the union over the operators of "p is that operator and the
   * comparison holds".
   */
  fun compare(left: RmlDomainVariable, right: RmlDomainVariable, operator: RmlDomainVariable): RmlRelationExpression =
    AttributeBinOp.values()
      .map { op ->
        times(
          RmlVariableComparisonExpr(operator.argument, ConstValue(op.sign), AttributeBinOp.EQ),
          RmlVariableComparisonExpr(left.argument, right.argument, op)
        )
      }
      .reduce { acc, expr -> plus(acc, expr) }

  /**
   * Renamed on the JVM because this extension compiles to the same three-RmlDomainVariable
   * signature as the member compare. The member joins "operator equals the sign" with the
   * comparison for each of the six operators in declaration order (==, !=, <, <=, >, >=) and folds
   * the six joins left with union; with operator bound to the constant "<", only the third term
   * can hold.
   */
  @JvmName("compareWith")
  fun RmlDomainVariable.compare(other: RmlDomainVariable, operator: RmlDomainVariable): RmlRelationExpression =
    compare(this, other, operator)

  inline fun <reified T1 : RmlDomainVariable> exist(body: (T1) -> RmlRelationExpression): RmlRelationExpression {
    val v1 = names.newVariable(T1::class.java)
    return quantified(RmlQuantifiedExpr.Quantifier.EXIST, listOf(v1), body(v1))
  }

  /**
   * Variables are numbered in parameter order, so v1 gets a lower name than v2, and any variable
   * made inside the body gets a higher name still.
   */
  inline fun <reified T1 : RmlDomainVariable, reified T2 : RmlDomainVariable> exist(
    body: (T1, T2) -> RmlRelationExpression
  ): RmlRelationExpression {
    val v1 = names.newVariable(T1::class.java)
    val v2 = names.newVariable(T2::class.java)
    return quantified(RmlQuantifiedExpr.Quantifier.EXIST, listOf(v1, v2), body(v1, v2))
  }

  inline fun <reified T1 : RmlDomainVariable, reified T2 : RmlDomainVariable, reified T3 : RmlDomainVariable> exist(
    body: (T1, T2, T3) -> RmlRelationExpression
  ): RmlRelationExpression {
    val v1 = names.newVariable(T1::class.java)
    val v2 = names.newVariable(T2::class.java)
    val v3 = names.newVariable(T3::class.java)
    return quantified(RmlQuantifiedExpr.Quantifier.EXIST, listOf(v1, v2, v3), body(v1, v2, v3))
  }

  inline fun <reified T1 : RmlDomainVariable> forAll(body: (T1) -> RmlRelationExpression): RmlRelationExpression {
    val v1 = names.newVariable(T1::class.java)
    return quantified(RmlQuantifiedExpr.Quantifier.FOR_ALL, listOf(v1), body(v1))
  }

  inline fun <reified T1 : RmlDomainVariable, reified T2 : RmlDomainVariable> forAll(
    body: (T1, T2) -> RmlRelationExpression
  ): RmlRelationExpression {
    val v1 = names.newVariable(T1::class.java)
    val v2 = names.newVariable(T2::class.java)
    return quantified(RmlQuantifiedExpr.Quantifier.FOR_ALL, listOf(v1, v2), body(v1, v2))
  }

  inline fun <reified T1 : RmlDomainVariable, reified T2 : RmlDomainVariable, reified T3 : RmlDomainVariable> forAll(
    body: (T1, T2, T3) -> RmlRelationExpression
  ): RmlRelationExpression {
    val v1 = names.newVariable(T1::class.java)
    val v2 = names.newVariable(T2::class.java)
    val v3 = names.newVariable(T3::class.java)
    return quantified(RmlQuantifiedExpr.Quantifier.FOR_ALL, listOf(v1, v2, v3), body(v1, v2, v3))
  }

  // exist/forAll over variables written without a type: each takes the domain of the first
  // column it is passed to.
  @JvmName("existUntyped")
  fun exist(body: (RmlDomainVariable) -> RmlRelationExpression): RmlRelationExpression =
    untyped(RmlQuantifiedExpr.Quantifier.EXIST, 1) { body(it[0]) }

  /**
   * All untyped overloads share the JVM name existUntyped, which works because their parameters
   * erase to different function types; the rename keeps each apart from the typed exist of the
   * same arity, which erases to the same Function1, Function2 or Function3.
   */
  @JvmName("existUntyped")
  fun exist(body: (RmlDomainVariable, RmlDomainVariable) -> RmlRelationExpression): RmlRelationExpression =
    untyped(RmlQuantifiedExpr.Quantifier.EXIST, 2) { body(it[0], it[1]) }

  @JvmName("existUntyped")
  fun exist(body: (RmlDomainVariable, RmlDomainVariable, RmlDomainVariable) -> RmlRelationExpression): RmlRelationExpression =
    untyped(RmlQuantifiedExpr.Quantifier.EXIST, 3) { body(it[0], it[1], it[2]) }

  /**
   * Renamed for the same reason: the typed one-variable forAll would otherwise compile to the same
   * forAll(Function1) signature.
   */
  @JvmName("forAllUntyped")
  fun forAll(body: (RmlDomainVariable) -> RmlRelationExpression): RmlRelationExpression =
    untyped(RmlQuantifiedExpr.Quantifier.FOR_ALL, 1) { body(it[0]) }

  private fun untyped(
    quantifier: RmlQuantifiedExpr.Quantifier,
    count: Int,
    body: (List<RmlDomainVariable>) -> RmlRelationExpression
  ): RmlRelationExpression {
    // These variables carry an empty domain name, which the first relation call that takes them
    // fills in.
    val variables = List(count) { names.newVariable(RmlUntypedVariable::class.java) }
    return quantified(quantifier, variables, body(variables))
  }

  /**
   * Each variable must hold an RmlVariableArgument, as newVariable sets; a value made by const or
   * the some placeholder would fail this cast.
   */
  @PublishedApi
  internal fun quantified(
    quantifier: RmlQuantifiedExpr.Quantifier,
    variables: List<RmlDomainVariable>,
    body: RmlRelationExpression
  ): RmlRelationExpression = RmlQuantifiedExpr(quantifier, variables.map { it.argument as RmlVariableArgument }, body)

  /** `If(option, then) Else otherwise`: the then branch while the option is set, else the other. */
  fun If(condition: RmlOptionVariable, then: ExpressionBuilder.() -> RmlRelationExpression): IfThen =
    IfThen(RmlIfExpr.Condition.BooleanCondition(RmlOptionExpr(condition.name)), then())

  /**
   * An inner class so that Else can run its block with the enclosing builder as receiver; the then
   * branch is built when If is called, the else branch when Else is.
   */
  inner class IfThen(private val condition: RmlIfExpr.Condition, private val trueBranch: RmlRelationExpression) {
    infix fun Else(otherwise: ExpressionBuilder.() -> RmlRelationExpression): RmlRelationExpression =
      RmlIfExpr(condition, trueBranch, this@ExpressionBuilder.otherwise())
  }
}
