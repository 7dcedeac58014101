/*
 * Runs as a headless command-line starter that builds caches for every Xcode project found
 * directly inside a directory and writes them to a target directory. premain parses the arguments,
 * picks a Task and runs its configure step; main then either dumps cache info or calls buildCache,
 * and afterwards exits the application or the JVM. buildCache sets global Xcode, header-symbol and
 * SourceKit options, then loads, processes and disposes the projects one at a time in name order,
 * each opened with symbol-table building switched off.
 */
package com.jetbrains.swift

import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings
import com.jetbrains.swift.sourcekitd.SourceKitRequestExecutor
import java.io.File

class AppCodeCacheBuilder : ApplicationStarter {
  override fun getCommandName(): String = "buildAppcodeCache"

  private lateinit var myProjectDirectory: String
  private lateinit var myTargetPath: String
  private lateinit var task: Task

  override fun premain(args: List<String>) {
    // Index 0 is not read; a missing directory or target argument throws
    // IndexOutOfBoundsException.
    myProjectDirectory = args[1]
    myTargetPath = args[2]
    // A missing fourth argument and an unknown name both give BuildAll: "resolve" gives
    // BuildResolveCache, while "foo" prints a warning and gives BuildAll.
    task = args.getOrNull(3)?.let {
      when(it) {
        "module" -> BuildModuleCache
        "resolve" -> BuildResolveCache
        "cache-info" -> CacheInfo
        "all" -> BuildAll
        else -> {
          println("Unknown task name $it; building all caches")
          BuildAll
        }
      }
    } ?: BuildAll

    task.configure()
    println("starting app...")
  }

  override fun main(args: Array<String>) {
    try {
      // task is only assigned in premain, so premain must run before main or this read of the
      // lateinit property throws.
      when (task) {
        is CacheInfo -> {
          CacheInfo.dumpInfo(myTargetPath)
        }
        else -> {
          buildCache()
        }
      }

      println("finish cache building!\nCheckout cache here: $myTargetPath")
      ApplicationManagerEx.getApplicationEx().exit(true, true)
    } catch (e: Throwable) {
      System.err.println("cache building failed!")
      e.printStackTrace()
      // Any failure, whether in dumping info or in any project, ends the JVM with status -1 and
      // skips the remaining projects.
      System.exit(-1)
      throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.") // Should not be here
    }
  }

  private fun buildCache() {
    val application = ApplicationManagerEx.getApplicationEx()

    XcodeMetaData.setEffectivePlatformEnabled(true)
    XcodeMetaData.setEffectivePlatformForceAll(true)
    OCInclusionContextUtil.setBuildHeaderSymbolsForAllConfigurations(true)
    XCUnloadedResolveContextsSettings.overrideSettings(XCUnloadedResolveContextsSettings.Holder(
        XCUnloadedResolveContextsSettings.Sdk.SIMULATOR_DEVICE, false), application)
    SourceKitRequestExecutor.setRequestTimeoutMs(90000)
    val projectIoDir = File(myProjectDirectory)
    val projectsDir = VfsUtil.findFileByIoFile(projectIoDir, true)
                      ?: throw RuntimeException("failed to load project: $projectIoDir")
    val targetPath = File(myTargetPath)

    // Synchronous, recursive refresh, so the children read below match what is on disk now.
    VfsUtil.markDirtyAndRefresh(false, true, true, projectsDir)

    val projects = projectsDir.children
        .filter { it.name.endsWith(".xcodeproj") }
        .sortedBy { it.nameWithoutExtension } // deterministic order

    println("Found projects:")
    projects.forEach { println("  ${it.name}") }
    println()

    // Only one project is open at a time, because each is disposed before the next one is loaded.
    projects.forEach { projectDir ->
      println("loading project ${projectDir.name}...")
      val project = loadProjectWithoutSymbols(projectDir)
      task.buildCache(targetPath, project)
      ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    }
  }

  private fun loadProjectWithoutSymbols(projectFile: VirtualFile): Project {
    // These switches hold only while the project opens; the finally block resets them to false and
    // null even when opening fails, while the forced symbols-loaded flag stays set.
    System.setProperty("idea.force.dumb.queue.tasks", "true")
    FileSymbolTablesCache.setShouldBuildTablesInTests(FileSymbolTablesCache.SymbolsProperties.NO_SYMBOLS)

    try {
      val path = projectFile.toNioPath()
      val project = ProjectUtil.openOrImport(path) ?: throw RuntimeException("failed to load project: ${projectFile.path}")
      UIUtil.dispatchAllInvocationEvents()
      FileSymbolTablesCache.forceSymbolsLoadedInTests(true)

      return project
    } finally {
      System.setProperty("idea.force.dumb.queue.tasks", "false")
      FileSymbolTablesCache.setShouldBuildTablesInTests(null)
    }
  }
}
