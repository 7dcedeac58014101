// Stand-in for the host platform's RML data-flow engine: the builders of its Kotlin DSL (they only build the AST).
package com.intellij.rml.dfa.rml.dsl.lang

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.RmlDomainValue
import com.intellij.rml.dfa.analyzes.input.RmlValue
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlArgument
import com.intellij.rml.dfa.rml.dsl.ast.RmlIfExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlNonIncrementalExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlNotExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlQuantifierExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationCallExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatement
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import kotlin.reflect.KClass

private fun call(relation: RmlRelation, vararg values: RmlValue?): RmlRelationExpression =
  RmlRelationCallExpr(relation, values.map { it?.argument ?: RmlArgument.Wildcard })

/** Fresh variable names, shared by the builders of one program. */
class RmlVariableNames {
  private var counter = 0
  fun next(): RmlDomainValue = RmlDomainValue(RmlArgument.Variable("x${++counter}"))
}

/** Builds the formula of one rule; relations are applied to the rule's variables by invoking them. */
open class ExpressionBuilder(val names: RmlVariableNames = RmlVariableNames()) {
  /** The wildcard: the column may hold anything. */
  val some: RmlDomainValue
    @JvmName("wildcard") get() = wildcardValue

  private val wildcardValue = RmlDomainValue(RmlArgument.Wildcard)

  val unknownConst: C get() = com.intellij.rml.dfa.rml.unknownConst

  @Suppress("UNCHECKED_CAST")
  fun <T> const(value: Any?): T = RmlDomainValue(RmlArgument.Constant(value)) as T

  @Suppress("UNCHECKED_CAST", "FunctionName")
  fun <T : Any> _const(value: String?, domain: KClass<T>): T = RmlDomainValue(RmlArgument.Constant(value, domain)) as T

  @JvmName("call")
  operator fun <A> RmlRelation1<A>.invoke(a: A): RmlRelationExpression = call(this, a as RmlValue?)
  @JvmName("call")
  operator fun <A, B> RmlRelation2<A, B>.invoke(a: A, b: B): RmlRelationExpression = call(this, a as RmlValue?, b as RmlValue?)
  @JvmName("call")
  operator fun <A, B, C> RmlRelation3<A, B, C>.invoke(a: A, b: B, c: C): RmlRelationExpression =
    call(this, a as RmlValue?, b as RmlValue?, c as RmlValue?)
  @JvmName("call")
  operator fun <A, B, C, D> RmlRelation4<A, B, C, D>.invoke(a: A, b: B, c: C, d: D): RmlRelationExpression =
    call(this, a as RmlValue?, b as RmlValue?, c as RmlValue?, d as RmlValue?)
  @JvmName("call")
  operator fun <A, B, C, D, E> RmlRelation5<A, B, C, D, E>.invoke(a: A, b: B, c: C, d: D, e: E): RmlRelationExpression =
    call(this, a as RmlValue?, b as RmlValue?, c as RmlValue?, d as RmlValue?, e as RmlValue?)

  @JvmName("call")
  operator fun <A, B, C, D, E, F> RmlRelation6<A, B, C, D, E, F>.invoke(a: A, b: B, c: C, d: D, e: E, f: F): RmlRelationExpression =
    call(this, a as RmlValue?, b as RmlValue?, c as RmlValue?, d as RmlValue?, e as RmlValue?, f as RmlValue?)

  operator fun <A> invoke(relation: RmlRelation1<A>, a: A): RmlRelationExpression = relation(a)
  operator fun <A, B> invoke(relation: RmlRelation2<A, B>, a: A, b: B): RmlRelationExpression = relation(a, b)
  operator fun <A, B, C> invoke(relation: RmlRelation3<A, B, C>, a: A, b: B, c: C): RmlRelationExpression = relation(a, b, c)
  operator fun <A, B, C, D> invoke(relation: RmlRelation4<A, B, C, D>, a: A, b: B, c: C, d: D): RmlRelationExpression =
    relation(a, b, c, d)
  operator fun <A, B, C, D, E> invoke(relation: RmlRelation5<A, B, C, D, E>, a: A, b: B, c: C, d: D, e: E): RmlRelationExpression =
    relation(a, b, c, d, e)

  fun not(expression: RmlRelationExpression): RmlRelationExpression = RmlNotExpr(expression)
  fun times(left: RmlRelationExpression, right: RmlRelationExpression): RmlRelationExpression = left * right
  fun plus(left: RmlRelationExpression, right: RmlRelationExpression): RmlRelationExpression = left + right
  fun implies(premise: RmlRelationExpression, conclusion: RmlRelationExpression): RmlRelationExpression = premise implies conclusion

