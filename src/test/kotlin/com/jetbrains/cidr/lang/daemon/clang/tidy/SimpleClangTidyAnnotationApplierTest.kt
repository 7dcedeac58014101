/*
 * Feeds five diagnostics to the simple applier and checks the ranges, message and suppress actions
 * of the annotations it creates, then applies the one replacement fix. Each offset lands on a
 * different kind of token in the text, which the expected ranges trace.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInspection.SuppressableProblemGroup
import com.intellij.lang.annotation.AnnotationSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesStateImpl
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class SimpleClangTidyAnnotationApplierTest {
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { self, m, args ->
      when (m.name) {
        "hashCode" -> System.identityHashCode(self)
        "equals" -> self === args?.get(0)
        else -> answer(m.name)
      }
    } as T

  @Test
  fun `each diagnostic highlights the token at its offset and its replacements fix the file`() {
    // Every getService call, whatever class it asks for, gets a newly built
    // ClangTidyFilesStateImpl.
    val project = proxy<Project> { name -> if (name == "getService") ClangTidyFilesStateImpl() else null }
    val virtualFile = LightVirtualFile("main.cpp", null as FileType?, "call(a, b);  ns::name <<= 2; // note\n")
    val file = proxy<PsiFile> { name -> when (name) { "getVirtualFile" -> virtualFile; "getProject" -> project; else -> null } }
    fun diagnostic(offset: Int, replacements: List<ClangTidyReplacement> = emptyList()) =
      ClangTidyDiagnostic("msg", "check-$offset", "main.cpp", offset, emptyList(), replacements, null)
    // Replaces offsets 13 to 21, which hold ns::name, with other.
    val fix = ClangTidyReplacement("main.cpp", "other", 13, 21)
    val holder = AnnotationHolderImpl(AnnotationSession(file))

    SimpleClangTidyAnnotationApplier().applySuccess(
      file, listOf(diagnostic(4), diagnostic(11, listOf(fix)), diagnostic(22), diagnostic(29), diagnostic(100)),
      ClangTidyInspection(), ClangUrlConverter(), holder)

    val annotations = holder.annotations
    // Offset 4 is the "(" and its range runs to the closing ")" at 10. The space at 11, which
    // carries the fix, gets 13 to 21, the whole ns::name. Offset 22 gives the operator <<=, and 29
    // gives the comment up to the newline at 36. Offset 100 is past the text and gives no
    // annotation.
    assertEquals(listOf(4 to 10, 13 to 21, 22 to 25, 29 to 36), annotations.map { it.startOffset to it.endOffset })
    assertEquals("Clang-Tidy: msg", annotations[0].message)
    // The problem group offers two suppress actions; null is passed as the element.
    assertEquals(2, (annotations[0].problemGroup as SuppressableProblemGroup).getSuppressActions(null).size)
    annotations[1].quickFixes.single().invoke(project, null, file)
    assertEquals("call(a, b);  other <<= 2; // note\n", PsiDocumentManager.getInstance(project).getDocument(file)!!.text)
  }
}
