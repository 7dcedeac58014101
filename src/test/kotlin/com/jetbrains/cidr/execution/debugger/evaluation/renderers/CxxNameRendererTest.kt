/*
 * Builds CxxNameNode trees by hand, renders them with a renderer on CxxNameRendererBase and checks
 * the text. It also checks CxxNameEqualityVisitor.zipVisit on such trees. The helpers assemble
 * nested names and type ids, so each case spells out only the parts it checks.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CxxNameRendererTest {
  private class Renderer(public override val result: AppendableWithLookbehind) : CxxNameRendererBase() {
    override fun defaultVisit(node: CxxNameNode) = Unit
  }

  private fun render(node: CxxNameNode) = AppendableWithLookbehind().also { Renderer(it).visit(node) }.toString()

  /**
   * name("std", "vector") nests 'std' as the specifier of 'vector'; the template arguments, when
   * given, go on the last part only.
   */
  private fun name(vararg parts: String, args: List<TypeId>? = null): NestedName {
    var spec: NestedNameSpecifier = NestedNameSpecifier.Empty
    // Each part but the last wraps the specifier built so far, so the first part is written
    // leftmost.
    for (part in parts.dropLast(1)) spec = NestedNameSpecifier.Name(NestedName(spec, SimpleNameId(part, null)))
    return NestedName(spec, SimpleNameId(parts.last(), args?.let { TemplateArguments(it.map(TemplateArgument::Type)) }))
  }

  /**
   * A type named by the nested name, with an abstract declarator and no cv qualifiers unless they
   * are given.
   */
  private fun type(name: NestedName, declarator: Declarator = Declarator.Abstract, cv: CVQualifiers = CVQualifiers.NONE) =
    TypeId(TypeSpecifier.Name(null, name), declarator, cv)

  private val int = TypeId(TypeSpecifier.Fundamental(listOf("int")), Declarator.Abstract, CVQualifiers.NONE)

  @Test
  fun qualifiersTemplatesAndDeclarators() {
    // An abstract pointer with an empty scope and no qualifiers, written as '*'.
    val pointer = Declarator.Pointer(NestedNameSpecifier.Empty, CVQualifiers.NONE, Declarator.Abstract)
    assertEquals("const std::vector<int> *", render(type(name("std", "vector", args = listOf(int)), pointer, CVQualifiers.CONST)))
    // a closing bracket right before another one is kept apart
    assertEquals("A<B<int> >", render(type(name("A", args = listOf(type(name("B", args = listOf(int))))))))
    // The function declarator wraps the pointer, so the pointer is written in parentheses ahead of
    // the parameter list.
    val functionPointer = Declarator.Function(pointer, FunctionParameters(listOf(FunctionParameter(int), FunctionParameter(int))),
                                              CVQualifiers.NONE, null)
    assertEquals("void (*)(int, int)", render(TypeId(TypeSpecifier.Fundamental(listOf("void")), functionPointer, CVQualifiers.NONE)))
    // The calling convention keyword is written inside the parentheses, ahead of the '*'.
    val stdcall = functionPointer.copy(callConventionKeyword = "__stdcall")
    assertEquals("void (__stdcall *)(int, int)", render(TypeId(TypeSpecifier.Fundamental(listOf("void")), stdcall, CVQualifiers.NONE)))
  }

  @Test
  fun equalityComparesStructureAndNamespaces() {
    val vector = type(name("std", "vector", args = listOf(int)))
    // Two separately built trees with the same structure compare equal.
    assertTrue(CxxNameEqualityVisitor.zipVisit(vector, type(name("std", "vector", args = listOf(int)))))
    // Dropping the std namespace makes the names differ.
    assertFalse(CxxNameEqualityVisitor.zipVisit(vector, type(name("vector", args = listOf(int)))))
    // A different template argument makes the types differ.
    assertFalse(CxxNameEqualityVisitor.zipVisit(vector, type(name("std", "vector", args = listOf(type(name("long")))))))
    // Comparing against null gives false.
    assertFalse(CxxNameEqualityVisitor.zipVisit(vector, null))
  }
}
