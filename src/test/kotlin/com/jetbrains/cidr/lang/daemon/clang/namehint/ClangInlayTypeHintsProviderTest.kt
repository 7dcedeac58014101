/*
 * Runs the clang inlay type hint provider against a real clangd on a two-function file and checks
 * the hints by text offset. With the default settings it shows the deduced return type of twice
 * and the deduced type of v. With return types turned off, only the variable hint is left.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.withRealClangd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class ClangInlayTypeHintsProviderTest {
  @Test
  fun typeHintsOfDeducedTypesFollowTheSettings(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val text = "auto twice(int x) { return 2 * x; }\nint main() { auto v = twice(1); return v; }\n"
    val source = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("a.cpp"), text))!!
    // The view provider proxy answers only getVirtualFile, pointing at a.cpp.
    val viewProvider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FileViewProvider::class.java)) { _, m, _ ->
      if (m.name == "getVirtualFile") source else null
    }
    // The PsiFile proxy answers only its view provider and the project, the two routes to the file
    // and project used here.
    val file = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, m, _ ->
      when (m.name) {
        "getViewProvider" -> viewProvider
        "getProject" -> project
        else -> null
      }
    } as PsiFile

    // The block runs while a real clangd serves the file.
    withRealClangd(project, source) {
      val provider = ClangInlayTypeHintsProvider()
      // The first " {" comes right after twice's parameter list, where "-> int" goes; " = twice"
      // comes right after v, where ": int" goes.
      assertEquals(mapOf(text.indexOf(" {") to "-> int", text.indexOf(" = twice") to ": int"),
                   provider.getTypeHints(file, provider.createSettings()).mapValues { it.value.label })
      assertEquals(mapOf(text.indexOf(" = twice") to ": int"),
                   provider.getTypeHints(file, ClionClangTypeHintSettings(returnTypes = false)).mapValues { it.value.label })
    }
  }
}
