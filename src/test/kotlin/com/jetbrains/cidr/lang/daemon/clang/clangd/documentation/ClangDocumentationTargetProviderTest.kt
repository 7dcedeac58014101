/*
 * Runs a real clangd over a small C++ file and checks that the documentation built for an element
 * shows the layout and value facts clangd reports. Elements are proxies that answer only their
 * project, containing file and text offset. The provider turns each element into a
 * ClangDocumentationTarget whose computed documentation is HTML.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.documentation

import com.intellij.idea.startApplication
import com.intellij.lang.documentation.DocumentationResult
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.withRealClangd
import com.jetbrains.cidr.lang.psi.OCElement
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class ClangDocumentationTargetProviderTest {
  @Test
  fun documentationShowsTheOffsetSizeAndValueClangdTellsOf(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val text = "struct S { char c; int b; };\nconstexpr int answer = 6 * 7;\n"
    // refreshAndFind makes the just-written file visible to the virtual file system before clangd
    // is asked about it.
    val source = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("a.cpp"), text))!!
    val file = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, m, _ ->
      if (m.name == "getVirtualFile") source else null
    }
    // The offset is the first occurrence of the word in the text: b; hits the field declaration,
    // and answer hits the constant.
    fun documentationAt(word: String): String {
      val element = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCElement::class.java)) { _, m, _ ->
        when (m.name) {
          "getProject" -> project
          "getContainingFile" -> file
          "getTextOffset" -> text.indexOf(word)
          else -> null
        }
      } as OCElement
      val target = ClangDocumentationTargetProvider().documentationTarget(element, null) as ClangDocumentationTarget
      return (target.computeDocumentation() as DocumentationResult.Documentation).content.html
    }

    withRealClangd(project, source) {
      val field = documentationAt("b;")
      // For int b after char c, the expected text gives an offset of 4 and a size of 4; the
      // constant 6 * 7 is expected as 42.
      assertTrue(field.contains("<b>Offset</b> = 4 bytes") && field.contains("<b>Size</b> = 4 bytes"), field)
      val constant = documentationAt("answer")
      assertTrue(constant.contains("<b>Value</b> = 42"), constant)
    }
  }
}
