package com.jetbrains.cidr.lang.dfa.contextSensitive

import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlDeclaration
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlOption
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlProgram
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlStatementBlock
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlOptionVariable
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlVariableNames
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder
import kotlin.reflect.KProperty

/**
 * One context-sensitive analysis written in the RML DSL: its options, the relations it reads
 * (input), produces (output) and keeps for itself (temp), and its program.
 */
abstract class DfaAnalysisSpecification {
  private val options = mutableListOf<RmlOption>()

  abstract val input: List<RmlDeclaration>
  abstract val output: List<RmlDeclaration>
  abstract val temp: List<RmlDeclaration>
  abstract val program: RmlStatementBlock

  /** Declares a boolean option with its default value. */
  protected fun option(name: String, defaultValue: Boolean): RmlOptionVariable {
    options.add(RmlOption(name, RmlOption.Type.BOOLEAN, defaultValue.toString()))
    return RmlOptionVariable(name, defaultValue)
  }

  fun toRmlProgram(): RmlProgram = RmlProgram(options.toList(), input, output, temp, program)
}

/** `val input by Declarations { +relation ... }` */
class Declarations(private val body: DeclarationBuilder.() -> Unit) {
  private val declarations by lazy { DeclarationBuilder().apply(body).build() }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): List<RmlDeclaration> = declarations
}

/** `val program by Program { assign(...) ... }` */
class Program(private val body: StatementBlockBuilder.() -> Unit) {
  private val block by lazy { StatementBlockBuilder(RmlVariableNames()).apply(body).build() }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): RmlStatementBlock = block
}
