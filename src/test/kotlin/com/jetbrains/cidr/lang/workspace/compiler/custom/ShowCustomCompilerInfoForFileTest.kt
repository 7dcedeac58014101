package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.execution.ExecutionException
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import com.jetbrains.cidr.lang.workspace.ShowCompilerInfoForFile
import com.jetbrains.cidr.lang.workspace.compiler.BaseTempFilesPool
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class ShowCustomCompilerInfoForFileTest {
  @Test
  fun `the report of a file built by a defined compiler shows its definition, and an undefined one none`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val include = Files.createDirectories(dir.resolve("acme/include"))
    // trimIndent removes the common indentation so the YAML nesting stays intact. $include is
    // interpolated as the absolute temporary include directory. __ACME_C has no value, and the
    // report shows it as a bare #define.
    val yaml = Files.writeString(dir.resolve("compilers.yaml"), """
      compilers:
        - description: Acme C
          executable: .*/bin/acc
          language: c
          arguments: -mcpu=\S+
          defines:
            __ACME__: 2
            __ACME_C:
          include-paths:
            - $include
      """.trimIndent())
    // The service is enabled with this file before collectInfo below, which finds the definition
    // by the executable path.
    project.service<CidrCustomCompilerService>().setParameters(true, yaml.toString())

    val acc = File(dir.toFile(), "bin/acc")
    // A single switch string carries two arguments, and the quoted -mcpu=cortex m4 contains a
    // space.
    val switches = CidrCompilerSwitches(listOf("-O2 \"-mcpu=cortex m4\""))
    val info = CidrCustomCompilerKind.getCompilerInstance(acc, dir.toFile(), CidrToolEnvironment(), BaseTempFilesPool())
      .collectInfo(CLanguageKind.C, switches)

    val source = Files.writeString(dir.resolve("main.c"), "int main() { return 0; }")
    val other = Files.writeString(dir.resolve("other.c"), "")
    // Sources are added through a modifiable model named "test" and are checked only after
    // preCommit and commit.
    val model = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel("test", true)
    val configuration = model.addConfiguration("debug", "Debug")
    configuration.addSource(VfsUtilCore.pathToUrl(source.toString()), CLanguageKind.C).apply {
      setCompiler(CidrCustomCompilerKind, acc, dir.toFile())
      setCompilerSwitches(switches)
      setPreprocessorDefines(info.defines)
      setHeadersSearchPaths(info.headersSearchPaths)
    }
    configuration.addSource(VfsUtilCore.pathToUrl(other.toString()), CLanguageKind.C).apply {
      // The second source gets switches but no defines or header paths, and its executable
      // /usr/bin/xcc matches no definition.
      setCompiler(CidrCustomCompilerKind, File("/usr/bin/xcc"), dir.toFile())
      setCompilerSwitches(switches)
    }
    model.preCommit()
    model.commit()

    // Stored configurations find the kind again among the registered ones.
    assertTrue(CidrCustomCompilerKind in OCCompilerKind.values())
    val action = ActionManager.getInstance().getAction("ShowCustomCompilerInfoForFile") as ShowCompilerInfoForFile
    // report resolves the file in the local file system, finds its compiler context through the
    // action and renders the text; both lookups are asserted non-null.
    fun report(path: Path) = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
      .let { action.compilerInfoText(action.findContext(project, it)!!) }
    val text = report(source)
    // Defines appear one per line, indented by two spaces, in the order the YAML lists them.
    assertTrue(text.contains("  #define __ACME__ 2\n  #define __ACME_C\n"), text)
    assertTrue(text.contains(include.toString()), text)
    // The definition's description closes the report.
    assertTrue(text.endsWith("Custom Compiler: Acme C\n"), text)

    // No definition matches another executable: the report says so, and the compiler has nothing to tell.
    assertTrue(report(other).endsWith("Custom Compiler definition is not found in the yaml file. Please verify your matching records\n"))
    assertThrows<ExecutionException> {
      CidrCustomCompilerKind.getCompilerInstance(File("/usr/bin/xcc"), dir.toFile(), CidrToolEnvironment(), BaseTempFilesPool())
        .collectInfo(CLanguageKind.C, switches)
    }
  }
}
