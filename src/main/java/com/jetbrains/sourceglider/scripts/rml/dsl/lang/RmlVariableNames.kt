package com.jetbrains.sourceglider.scripts.rml.dsl.lang

import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlAnyArgument
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlArgument
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableArgument

/** Hands out the variables of one program, each under a name of its own (x1, x2, ...). */
class RmlVariableNames {
  private var counter = 0

  fun <T : RmlDomainVariable> newVariable(domainClass: Class<T>): T {
    val variable = newInstance(domainClass)
    variable.argument = RmlVariableArgument("x${++counter}", variable.domainName)
    return variable
  }

  companion object {
    fun <T : RmlDomainVariable> newInstance(domainClass: Class<T>): T = domainClass.getDeclaredConstructor().newInstance()

    /** A domain value, a constant text or `some` as the argument of a relation call. */
    fun toArgument(value: Any): RmlArgument = when (value) {
      is RmlDomainVariable -> value.argument ?: RmlAnyArgument
      is RmlArgument -> value
      else -> ConstValue(value.toString())
    }
  }
}

/** The `some` placeholder: a column that may take any value. */
class RmlSomeValue : RmlDomainVariable() {
  init {
    argument = RmlAnyArgument
  }
}

/** A variable of exist/forAll written without a type; its domain is that of the first column it fills. */
class RmlUntypedVariable : RmlDomainVariable() {
  override fun getDomainName(): String = ""
}
