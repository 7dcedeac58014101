/*
 * Checks the Generate Definition action against reflection proxies in place of parsed C++: a
 * function symbol whose declared type differs from a stale definition held in a light document.
 * The nested generate helper builds proxies for the file, the definition, the type, the owner and
 * the symbol, and puts the project, file and declaration into a data context. It then runs update,
 * and actionPerformed only if update enabled the action, and returns the edited document text. It
 * runs once for a source file name and once for a header file name, and a last event built from
 * plain proxies checks that the action stays hidden.
 */
package com.jetbrains.cidr.lang.generate.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName
import com.jetbrains.cidr.lang.types.OCFunctionType
import com.jetbrains.cidr.lang.types.OCType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

/** The Generate Definition action: the definition of the function at the caret is written again, inline only in a header. */
class OCGenerateDefinitionActionTest {
  /**
   * Each interface method other than equals and hashCode answers from the lambda listed under its
   * name, or null when its name is not listed; only the name is matched, so overloads share one
   * answer. A null answer for a primitive return type makes the proxy call throw, so the code
   * under test may only reach listed methods of that kind.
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
  fun `the definition takes the declared signature and is inline only in a header`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val action = ActionManager.getInstance().getAction("OCGenerateDefinition")!!
    // The stale parameter is named j while the declared type names it i, so the expected text
    // shows which side the action takes.
    val stale = "int A::get(int j) { return j; }"

    fun generate(definitionFile: String): String {
      // Each call gets a fresh in-memory file, so the header run does not see the edit made by the
      // source run.
      val source = LightVirtualFile(definitionFile, null, "// A\n$stale\n")
      val document = FileDocumentManager.getInstance().getDocument(source)!!
      lateinit var file: PsiFile
      file = proxy("getVirtualFile" to { source }, "getName" to { definitionFile }, "getProject" to { project },
                   "getTextLength" to { document.textLength }, "getText" to { document.text })
      // With the 5-character prefix "// A\n", start is 5 and the 31-character stale text spans 5
      // to 36, the range the action replaces.
      val start = document.text.indexOf(stale)
      val definition = proxy<PsiElement>("getText" to { stale }, "getContainingFile" to { file },
                                         "getTextRange" to { TextRange(start, start + stale.length) })
      val int = proxy<OCType>("getBestNameInContext" to { "int" })
      val owner = proxy<OCSymbolWithQualifiedName>("getName" to { "A" })
      // The parent named A supplies the A:: qualifier, and locateFunctionDefinition hands back the
      // stale definition to rewrite. The expected results show the parameter named i and a
      // trailing const, so the new signature comes from this function type, not from the stale
      // text.
      val symbol = proxy<OCFunctionSymbol>("getName" to { "get" }, "getParent" to { owner },
                                           "getType" to { OCFunctionType(int, listOf(int), listOf("i"), true, false, false, false, null) },
                                           "locateFunctionDefinition" to { definition })
      val event = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.PSI_FILE, file).add(CommonDataKeys.PSI_ELEMENT, proxy<OCFunctionDeclaration>("getSymbol" to { symbol })).build())
      action.update(event)
      // If update leaves the action disabled, the document stays unchanged and the assertion
      // fails.
      if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
      return document.text
    }

    // Only the signature is replaced; the body { return j; } is kept as written.
    assertEquals("// A\nint A::get(int i) const { return j; }\n", generate("a.cpp"))
    assertEquals("// A\ninline int A::get(int i) const { return j; }\n", generate("a.h"))

    // The element here is a plain PsiElement rather than a function declaration, and the file
    // proxy answers nothing, so update must hide the action.
    val elsewhere = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.PSI_FILE, proxy<PsiFile>()).add(CommonDataKeys.PSI_ELEMENT, proxy<PsiElement>())
      .build())
    action.update(elsewhere)
    assertFalse(elsewhere.presentation.isEnabledAndVisible)
  }
}
