/*
 * Checks the C++-like text that CppSummaryPrinter builds from summary tables, each a relation name
 * mapped to rows of string columns. It also checks how CppSummaryInfo puts names in for
 * placeholder$N tokens. printSummary takes the function's attribute, the globals' table and the
 * function's own summary, while printGlobals takes only the globals.
 */
package com.jetbrains.cidr.lang.dfa.devtools

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.summaries.Condition
import com.intellij.rml.dfa.summaries.SummaryAttributes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CppSummaryPrinterTest {
  private val foo = Attribute("foo")

  @Test
  fun `summary prints parameters, global writes and the result with placeholders replaced`() {
    // Rows start with the function's name. DependentVar ties placeholder 0 to x, so g's written
    // value and the result both print as x. h, written with itself, adds no line.
    val summary = SummaryAttributes(mapOf(
      "DependentVar" to listOf(listOf("foo", "x", "0")),
      "ModifiedGlobalsPT" to listOf(listOf("foo", "true", "g", "placeholder$0"), listOf("foo", "true", "h", "h")),
      "FunctionResultPT" to listOf(listOf("foo", "true", "placeholder$0"))
    ))
    // The Parameter row names foo's parameter 0 as x, which prints with type auto.
    val globals = SummaryAttributes(mapOf("Parameter" to listOf(listOf("foo", "0", "x"))))

    val info = CppSummaryPrinter().printSummary(foo, globals, summary)

    assertEquals("void foo(auto x) {\n\tg = x;\n\treturn x;\n}", info.code)
    // The function info keeps each placeholder paired with the name it became.
    assertEquals(listOf("placeholder$0" to "x"), info.getFunctionInfo()[0].rows)
  }

  @Test
  fun `globals print records with their fields and initialized globals`() {
    val globals = SummaryAttributes(mapOf(
      "Field" to listOf(listOf("a", "S"), listOf("b", "S")),
      "FieldInitializer" to listOf(listOf("b", "1")),
      "GlobalVar" to listOf(listOf("g")),
      "GlobalInitializer" to listOf(listOf("g", "2"))
    ))

    // Both Field rows for S go into one struct, b takes its initializer 1, and g takes its
    // initializer 2.
    assertEquals("struct S {\n\tauto a;\n\tauto b = 1;\n}\n\nauto g = 2;\n", CppSummaryPrinter().printGlobals(globals).code)
  }

  @Test
  fun `placeholder lists collapse from ten values on`() {
    val info = CppSummaryInfo(1, mapOf(0 to "p"), mapOf(1 to Condition("p", "0", "==")), "")

    // A mapped placeholder index becomes its name; index 5 has no entry and stays as written.
    assertEquals("p", info.substitutePlaceholders("placeholder$0"))
    assertEquals("placeholder$5", info.substitutePlaceholders("placeholder$5"))
    // A list prints as anyOf with each element substituted.
    assertEquals("anyOf { p, 3 }", info.substitutePlaceholders(listOf("placeholder$0", "3")))
    // Ten values print only as a count.
    assertEquals("anyOf { 10 values... }", info.substitutePlaceholders(List(10) { "$it" }))
  }
}
