/*
 * Runs the ClangdDumpIndexerCDB action against a real project. The workspace has one configuration
 * with three sources in two define sets, PsiManager is stubbed, and the save dialog is stubbed to
 * point at a temp zip. First, with no indexer started, no dialog is shown. Second, with an
 * indexer, the archive holds compile_commands.json with one entry per source plus one macros file
 * per distinct define set. Third, a dialog that returns null leaves an existing file untouched.
 * The finally block resets each global switch and service the test changed.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.FileSaverDialog
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

class ClangdDumpIndexerCDBTest {
  @Test
  fun theDumpActionZipsOneCommandPerWorkspaceSourceAndOneMacrosFilePerDefineSetWhereTheSaverDialogPoints(@TempDir dir: Path) {
    startApplication(emptyList())
    // The provider reads the clangd path from this property; it is cleared in the finally block so
    // later tests do not inherit it.
    System.setProperty(ClangdLanguageServiceProvider.CLANGD_PATH, "/usr/bin/clangd")
    val root = dir.resolve("project").toFile().apply { mkdirs() }.toPath()
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(root)
    // One target: a.cpp and b.cpp are compiled with MODE, c.c with flags of its own (TOOL).
    val sources = listOf("a.cpp", "b.cpp", "c.c").associateWith {
      // Each source contains "int x;\n". The map's keys are the bare names and its values the
      // files found through the local file system.
      LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(root.resolve(it), "int x;\n"))!!
    }
    val model = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel("test", true)
    val configuration = model.addConfiguration("app", "app")
    // Gives a settings model the gcc compiler with root as its working directory, a -D switch, and
    // the matching #define line. The command checks later look for both the switch and the define.
    val settings = { settings: OCCompilerSettings.ModifiableModel, define: String ->
      settings.setCompiler(GCCCompilerKind, File("/usr/bin/gcc"), root.toFile())
      settings.setCompilerSwitches(CidrCompilerSwitches(listOf("-D$define=1")))
      settings.setPreprocessorDefines(listOf("#define $define 1"))
    }
    // Configuration-level C++ settings, used by a.cpp and b.cpp, which are added without settings
    // of their own.
    settings(configuration.getLanguageCompilerSettings(CLanguageKind.CPP), "MODE")
    listOf("a.cpp", "b.cpp").forEach { configuration.addSource(sources.getValue(it), CLanguageKind.CPP) }
    // c.c gets its own settings model from addSource, so it ends up with a second define set,
    // TOOL.
    settings(configuration.addSource(sources.getValue("c.c"), CLanguageKind.C), "TOOL")
    // preCommit is called before commit.
    model.preCommit()
    model.commit()
    // the resolve context the user picks
    OCResolveContextSettings.getInstance(project).setSelectedConfiguration(OCWorkspace.getInstance(project).configurations.single())
    // The language engine's trees and symbol tables are not here: the file's tree is the engine's
    // plain C-family file, and the symbols count as loaded.
    (project as ComponentManagerImpl).registerServiceInstance(PsiManager::class.java, object : PsiManager(project) {
      override fun findFile(file: VirtualFile): PsiFile = ocFile(project, file)
    })
    // Reset in the finally block.
    FileSymbolTablesCache.forceSymbolsLoadedInTests(true)
    val provider = ClangLanguageServiceProvider.getProvider(project)!!
    val application = ApplicationManager.getApplication() as ComponentManagerImpl
    val target = dir.resolve("cdb.zip").toFile()
    var asked: String? = null
    application.registerServiceInstance(FileChooserFactory::class.java, object : FileChooserFactory() {
      override fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = object : FileSaverDialog() {
        override fun save(filename: String?): VirtualFileWrapper? {
          asked = filename
          // Returns the target while it does not exist and null once it does. The last step relies
          // on this: it creates the file first, so the dialog behaves as cancelled.
          return if (target.exists()) null else VirtualFileWrapper(target)
        }
      }
    })
    val action = ActionManager.getInstance().getAction("ClangdDumpIndexerCDB") as ClangdDumpIndexerCDB
    // A lambda, so each call builds a fresh event from the project context.
    val event = { AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project)) }
    try {
      // no started indexer: nothing is asked or written
      action.actionPerformed(event())
      assertEquals(null, asked)

      // The indexer setting and the clangd switch are both set before getOrStartIndexer; the
      // assertNotNull confirms an indexer was started.
      AdvancedSettings.setBoolean("clangd.use.indexer", true)
      ClangUtils.forceClangdOn(project)
      assertNotNull(provider.getOrStartIndexer())
      action.actionPerformed(event())
      assertEquals("compile_commands.zip", asked)
      ZipFile(target).use { zip ->
        val text = { name: String -> zip.getInputStream(zip.getEntry(name)).readBytes().toString(Charsets.UTF_8) }
        // one macros file per set of defines, numbered from 2 (file1 is the first file's default)
        val macrosFiles = zip.entries().toList().map { it.name }.filter { it != "compile_commands.json" }
        // Two define sets, MODE for a.cpp and b.cpp and TOOL for c.c, give exactly two macros
        // files, numbered 2 and 3.
        assertEquals(setOf("clion.macros.file2", "clion.macros.file3"), macrosFiles.toSet())
        val entries = JsonParser.parseString(text("compile_commands.json")).asJsonArray.map { it.asJsonObject }
        // The file paths must match the sources exactly, with none duplicated or missing.
        assertEquals(sources.values.map { it.path }.toSet(), entries.map { it["file"].asString }.toSet())
        for (entry in entries) {
          val file = entry["file"].asString
          val define = if (file.endsWith(".c")) "TOOL" else "MODE"
          // Splitting on single spaces turns the command into its arguments, which works because
          // no path here contains a space.
          val command = entry["command"].asString.split(" ")
          assertEquals(root.toString(), entry["directory"].asString)
          // Every command starts with the compiler path and then these four flags in this order,
          // and it ends with the source file itself.
          assertEquals(listOf("/usr/bin/gcc", "-nostdinc", "-nostdlib", "-nostdlibinc", "-ccc-no-implicit-pch-or-pth"), command.take(5))
          assertEquals(file, command.last())
          assertTrue("-D$define=1" in command, command.toString())
          // the command reads the macros file that holds its own defines
          val macros = command.single { it.startsWith("-imacros") }.removePrefix("-imacros")
          assertTrue(text(macros).contains("#define $define 1"), text(macros))
        }
      }

      // a cancelled dialog leaves the earlier archive as it was
      target.writeText("earlier")
      action.actionPerformed(event())
      assertEquals("earlier", target.readText())
    }
    finally {
      FileSymbolTablesCache.forceSymbolsLoadedInTests(false)
      // Puts back a default factory in place of the stub.
      application.registerServiceInstance(FileChooserFactory::class.java, FileChooserFactory())
      AdvancedSettings.setBoolean("clangd.use.indexer", false)
      System.clearProperty(ClangdLanguageServiceProvider.CLANGD_PATH)
      ClangUtils.forceClangdOff(project)
      // The indexer is stopped last, after clangd has been switched off.
      provider.stopIndexer()
    }
  }


  /** The engine's tree of a C-family file: its name, file and project; its kind and header test as the file type gives them. */
  private fun ocFile(project: Project, file: VirtualFile): OCFile =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCFile::class.java)) { self, m, args ->
      when {
        // Only this handful of methods gets real answers; the rest fall through to the cases
        // below.
        m.name == "getProject" -> project
        m.name == "getVirtualFile" -> file
        m.name == "getName" -> file.name
        m.name == "toString" -> file.path
        // Identity equality and hashing, so each proxy equals only itself when used as a key.
        m.name == "equals" -> self === args[0]
        m.name == "hashCode" -> System.identityHashCode(self)
        // Default interface methods run their own bodies through invokeDefault; a null args array
        // is replaced with an empty one.
        m.isDefault -> InvocationHandler.invokeDefault(self, m, *(args ?: emptyArray()))
        // Any other boolean method, such as a header test, answers false, and every remaining
        // method answers null.
        m.returnType == Boolean::class.javaPrimitiveType -> false
        else -> null
      }
    } as OCFile
}
