/*
 * Checks OCInconsistentNamingInspection with a naming rule set in the project's code style and
 * declarators built from proxies. The element helper makes any engine interface answer the given
 * methods, the project, user data and defaults. The visitor from buildVisitor is fed two
 * declarators, one that breaks the snake case rule and one that follows it. The holder must end up
 * with a single rename problem.
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.application.options.CodeStyle
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor
import com.jetbrains.cidr.lang.settings.NamingConventionRule
import com.jetbrains.cidr.lang.settings.NamingConventionStyle
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.file.Path

class OCInconsistentNamingInspectionTest {
  /** A tree element of the engine's interfaces that answers the given methods, keeps its user data and the project. */
  private inline fun <reified T> element(project: Project, vararg answers: Pair<String, Any?>): T {
    // Backs getUserData and putUserData, so data the inspection stores on an element can be read
    // back from it.
    val data = HashMap<Any?, Any?>()
    val map = mapOf(*answers)
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
      when {
        method.name in map -> map[method.name]
        method.name == "getProject" -> project
        method.name == "getUserData" -> data[args[0]]
        // Stores the value and answers null.
        method.name == "putUserData" -> data.put(args[0], args[1]).let { null }
        method.name == "hashCode" -> System.identityHashCode(proxy)
        method.name == "equals" -> proxy === args[0]
        // A default interface method runs its own body on the proxy.
        method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
        // Primitive returns get false or zero, because a null answer would make the call throw;
        // other return types get null.
        method.returnType == java.lang.Boolean.TYPE -> false
        method.returnType == java.lang.Long.TYPE -> 0L
        method.returnType == Integer.TYPE -> 0
        else -> null
      }
    } as T
  }

  @Test
  fun `a local variable against the rule is reported with the conforming name`(@TempDir dir: Path) {
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The only rule: local variables of any visibility and specifier must be in snake case.
    CodeStyle.getSettings(project).getCustomSettings(OCCodeStyleSettings::class.java).NAMING_CONVENTION_RULES = mutableListOf(
      NamingConventionRule(NamingConventionRule.EntityKind.LOCAL_VARIABLE, NamingConventionRule.Visibility.ANY,
                           NamingConventionRule.Specifier.ANY, "", NamingConventionStyle.SNAKE_CASE, ""))
    // The file proxy answers its name and that it is in project sources.
    val file = element<OCFile>(project, "getName" to "main.cpp", "isInProjectSources" to true)
    val holder = ProblemsHolder(file, true)
    // The cast lets the test pass declarators to the visitor directly.
    val visitor = OCInconsistentNamingInspection().buildVisitor(holder, true) as OCVisitor

    // itemCount breaks the rule and item_count follows it.
    for (name in listOf("itemCount", "item_count")) {
      val symbol = element<OCSymbol>(project, "getName" to name, "getKind" to OCSymbolKind.LOCAL_VARIABLE)
      val identifier = element<PsiElement>(project, "getText" to name)
      visitor.visitDeclarator(element<OCDeclarator>(project, "getName" to name, "getSymbol" to symbol, "getNameIdentifier" to identifier))
    }

    // Only itemCount is reported, and the message gives the snake case form item_count.
    assertEquals(listOf("Rename to \"item_count\""), holder.results.map { it.description })
  }
}
