// Stand-in for the host platform's RML data-flow engine: the base of analyses written in its Kotlin DSL.
package com.intellij.rml.dfa.rml.dsl

import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/** An analysis: the relations it reads, writes, keeps inside and carries between functions, and its program. */
abstract class DfaAnalysisSpecificationBase {
  open val input: List<RmlRelationDeclaration> = emptyList()
  open val output: List<RmlRelationDeclaration> = emptyList()
  open val temp: List<RmlRelationDeclaration> = emptyList()
  open val summary: List<RmlRelationDeclaration> = emptyList()
  open val program: RmlStatementBlock = RmlStatementBlock(emptyList())
}

/** An extension adds relations and statements to the hooks of its base analysis. */
interface DfaAnalysisExtension {
  val baseAnalysis: KClass<out DfaAnalysisSpecificationBase>
}

/** A list of relation declarations, built on first read. */
fun Declarations(body: DeclarationBuilder.() -> Unit): ReadOnlyProperty<Any?, List<RmlRelationDeclaration>> =
  object : ReadOnlyProperty<Any?, List<RmlRelationDeclaration>> {
    private val value by lazy { DeclarationBuilder().apply(body).declarations.toList() }
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<RmlRelationDeclaration> = value
  }

/** A block of statements, built on first read. */
fun Program(body: StatementBlockBuilder.() -> Unit): ReadOnlyProperty<Any?, RmlStatementBlock> =
  object : ReadOnlyProperty<Any?, RmlStatementBlock> {
    private val value by lazy { StatementBlockBuilder().apply(body).build() }
    override fun getValue(thisRef: Any?, property: KProperty<*>): RmlStatementBlock = value
  }
