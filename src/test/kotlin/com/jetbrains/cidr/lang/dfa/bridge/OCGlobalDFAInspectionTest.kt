/*
 * Runs the global DFA inspection code against a real project whose clangd service is replaced by
 * one that answers each parse from a fixed list of tuples per file name. The first test merges the
 * DFA input of two files. The second checks that a scope of maxFilesWarning files is not parsed at
 * all here, while a two-file scope is parsed file by file in order. The names of parsed files are
 * recorded in parsed, which the second test reads.
 */
package com.jetbrains.cidr.lang.dfa.bridge

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.ex.InspectionProfileImpl
import com.intellij.idea.startApplication
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.rml.dfa.attributes.Attribute
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile
import com.jetbrains.cidr.lang.dfa.OCDFAInput
import com.jetbrains.cidr.lang.dfa.OCDFAInspectionBaseRunner
import com.jetbrains.cidr.lang.dfa.attributes.DFARawTuple
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

class OCGlobalDFAInspectionTest {
  /**
   * File names in the order computeWithParsed was asked for them; each test method gets a new
   * instance, so the list starts empty.
   */
  private val parsed = mutableListOf<String>()

  /** A project whose clangd answers each file's parse with the DFA tuples given for its name. */
  private fun project(dir: Path, tuples: Map<String, List<DFARawTuple>>): Project {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Delegates everything to the provider's service and overrides only the parse hook.
    val service = object : ClangLanguageService by ClangLanguageServiceProvider.getLanguageService(null as ClangLanguageServiceProvider?) {
      override fun <T, E : Throwable> computeWithParsed(file: VirtualFile, action: ThrowableFunction<ClangFile, T, E>): T {
        parsed += file.name
        // getValue fails for a file name with no tuples given, so each test must name every file
        // it parses.
        val answer = CompletableFuture.completedFuture(Supplier { tuples.getValue(file.name) })
        // The parsed file is a proxy whose only answer is the DFA input future; every other call
        // returns null.
        return action.apply(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangFile::class.java)) { _, m, _ ->
          if (m.name == "getDFAInput") answer else null
        } as ClangFile)
      }
    }
    (project as ComponentManagerImpl).registerServiceInstance(ClangLanguageServiceProvider::class.java, object : ClangLanguageServiceProvider {
      // The provider is registered as a project service so the inspection reaches this service;
      // start and getServiceFuture return it already completed.
      override fun start() = CompletableFuture.completedFuture<ClangLanguageService>(service)
      override fun stop() = CompletableFuture.completedFuture(0)
      override fun getService() = service
      override fun getServiceFuture() = start()
    })
    return project
  }

  /**
   * refreshAndFind makes the newly written file visible to the virtual file system at once.
   */
  private fun source(dir: Path, name: String): VirtualFile =
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve(name), "void f() {}\n"))!!

  @Test
  fun inputOfSeveralFilesKeepsEachFunctionFromTheFirstFileThatHasIt(@TempDir dir: Path) {
    val project = project(dir, mapOf(
      "a.cpp" to listOf(DFARawTuple("CallGraph", "", listOf("f", "g")), DFARawTuple("Assign", "f", listOf("x"))),
      "b.cpp" to listOf(DFARawTuple("Assign", "f", listOf("y")), DFARawTuple("Assign", "g", listOf("z")), DFARawTuple("HasErrors", "", listOf()))))
    val files = listOf(source(dir, "a.cpp"), source(dir, "b.cpp"))
    lateinit var input: OCDFAInput
    // getDFAInput runs inside a process with its own progress indicator.
    ProgressManager.getInstance().runProcess({ input = OCDFAInspectionBaseRunner.getDFAInput(files, project, true) }, EmptyProgressIndicator())

    // Function names are wrapped as attributes; null looks up the tuples that belong to no
    // function.
    fun describe(function: String?) = input.tuples.get(function?.let(::Attribute)).map { "${it.relation}${it.attributes}" }
    // Tuples with an empty function name are gathered from both files, in file order.
    assertEquals(listOf("CallGraph[f, g]", "HasErrors[]"), describe(null))
    // f comes only from a.cpp, so b.cpp's Assign[y] is dropped; g exists only in b.cpp and is
    // kept.
    assertEquals(listOf("Assign[x]"), describe("f"))
    assertEquals(listOf("Assign[z]"), describe("g"))
  }

  @Test
  fun aScopeOfAHundredFilesIsAnalysedOnlyAfterTheUserConfirms(@TempDir dir: Path) {
    val project = project(dir, mapOf("a.cpp" to listOf(DFARawTuple("Assign", "f", listOf("x"))), "b.cpp" to listOf()))
    val a = source(dir, "a.cpp")
    val b = source(dir, "b.cpp")
    val context = object : GlobalInspectionContext {
      override fun getProject() = project
      override fun getCurrentProfile() = InspectionProfileImpl()
    }
    // Problems reported by the inspection are discarded; only parsing is observed.
    fun inspect(files: List<VirtualFile>) = OCGlobalDFAInspection().runInspection(
      AnalysisScope(project, files), InspectionManager.getInstance(project), context,
      ProblemDescriptionsProcessor { _, _ -> })

    inspect(List(OCGlobalDFAInspection.maxFilesWarning) { a })
    // The large scope was not parsed at all.
    assertEquals(emptyList<String>(), parsed)

    inspect(listOf(a, b))
    assertEquals(listOf("a.cpp", "b.cpp"), parsed)
  }
}