  infix fun RmlValue.equals(other: RmlValue): RmlRelationExpression = RmlVariableComparisonExpr(argument, other.argument, AttributeBinOp.EQ)
  infix fun RmlValue.gt(other: RmlValue): RmlRelationExpression = RmlVariableComparisonExpr(argument, other.argument, AttributeBinOp.GT)
  infix fun RmlValue.lt(other: RmlValue): RmlRelationExpression = RmlVariableComparisonExpr(argument, other.argument, AttributeBinOp.LT)
  infix fun RmlValue.less(other: RmlValue): RmlRelationExpression = RmlVariableComparisonExpr(argument, other.argument, AttributeBinOp.LT)
  infix fun RmlValue.lessEqu(other: RmlValue): RmlRelationExpression = RmlVariableComparisonExpr(argument, other.argument, AttributeBinOp.LTEQ)
  infix fun RmlValue.greater(other: RmlValue): RmlRelationExpression = RmlVariableComparisonExpr(argument, other.argument, AttributeBinOp.GT)
  infix fun RmlValue.greaterEqu(other: RmlValue): RmlRelationExpression =
    RmlVariableComparisonExpr(argument, other.argument, AttributeBinOp.GTEQ)

  /** The boolean value holds the true constant. */
  fun constTrue(value: RmlValue): RmlRelationExpression =
    RmlVariableComparisonExpr(value.argument, RmlArgument.Constant(DfaConstants.trueValue.key), AttributeBinOp.EQ)

  /** The expression, to be evaluated without semi-naive (delta) evaluation. */
  fun disableSemiNaive(expression: RmlRelationExpression): RmlRelationExpression = RmlNonIncrementalExpr(expression)

  fun disableSemiNaive(body: () -> RmlRelationExpression): RmlRelationExpression = RmlNonIncrementalExpr(body())

  /** The wildcard, as Java callers name it. */
  fun getSome(): RmlDomainValue = some

  @Suppress("UNCHECKED_CAST")
  private fun <A> fresh(): A = names.next() as A

  private fun quantify(universal: Boolean, variables: List<RmlDomainValue>, body: RmlRelationExpression): RmlRelationExpression =
    RmlQuantifierExpr(universal, variables.map { it.argument as RmlArgument.Variable }, body)

  fun <A> exist(body: (A) -> RmlRelationExpression): RmlRelationExpression = bind(false, 1) { body(it[0]()) }
  fun <A, B> exist(body: (A, B) -> RmlRelationExpression): RmlRelationExpression = bind(false, 2) { body(it[0](), it[1]()) }
  fun <A, B, C> exist(body: (A, B, C) -> RmlRelationExpression): RmlRelationExpression =
    bind(false, 3) { body(it[0](), it[1](), it[2]()) }
  fun <A, B, C, D> exist(body: (A, B, C, D) -> RmlRelationExpression): RmlRelationExpression =
    bind(false, 4) { body(it[0](), it[1](), it[2](), it[3]()) }

  fun <A> forAll(body: (A) -> RmlRelationExpression): RmlRelationExpression = bind(true, 1) { body(it[0]()) }
  fun <A, B> forAll(body: (A, B) -> RmlRelationExpression): RmlRelationExpression = bind(true, 2) { body(it[0](), it[1]()) }
  fun <A, B, C> forAll(body: (A, B, C) -> RmlRelationExpression): RmlRelationExpression =
    bind(true, 3) { body(it[0](), it[1](), it[2]()) }
  fun <A, B, C, D> forAll(body: (A, B, C, D) -> RmlRelationExpression): RmlRelationExpression =
    bind(true, 4) { body(it[0](), it[1](), it[2](), it[3]()) }

  private fun bind(universal: Boolean, count: Int, body: (List<Slot>) -> RmlRelationExpression): RmlRelationExpression {
    val variables = List(count) { names.next() }
    return quantify(universal, variables, body(variables.map { Slot(it) }))
  }

  private class Slot(val value: RmlDomainValue) {
    @Suppress("UNCHECKED_CAST")
    operator fun <A> invoke(): A = value as A
  }

  @Suppress("FunctionName")
  fun If(condition: RmlRelationExpression, then: ExpressionBuilder.() -> RmlRelationExpression): IfExpression =
    IfExpression(condition, then(this))

