/*
 * Checks that Generate operator<< writes a stream operator for a struct whose fields come from
 * proxies, once in a header and once in a source file. A shared OCStructLike proxy hands the
 * action a struct symbol named Point whose processFields feeds five field proxies to the action's
 * processor. The nested generate helper wraps a fresh light document in an OCFile proxy, runs
 * update, runs actionPerformed if update enabled the action, and returns the text. The two
 * expected outputs fix which fields are printed, the separator text, the inline keyword and how
 * the include is handled.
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
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCStructLike
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

/** Generate operator<<: the named non-static fields are written, inline in a header, with <ostream> included where missing. */
class OCGenerateStreamOutputOperatorActionTest {
  /**
   * Each lambda receives the call's arguments, which processFields needs in order to reach the
   * processor; unlisted methods answer null.
   */
  private inline fun <reified T> proxy(vararg answers: Pair<String, (Array<Any?>?) -> Any?>): T {
    val byName = answers.toMap()
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { self, method, args ->
      when (method.name) {
        "equals" -> self === args[0]
        "hashCode" -> System.identityHashCode(self)
        else -> byName[method.name]?.invoke(args)
      }
    } as T
  }

  /**
   * The defaults describe a named, non-static struct field; a caller overrides one property to
   * make a field that the action must skip.
   */
  private fun field(name: String, kind: OCSymbolKind = OCSymbolKind.STRUCT_FIELD, static: Boolean = false) =
    proxy<OCDeclaratorSymbol>("getName" to { name }, "getKind" to { kind }, "isFriendOrStatic" to { static })

  @Test
  fun `named instance fields are written, inline in a header, and ostream is included once`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val action = ActionManager.getInstance().getAction("OCGenerateStreamOutputOperator")!!
    // Here count is static, the third field has an empty name and norm is a method, so only x and
    // y reach the output, in their listed order.
    val fields = listOf(field("x"), field("count", static = true), field(""), field("norm", OCSymbolKind.METHOD), field("y"))
    // processFields passes each field to the processor; all stops at the first rejected field and
    // returns whether every field was accepted.
    val point = proxy<OCStructSymbol>("getName" to { "Point" }, "isUnnamed" to { false },
                                      "processFields" to { args -> @Suppress("UNCHECKED_CAST") fields.all { (args!![0] as Processor<Any>).process(it) } })
    val struct = proxy<OCStructLike>("getSymbol" to { point })

    fun generate(name: String, text: String): String {
      val source = LightVirtualFile(name, null, text)
      val document = FileDocumentManager.getInstance().getDocument(source)!!
      val file = proxy<OCFile>("getVirtualFile" to { source }, "getName" to { name }, "getProject" to { project }, "getText" to { document.text })
      val event = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.PSI_FILE, file).add(CommonDataKeys.PSI_ELEMENT, struct).build())
      action.update(event)
      if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
      return document.text
    }

    // In the header, #include <ostream> becomes the first line, the operator is inline, and one
    // blank line separates it from the struct; each field prints as "name: " followed by its
    // value.
    assertEquals("#include <ostream>\nstruct Point { int x, y; };\n\n" +
                 "inline std::ostream& operator<<(std::ostream& os, const Point& obj) {\n" +
                 "  return os << \"x: \" << obj.x << \" y: \" << obj.y;\n}\n",
                 generate("point.h", "struct Point { int x, y; };\n"))
    // The existing <iostream> include is accepted in place of <ostream>, so no include is added;
    // the input has no trailing newline, yet the result still has one blank line before the
    // non-inline operator.
    assertEquals("#include <iostream>\nstruct Point { int x, y; };\n\n" +
                 "std::ostream& operator<<(std::ostream& os, const Point& obj) {\n" +
                 "  return os << \"x: \" << obj.x << \" y: \" << obj.y;\n}\n",
                 generate("point.cpp", "#include <iostream>\nstruct Point { int x, y; };"))
  }
}
