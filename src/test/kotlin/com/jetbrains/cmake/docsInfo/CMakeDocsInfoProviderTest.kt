/*
 * Checks the CMake signature data. CMakeDocsInfoProvider is expected to map each built-in or
 * module command's lowercased name to the keywords of all its signature forms, to answer signature
 * lookups in any case, and to list modules with or without the built-in one. CMakeSignatureParser
 * turns one signature string into a list of argument trees. The parser tests trace a keyword with
 * values, optional square brackets, required brace choices split by bars, a trailing optional
 * list, and rejection of unbalanced brackets.
 */
package com.jetbrains.cmake.docsInfo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CMakeDocsInfoProviderTest {
  private val provider = CMakeDocsInfoProvider()

  @Test
  fun `keywords of all forms of a command are collected, looked up by lowercased name`() {
    // getValue throws when the key is absent, so the command is looked up by its lowercase name.
    val keywords = provider.keywordsForBuiltInCommands.getValue("add_library")
    assertTrue(keywords.containsAll(listOf("STATIC", "SHARED", "MODULE", "EXCLUDE_FROM_ALL", "OBJECT", "ALIAS", "IMPORTED", "GLOBAL")))
    // The placeholder text name is not taken as a keyword.
    assertFalse(keywords.contains("name"))
    assertTrue(provider.containsSignatureFor("Add_Library"))
    // Five signature forms are expected for add_library, found under the uppercase name.
    assertEquals(5, provider.getSignature("ADD_LIBRARY")!!.variants.size)
    assertNull(provider.getSignature("no_such_command"))
  }

  @Test
  fun `modules other than the built-in one can be listed alone`() {
    val names = provider.getModules(includeBuiltIn = false).map { it.name }
    assertFalse(names.contains("builtin"))
    assertTrue(names.contains("ExternalProject"))
    assertTrue(provider.keywordsForBuiltInCommands.getValue("externalproject_add").contains("STEP_TARGETS"))
  }

  @Test
  fun `a keyword takes the values after it, brackets make groups and bars make choices`() {
    // Four top-level arguments are expected: TARGETS with its list, the optional DESTINATION with
    // its value, the required choice, and the optional trailing list.
    val args = CMakeSignatureParser().parseArguments("install(TARGETS <target>... [DESTINATION <dir>] {RUNTIME | LIBRARY} [<arg>...])")
    assertEquals(4, args.size)

    val targets = args[0] as CMakeComplexArgument
    assertEquals("TARGETS", targets.keyword)
    // The placeholder followed by ... becomes a list whose element type is a plain value.
    assertTrue((targets.additionalArguments.single() as CMakeListArgument).listType is CMakeValueArgument)

    val destination = args[1] as CMakeComplexArgument
    assertEquals("DESTINATION", destination.keyword)
    assertTrue(destination.optional)
    assertEquals("dir", (destination.additionalArguments.single() as CMakeValueArgument).name)

    val choice = args[2] as CMakeChoiceArgument
    assertFalse(choice.optional)
    assertEquals(listOf("RUNTIME", "LIBRARY"), choice.options.map { (it as CMakeComplexArgument).keyword })

    val rest = args[3] as CMakeListArgument
    assertTrue(rest.optional)
  }

  @Test
  fun `unbalanced brackets are rejected`() {
    // An opener without its closer, a closer without its opener, and a brace closed by a square
    // bracket each throw.
    assertThrows<IllegalArgumentException> { CMakeSignatureParser().parseArguments("f([A <b>)") }
    assertThrows<IllegalArgumentException> { CMakeSignatureParser().parseArguments("f(A] <b>)") }
    assertThrows<IllegalArgumentException> { CMakeSignatureParser().parseArguments("f({A | B])") }
  }
}
