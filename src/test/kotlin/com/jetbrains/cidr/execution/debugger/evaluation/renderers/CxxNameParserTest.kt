/*
 * Parses C++ type and name strings into CxxNameNode trees and checks their shape. It also checks
 * that a renderer built on CxxNameRendererBase writes each tree back as the same text. Further
 * cases cover lambda-name shortening, null on a syntax error and a declaration scoped inside a
 * function.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CxxNameParserTest {
  /**
   * All text goes to result, and defaultVisit does nothing.
   */
  private class Renderer(public override val result: AppendableWithLookbehind) : CxxNameRendererBase() {
    override fun defaultVisit(node: CxxNameNode) = Unit
  }

  private fun render(node: CxxNameNode) = AppendableWithLookbehind().also { Renderer(it).visit(node) }.toString()

  @Test
  fun `type names parse back to what the renderer writes`() {
    // The space in '> >' and the spacing around '*' survive the round trip unchanged.
    for (type in listOf("const std::vector<int> *", "void (*)(int, int)", "unsigned long", "std::map<int, A<B<char> > >")) {
      assertEquals(type, render(parseTypeId(type)!!))
    }
  }

  @Test
  fun `declarators fold prefixes outward and postfixes around them`() {
    // For 'char *&' the outer declarator is the pointer, and the lvalue reference sits inside it.
    val typeId = parseTypeId("char *&")!!
    val pointer = typeId.declarator as Declarator.Pointer
    assertEquals(Declarator.Reference.Kind.LVALUE, (pointer.declarator as Declarator.Reference).kind)

    // The parentheses bind the pointer first, so the array is outermost and holds the pointer; the
    // size is kept as the text '3'.
    val array = parseTypeId("int (*)[3]")!!.declarator as Declarator.Array
    assertEquals("3", array.size)
    assertTrue(array.declarator is Declarator.Pointer)
  }

  @Test
  fun `lambda names are shortened and syntax errors give null`() {
    // '{lambda(int)#2}' keeps only its number, as '<lambda#2>'.
    assertEquals("<lambda#2>", parseNestedName("foo::{lambda(int)#2}")!!.nameId.identifier)
    // A long generated lambda name keeps the first 8 characters after 'lambda_' followed by '...':
    // '0123456789abcdef0123' becomes '01234567...'.
    assertEquals("<lambda_01234567...>", parseNestedName("<lambda_0123456789abcdef0123>")!!.nameId.identifier)
    // The missing closing bracket makes parsing fail, which gives null.
    assertNull(parseTypeId("std::vector<int"))
  }

  @Test
  fun `a declaration under a function scope keeps only its declarator`() {
    // Everything up to the function scope is dropped, leaving only a naming declarator.
    assertTrue(parseNamingDeclarationOrDeclarator("int main()::counter") is Declarator.Naming)
    val typeId = parseNamingDeclarationOrDeclarator("const char *name") as TypeId
    // Without a function scope the whole declaration is a TypeId, and its const qualifier is kept.
    assertEquals(CVQualifiers.CONST, typeId.cvQualifiers)
  }
}
