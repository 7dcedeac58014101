/*
 * Collects statements in call order into an RmlStatementBlock, turning each DSL call into one AST
 * statement. Rules (assign, unite) take one fresh variable per column of the target relation from
 * the shared RmlVariableNames, then run the body in a new ExpressionBuilder to build the
 * right-hand side. Nested blocks of If and incrementalize get their own StatementBlockBuilder over
 * the same names, so variable names stay unique across the program. build returns a copy of the
 * list, so statements added afterwards do not reach a block already built.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.lang

import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlAssignStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlBooleanExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlBooleanVarAssignStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlIfStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlNotBooleanExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlOptionExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlPrintStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationEqualsExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlStatementBlock
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableArgument

/**
 * Builds a block of statements: assignments to relations (assign replaces, unite adds), fixpoint
 * loops (incrementalize), conditions on options, prints and aborts.
 */
class StatementBlockBuilder(private val names: RmlVariableNames) {
  private val statements = mutableListOf<RmlStatement>()

  fun build(): RmlStatementBlock = RmlStatementBlock(statements.toList())

  /**
   * Fresh variables are created in column order and cast to the relation's type parameters, so the
   * body's parameters stand for the columns of the assigned relation.
   */
  fun <T1 : RmlDomainVariable> assign(relation: RmlRelation1<T1>, body: ExpressionBuilder.(T1) -> RmlRelationExpression) =
    addRule(relation, RmlAssignStatement.OperationType.ASSIGN) { b, v -> b.body(v[0].cast()) }

  fun <T1 : RmlDomainVariable, T2 : RmlDomainVariable> assign(
    relation: RmlRelation2<T1, T2>, body: ExpressionBuilder.(T1, T2) -> RmlRelationExpression
  ) = addRule(relation, RmlAssignStatement.OperationType.ASSIGN) { b, v -> b.body(v[0].cast(), v[1].cast()) }

  fun <T1 : RmlDomainVariable, T2 : RmlDomainVariable, T3 : RmlDomainVariable> assign(
    relation: RmlRelation3<T1, T2, T3>, body: ExpressionBuilder.(T1, T2, T3) -> RmlRelationExpression
  ) = addRule(relation, RmlAssignStatement.OperationType.ASSIGN) { b, v -> b.body(v[0].cast(), v[1].cast(), v[2].cast()) }

  fun <T1 : RmlDomainVariable, T2 : RmlDomainVariable, T3 : RmlDomainVariable, T4 : RmlDomainVariable> assign(
    relation: RmlRelation4<T1, T2, T3, T4>, body: ExpressionBuilder.(T1, T2, T3, T4) -> RmlRelationExpression
  ) = addRule(relation, RmlAssignStatement.OperationType.ASSIGN) { b, v ->
    b.body(v[0].cast(), v[1].cast(), v[2].cast(), v[3].cast())
  }

  fun <T1 : RmlDomainVariable, T2 : RmlDomainVariable, T3 : RmlDomainVariable, T4 : RmlDomainVariable, T5 : RmlDomainVariable> assign(
    relation: RmlRelation5<T1, T2, T3, T4, T5>, body: ExpressionBuilder.(T1, T2, T3, T4, T5) -> RmlRelationExpression
  ) = addRule(relation, RmlAssignStatement.OperationType.ASSIGN) { b, v ->
    b.body(v[0].cast(), v[1].cast(), v[2].cast(), v[3].cast(), v[4].cast())
  }

  /**
   * unite differs from assign only in the operation type recorded in the statement.
   */
  fun <T1 : RmlDomainVariable> unite(relation: RmlRelation1<T1>, body: ExpressionBuilder.(T1) -> RmlRelationExpression) =
    addRule(relation, RmlAssignStatement.OperationType.UNITE) { b, v -> b.body(v[0].cast()) }

  fun <T1 : RmlDomainVariable, T2 : RmlDomainVariable> unite(
    relation: RmlRelation2<T1, T2>, body: ExpressionBuilder.(T1, T2) -> RmlRelationExpression
  ) = addRule(relation, RmlAssignStatement.OperationType.UNITE) { b, v -> b.body(v[0].cast(), v[1].cast()) }

  fun <T1 : RmlDomainVariable, T2 : RmlDomainVariable, T3 : RmlDomainVariable> unite(
    relation: RmlRelation3<T1, T2, T3>, body: ExpressionBuilder.(T1, T2, T3) -> RmlRelationExpression
  ) = addRule(relation, RmlAssignStatement.OperationType.UNITE) { b, v -> b.body(v[0].cast(), v[1].cast(), v[2].cast()) }

  fun <T1 : RmlDomainVariable, T2 : RmlDomainVariable, T3 : RmlDomainVariable, T4 : RmlDomainVariable> unite(
    relation: RmlRelation4<T1, T2, T3, T4>, body: ExpressionBuilder.(T1, T2, T3, T4) -> RmlRelationExpression
  ) = addRule(relation, RmlAssignStatement.OperationType.UNITE) { b, v ->
    b.body(v[0].cast(), v[1].cast(), v[2].cast(), v[3].cast())
  }

