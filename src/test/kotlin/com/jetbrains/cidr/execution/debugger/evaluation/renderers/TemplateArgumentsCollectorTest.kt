/*
 * Checks that collectTemplateArguments gathers every template argument list in a type, reaching
 * through pointers and function parameters.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import com.jetbrains.cidr.execution.debugger.evaluation.renderers.TemplateArgumentsCollector.Companion.collectTemplateArguments
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TemplateArgumentsCollectorTest {
  /**
   * Parses each text as the argument list of a template named x and returns that list, to serve as
   * the expected values.
   */
  private fun args(vararg lists: String) =
    lists.map { (parseTypeId("x<$it >")!!.typeSpecifier as CxxNameNode.TypeSpecifier.Name).value.nameId.templateArguments }

  @Test
  fun `template argument lists are collected inner first, through pointers and function parameters`() {
    val type = parseTypeId("std::map<int, std::vector<char> > (*)(ns::box<bool>)")!!
    // The vector's list comes before the map's list that holds it, and the parameter's list comes
    // last.
    assertEquals(args("char", "int, std::vector<char> ", "bool"), type.collectTemplateArguments())
    // A type with no templates gives an empty list.
    assertEquals(emptyList<CxxNameNode>(), parseTypeId("const unsigned long &")!!.collectTemplateArguments())
  }
}