  @Suppress("FunctionName")
  fun If(condition: ExpressionBuilder.() -> RmlRelationExpression, then: ExpressionBuilder.() -> RmlRelationExpression): IfExpression =
    If(condition(this), then)

  /** An if without else; [Else] gives the full form. */
  inner class IfExpression(private val condition: RmlRelationExpression, private val thenExpr: RmlRelationExpression) :
    RmlRelationExpression() {
    @Suppress("FunctionName")
    fun Else(otherwise: ExpressionBuilder.() -> RmlRelationExpression): RmlRelationExpression =
      RmlIfExpr(condition, thenExpr, otherwise(this@ExpressionBuilder))

    override fun toString(): String = RmlIfExpr(condition, thenExpr, null).toString()
  }
}

/** Collects the relations of an input, output, temp or summary list. */
class DeclarationBuilder {
  val declarations: MutableList<RmlRelationDeclaration> = mutableListOf()

  operator fun RmlRelationDeclaration.unaryPlus() {
    declarations.add(this)
  }

  operator fun List<RmlRelationDeclaration>.unaryPlus() {
    declarations.addAll(this)
  }
}

/** Collects the statements of a program. */
open class StatementBlockBuilder(val names: RmlVariableNames = RmlVariableNames()) {
  val statements: MutableList<RmlStatement> = mutableListOf()

  private fun update(kind: RmlStatement.Kind, relation: RmlRelation, arity: Int,
                     body: (ExpressionBuilder, List<RmlDomainValue>) -> RmlRelationExpression) {
    val parameters = List(arity) { names.next() }
    val expression = body(ExpressionBuilder(names), parameters)
    statements.add(RmlStatement.Update(kind, relation, parameters.map { it.argument as RmlArgument.Variable }, expression))
  }

  @Suppress("UNCHECKED_CAST")
  private fun <A> List<RmlDomainValue>.at(index: Int): A = this[index] as A

  private fun <A> update1(kind: RmlStatement.Kind, r: RmlRelation1<A>, body: ExpressionBuilder.(A) -> RmlRelationExpression) =
    update(kind, r, 1) { b, p -> b.body(p.at(0)) }
  private fun <A, B> update2(kind: RmlStatement.Kind, r: RmlRelation2<A, B>, body: ExpressionBuilder.(A, B) -> RmlRelationExpression) =
    update(kind, r, 2) { b, p -> b.body(p.at(0), p.at(1)) }
  private fun <A, B, C> update3(kind: RmlStatement.Kind, r: RmlRelation3<A, B, C>,
                                body: ExpressionBuilder.(A, B, C) -> RmlRelationExpression) =
    update(kind, r, 3) { b, p -> b.body(p.at(0), p.at(1), p.at(2)) }
  private fun <A, B, C, D> update4(kind: RmlStatement.Kind, r: RmlRelation4<A, B, C, D>,
                                   body: ExpressionBuilder.(A, B, C, D) -> RmlRelationExpression) =
    update(kind, r, 4) { b, p -> b.body(p.at(0), p.at(1), p.at(2), p.at(3)) }
  private fun <A, B, C, D, E> update5(kind: RmlStatement.Kind, r: RmlRelation5<A, B, C, D, E>,
                                      body: ExpressionBuilder.(A, B, C, D, E) -> RmlRelationExpression) =
    update(kind, r, 5) { b, p -> b.body(p.at(0), p.at(1), p.at(2), p.at(3), p.at(4)) }

  fun <A> assign(r: RmlRelation1<A>, body: ExpressionBuilder.(A) -> RmlRelationExpression) = update1(RmlStatement.Kind.ASSIGN, r, body)
  fun <A, B> assign(r: RmlRelation2<A, B>, body: ExpressionBuilder.(A, B) -> RmlRelationExpression) =
    update2(RmlStatement.Kind.ASSIGN, r, body)
  fun <A, B, C> assign(r: RmlRelation3<A, B, C>, body: ExpressionBuilder.(A, B, C) -> RmlRelationExpression) =
    update3(RmlStatement.Kind.ASSIGN, r, body)
  fun <A, B, C, D> assign(r: RmlRelation4<A, B, C, D>, body: ExpressionBuilder.(A, B, C, D) -> RmlRelationExpression) =
    update4(RmlStatement.Kind.ASSIGN, r, body)
  fun <A, B, C, D, E> assign(r: RmlRelation5<A, B, C, D, E>, body: ExpressionBuilder.(A, B, C, D, E) -> RmlRelationExpression) =
    update5(RmlStatement.Kind.ASSIGN, r, body)

