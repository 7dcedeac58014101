/*
 * Runs the unused-include inspection over a stub C++ file whose clangd parse is faked by proxies,
 * and checks which diagnostics it turns into problems. The project service for the clangd provider
 * is replaced by a proxy chain: provider, then service, then parsed file, then a fixed list of
 * diagnostics. The one test calls the inspection's visitor repeatedly on the same file. Between
 * calls it changes only the inspection key, the on-the-fly flag or the profile's enabled state.
 * The order of these changes matters, because the key registration and the profile change both
 * persist for the rest of the test.
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.ex.InspectionProfileImpl
import com.intellij.idea.startApplication
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.FileViewProvider
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile
import com.jetbrains.cidr.lang.psi.OCFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

/**
 * The unused-include inspection's batch run over the diagnostics of the file's last clangd parse. The IDE's own
 * clangd build, which reports unused includes with its own code, is not to be had: the parsed file here holds them.
 */
class OCUnusedIncludeDirectiveInspectionTest {
  /**
   * Builds a proxy for interface T. It answers equals, hashCode and toString by identity and type
   * name, so a proxy equals only itself. Every other method goes to answer with the method name
   * and its arguments.
   */
  private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { self, m, args ->
      when (m.name) {
        "equals" -> self === args!![0]
        "hashCode" -> System.identityHashCode(self)
        "toString" -> T::class.java.simpleName
        else -> answer(m.name, args)
      }
    } as T

  @Test
  fun `a batch run reports only the includes clangd marks unused, and not on the fly or when switched off`(@TempDir dir: Path) {
    // The project and its services need a started application; the test's temporary directory
    // holds the project under "p".
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.resolve("p").toFile().apply { mkdirs() }.toPath())
    val source = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("p/a.cpp"), "#include <map>\n#include <vector>\nint x = y;\n"))!!
    // One diagnostic carries the unused-include code and one is an ordinary error, so the asserts
    // can show that only the first becomes a problem.
    val diagnostics = listOf(
      ClangDiagnostic("clion_unused_include", null, "Unused \"#include <map>\"", null, emptyList(), HighlightSeverity.WARNING, 0, 0, 0, 14),
      ClangDiagnostic("err_undeclared_var_use", null, "use of undeclared identifier 'y'", null, emptyList(), HighlightSeverity.ERROR, 2, 8, 2, 9))
    // getDiagnostics answers with an already completed future holding a supplier of the list, so
    // nothing waits on a real parse.
    val parsed = proxy<ClangFile> { name, _ -> if (name == "getDiagnostics") CompletableFuture.completedFuture(Supplier { diagnostics }) else null }
    val service = proxy<ClangLanguageService> { name, _ -> if (name == "getParsedClangFile") parsed else null }
    (project as ComponentManagerImpl).registerServiceInstance(ClangLanguageServiceProvider::class.java,
                                                              proxy<ClangLanguageServiceProvider> { name, _ -> if (name == "getService") service else null })
    // file is lateinit because its own proxy answers findElementAt with file itself, which needs
    // the variable to exist before the proxy is built.
    lateinit var file: OCFile
    val viewProvider = proxy<FileViewProvider> { name, _ -> if (name == "getVirtualFile") source else null }
    file = proxy { name, _ ->
      when (name) {
        "getProject" -> project
        "getVirtualFile" -> source
        "getViewProvider" -> viewProvider
        "getKind" -> CLanguageKind.CPP
        "findElementAt" -> file
        else -> null
      }
    }
    // Forces clangd on for the project, so that the inspection takes the clangd path rather than
    // bailing out.
    ClangUtils.forceClangdOn(project)
    val inspection = OCUnusedIncludeDirectiveInspection()
    // Builds a fresh holder for each run, visits only the file element, and returns the problem
    // descriptions; onTheFly is passed both to the holder and to buildVisitor.
    fun run(onTheFly: Boolean): List<String> =
      ProblemsHolder(file, onTheFly).also { inspection.buildVisitor(it, onTheFly).visitFile(file) }.results.map { it.description }

    // no key known to the profile: the inspection is off
    assertEquals(emptyList<String>(), run(false))
    // Registering the key makes the inspection count as enabled in the current profile; from here
    // on, a batch run reports the unused include and leaves out the undeclared-identifier error.
    HighlightDisplayKey.register("OCUnusedIncludeDirective")
    assertEquals(listOf("Unused \"#include <map>\""), run(false))
    // on the fly the clangd annotator shows them
    assertEquals(emptyList<String>(), run(true))
    (InspectionProjectProfileManager.getInstance(project).currentProfile as InspectionProfileImpl).setToolEnabled("OCUnusedIncludeDirective", false, project)
    // Disabling the tool in the project's current profile silences the batch run again, even
    // though the key stays registered.
    assertEquals(emptyList<String>(), run(false))
  }
}