  fun <T1 : RmlDomainVariable, T2 : RmlDomainVariable, T3 : RmlDomainVariable, T4 : RmlDomainVariable, T5 : RmlDomainVariable> unite(
    relation: RmlRelation5<T1, T2, T3, T4, T5>, body: ExpressionBuilder.(T1, T2, T3, T4, T5) -> RmlRelationExpression
  ) = addRule(relation, RmlAssignStatement.OperationType.UNITE) { b, v ->
    b.body(v[0].cast(), v[1].cast(), v[2].cast(), v[3].cast(), v[4].cast())
  }

  /** Repeats [body] until the given relations stop changing. */
  @JvmName("incrementalizeLoop")
  fun incrementalize(vararg relations: RmlRelation, body: StatementBlockBuilder.() -> Unit) {
    // Renamed on the JVM because both incrementalize overloads erase to an array of relations plus
    // a Function1; this form passes body as the loop block and leaves the init block empty.
    incrementalize(relations) { loop(body) }
  }

  /** A fixpoint loop with an init block run once and a loop block repeated until [relations] stop changing. */
  fun incrementalize(relations: Array<out RmlRelation>, body: IncrementalizeBuilder.() -> Unit) {
    // The nested builder shares names, so variables in the loop continue the program's numbering.
    statements.add(IncrementalizeBuilder(relations.toList(), names).apply(body).build())
  }

  fun If(condition: RmlOptionVariable, body: StatementBlockBuilder.() -> Unit) {
    If(RmlOptionExpr(condition.name), body)
  }

  fun If(condition: RmlBooleanExpression, body: StatementBlockBuilder.() -> Unit) {
    // The body is built at once into a nested block; this form takes no else branch.
    statements.add(RmlIfStatement(condition, StatementBlockBuilder(names).apply(body).build()))
  }

  fun not(condition: RmlBooleanExpression): RmlBooleanExpression = RmlNotBooleanExpr(condition)

  /** True when the two relations hold the same tuples; ConstTrue/ConstFalse stand for full and empty. */
  fun equals(left: RmlRelation, right: RmlRelation): RmlBooleanExpression {
    // Calling the builder with no arguments gives an argument-less node: ConstTrue becomes true(),
    // a declared relation R becomes R(), so the equality compares whole relations.
    val builder = ExpressionBuilder(names)
    return RmlRelationEqualsExpr(builder(left), builder(right))
  }

  infix fun RmlOptionVariable.assign(value: Boolean) {
    // Records the assignment as a statement; the option's default value is left unchanged.
    statements.add(RmlBooleanVarAssignStatement(name, value))
  }

  /** Reports why the program cannot go on; RML has no statement that stops a program, so the message is printed. */
  fun abort(message: String) {
    // Inside this class the call resolves to the member println below rather than the standard
    // one, so it appends a print statement ending the line to this block instead of writing at
    // once.
    println(message)
  }

  /** Prints relations (by name) and texts on one line. */
  fun print(vararg args: Any) {
    // A null end means no text follows the arguments.
    statements.add(RmlPrintStatement(args.map { printArgument(it) }, null))
  }

  /** Like print, ending the line. */
  fun println(vararg args: Any) {
    statements.add(RmlPrintStatement(args.map { printArgument(it) }, "\n"))
  }

  /**
   * Relations print by name; any other value prints its toString, so a domain variable shows its
   * bound argument and a string shows as it is.
   */
  private fun printArgument(arg: Any): RmlPrintStatement.PrintArgument = when (arg) {
    is RmlRelation -> RmlPrintStatement.PrintArgument.RelationArgument(arg.name)
    else -> RmlPrintStatement.PrintArgument.StringArgument(arg.toString())
  }

  private fun addRule(
    relation: RmlRelation,
    type: RmlAssignStatement.OperationType,
    body: (ExpressionBuilder, List<RmlDomainVariable>) -> RmlRelationExpression
  ) {
    // Variables are made before the body runs, in column order: with the counter at 4, a
    // two-column relation gets x5 and x6, and an exist inside the body starts at x7.
    val variables = relation.domainClasses.map { names.newVariable(it) }
    val expr = body(ExpressionBuilder(names), variables)
    // The cast holds because newVariable always sets an RmlVariableArgument; the column names
    // enter the statement in the same order.
    val argumentVars = variables.map { (it.argument as RmlVariableArgument).name }
    statements.add(RmlAssignStatement(relation.name, argumentVars, expr, type))
  }

  /**
   * Unchecked because of erasure; the variables come from relation.domainClasses, which the
   * RmlRelation1..RmlRelation5 factory functions fill with T1..Tn in order.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T : RmlDomainVariable> RmlDomainVariable.cast(): T = this as T
}
