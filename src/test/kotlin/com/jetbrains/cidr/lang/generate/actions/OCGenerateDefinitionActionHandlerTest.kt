/*
 * Checks OCGenerateDefinitionActionHandler on a document built from a LightVirtualFile, with the
 * PSI file, definition element, type and symbols as proxies. A symbol whose
 * locateFunctionDefinition gives an element has that definition rewritten in place. It gains
 * "inline " only when the last constructor argument is true. A symbol without a definition gets an
 * empty one appended at the end of the file. Each test runs the handler by calling it, then
 * compares the document text.
 */
package com.jetbrains.cidr.lang.generate.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.generate.OCCppDefinitionsUtil.InlinePolicy
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName
import com.jetbrains.cidr.lang.types.OCFunctionType
import com.jetbrains.cidr.lang.types.OCType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class OCGenerateDefinitionActionHandlerTest {
  /**
   * Each answer is a lambda called on every invocation, so text and length are read from the
   * document as it is at that moment. equals and hashCode use identity, and unlisted methods
   * return null.
   */
  private inline fun <reified T> proxy(vararg answers: Pair<String, () -> Any?>): T {
    val byName = answers.toMap()
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { self, method, args ->
      when (method.name) {
        "equals" -> self === args[0]
        "hashCode" -> System.identityHashCode(self)
        else -> byName[method.name]?.invoke()
      }
    } as T
  }

  @Test
  fun rewritesTheExistingDefinitionQualifiedAndInlineOnlyWhenAllowed(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val definitionText = "int A::get(int i) const { return i; }"
    val source = LightVirtualFile("a.h", null, "struct A {\n  int get(int i) const;\n};\n$definitionText\n")
    val document = FileDocumentManager.getInstance().getDocument(source)!!
    // The definition's getContainingFile lambda reads file only when called, which is after it has
    // been assigned.
    lateinit var file: PsiFile
    file = proxy("getVirtualFile" to { source }, "getProject" to { project }, "getTextLength" to { document.textLength },
                 "getText" to { document.text })
    // The definition's offsets are found in the document, so its range covers the line after the
    // struct.
    val start = document.text.indexOf(definitionText)
    val definition = proxy<PsiElement>("getText" to { definitionText }, "getContainingFile" to { file },
                                       "getTextRange" to { TextRange(start, start + definitionText.length) })
    val int = proxy<OCType>("getBestNameInContext" to { "int" })
    val owner = proxy<OCSymbolWithQualifiedName>("getName" to { "A" })
    // The parent's name A, the int return type and the single int parameter i match the existing
    // definition's text.
    val symbol = proxy<OCFunctionSymbol>("getName" to { "get" }, "getParent" to { owner },
                                         "getType" to { OCFunctionType(int, listOf(int), listOf("i"), true, false, false, false, null) },
                                         "locateFunctionDefinition" to { definition })

    // With false as the last argument, the INLINE policy leaves the existing definition unchanged.
    OCGenerateDefinitionActionHandler(project, file, symbol, InlinePolicy.INLINE, false)()
    assertEquals("struct A {\n  int get(int i) const;\n};\n$definitionText\n", document.text)

    // With true, the same definition is prefixed with "inline " and otherwise kept.
    OCGenerateDefinitionActionHandler(project, file, symbol, InlinePolicy.INLINE, true)()
    assertEquals("struct A {\n  int get(int i) const;\n};\ninline $definitionText\n", document.text)
  }

  @Test
  fun aRewrittenConstructorKeepsItsInitializerList(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val definitionText = "A::A(int i) : v{i} {}"
    val source = LightVirtualFile("a.h", null, "$definitionText\n")
    val document = FileDocumentManager.getInstance().getDocument(source)!!
    lateinit var file: PsiFile
    file = proxy("getVirtualFile" to { source }, "getProject" to { project }, "getTextLength" to { document.textLength },
                 "getText" to { document.text })
    val definition = proxy<PsiElement>("getText" to { definitionText }, "getContainingFile" to { file },
                                       "getTextRange" to { TextRange(0, definitionText.length) })
    val int = proxy<OCType>("getBestNameInContext" to { "int" })
    val owner = proxy<OCSymbolWithQualifiedName>("getName" to { "A" })
    // A constructor, named like its parent A and with a null return type.
    val symbol = proxy<OCFunctionSymbol>("getName" to { "A" }, "getParent" to { owner },
                                         "getType" to { OCFunctionType(null, listOf(int), listOf("i"), false, false, false, false, null) },
                                         "locateFunctionDefinition" to { definition })

    OCGenerateDefinitionActionHandler(project, file, symbol, InlinePolicy.INLINE, true)()
    // Only "inline " is added; the initializer list ": v{i}" and the empty body stay.
    assertEquals("inline $definitionText\n", document.text)
  }

  @Test
  fun aDeclarationWithoutDefinitionGetsOneAtTheEndOfTheFile(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val declarations = "struct A {\n  int get(int i) const;\n};\n"
    val source = LightVirtualFile("a.cpp", null, declarations)
    val document = FileDocumentManager.getInstance().getDocument(source)!!
    val file = proxy<PsiFile>("getVirtualFile" to { source }, "getProject" to { project }, "getTextLength" to { document.textLength },
                              "getText" to { document.text })
    val int = proxy<OCType>("getBestNameInContext" to { "int" })
    val owner = proxy<OCSymbolWithQualifiedName>("getName" to { "A" })
    // There is no locateFunctionDefinition answer, so the proxy returns null and no existing
    // definition is found.
    val symbol = proxy<OCFunctionSymbol>("getName" to { "get" }, "getParent" to { owner },
                                         "getType" to { OCFunctionType(int, listOf(int), listOf("i"), true, false, false, false, null) })

    OCGenerateDefinitionActionHandler(project, file, symbol, InlinePolicy.NOT_INLINE, false)()
    // The new definition follows the declarations directly. It is qualified as A::get, keeps
    // const, has an empty body and, under NOT_INLINE, no inline.
    assertEquals("${declarations}int A::get(int i) const {\n}\n", document.text)
  }
}