  fun <A> unite(r: RmlRelation1<A>, body: ExpressionBuilder.(A) -> RmlRelationExpression) = update1(RmlStatement.Kind.UNITE, r, body)
  fun <A, B> unite(r: RmlRelation2<A, B>, body: ExpressionBuilder.(A, B) -> RmlRelationExpression) =
    update2(RmlStatement.Kind.UNITE, r, body)
  fun <A, B, C> unite(r: RmlRelation3<A, B, C>, body: ExpressionBuilder.(A, B, C) -> RmlRelationExpression) =
    update3(RmlStatement.Kind.UNITE, r, body)
  fun <A, B, C, D> unite(r: RmlRelation4<A, B, C, D>, body: ExpressionBuilder.(A, B, C, D) -> RmlRelationExpression) =
    update4(RmlStatement.Kind.UNITE, r, body)
  fun <A, B, C, D, E> unite(r: RmlRelation5<A, B, C, D, E>, body: ExpressionBuilder.(A, B, C, D, E) -> RmlRelationExpression) =
    update5(RmlStatement.Kind.UNITE, r, body)

  fun <A> subtract(r: RmlRelation1<A>, body: ExpressionBuilder.(A) -> RmlRelationExpression) =
    update1(RmlStatement.Kind.SUBTRACT, r, body)
  fun <A, B> subtract(r: RmlRelation2<A, B>, body: ExpressionBuilder.(A, B) -> RmlRelationExpression) =
    update2(RmlStatement.Kind.SUBTRACT, r, body)
  fun <A, B, C> subtract(r: RmlRelation3<A, B, C>, body: ExpressionBuilder.(A, B, C) -> RmlRelationExpression) =
    update3(RmlStatement.Kind.SUBTRACT, r, body)
  fun <A, B, C, D> subtract(r: RmlRelation4<A, B, C, D>, body: ExpressionBuilder.(A, B, C, D) -> RmlRelationExpression) =
    update4(RmlStatement.Kind.SUBTRACT, r, body)

  @JvmName("assignTo")
  infix fun <A> RmlRelation1<A>.assign(body: ExpressionBuilder.(A) -> RmlRelationExpression) = assign(this, body)
  @JvmName("assignTo")
  infix fun <A, B> RmlRelation2<A, B>.assign(body: ExpressionBuilder.(A, B) -> RmlRelationExpression) = assign(this, body)
  @JvmName("assignTo")
  infix fun <A, B, C> RmlRelation3<A, B, C>.assign(body: ExpressionBuilder.(A, B, C) -> RmlRelationExpression) = assign(this, body)
  @JvmName("assignTo")
  infix fun <A, B, C, D> RmlRelation4<A, B, C, D>.assign(body: ExpressionBuilder.(A, B, C, D) -> RmlRelationExpression) = assign(this, body)
  @JvmName("assignTo")
  infix fun <A, B, C, D, E> RmlRelation5<A, B, C, D, E>.assign(body: ExpressionBuilder.(A, B, C, D, E) -> RmlRelationExpression) =
    assign(this, body)

  /** A relation computed to a fixed point: its init block runs once, its loop block until nothing changes. */
  fun incrementalize(relation: RmlRelation, body: IncrementalizeBuilder.() -> Unit) {
    val builder = IncrementalizeBuilder(names)
    builder.body()
    statements.add(RmlStatement.Incrementalize(listOf(relation), builder.initBlock(), builder.build()))
  }

  /** Several relations computed together to a fixed point. */
  fun incrementalize(relations: Array<RmlRelation>, body: IncrementalizeBuilder.() -> Unit) {
    val builder = IncrementalizeBuilder(names)
    builder.body()
    statements.add(RmlStatement.Incrementalize(relations.toList(), builder.initBlock(), builder.build()))
  }

  open fun build(): RmlStatementBlock = RmlStatementBlock(statements.toList())
}

/** The body of incrementalize: statements given directly (or in [loop]) repeat; those in [init] run once first. */
class IncrementalizeBuilder(names: RmlVariableNames) : StatementBlockBuilder(names) {
  private val initBuilder = StatementBlockBuilder(names)

  fun init(body: StatementBlockBuilder.() -> Unit) {
    initBuilder.body()
  }

  fun loop(body: StatementBlockBuilder.() -> Unit) {
    body()
  }

  fun initBlock(): RmlStatementBlock = initBuilder.build()
}
