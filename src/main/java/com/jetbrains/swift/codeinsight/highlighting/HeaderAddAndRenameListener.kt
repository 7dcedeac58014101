/*
 * Keeps Xcode header map (.hmap) files in step with header files that are renamed or moved, and
 * signals when headers are created or copied. after() passes each event batch to a coroutine on
 * GlobalScope. For renames and moves, patchHeaderMaps gathers the OBJROOT directories of the
 * workspace configurations, finds the .hmap files beneath them and runs the external patch_hmap
 * tool once per file. Creates and copies only bump the shared newHeaderTracker. Tests can record
 * the launched jobs with setTrackJobs and await them with waitToComplete.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.DefaultModificationTracker
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.FileCollectionFactory
import com.jetbrains.cidr.OCPathManager
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.TestOnly

class HeaderAddAndRenameListener(private val project: Project, private val newHeaderTracker: DefaultModificationTracker) : BulkFileListener {

  companion object {
    /**
     * Stays null unless tests enable tracking; a copy-on-write list lets after() add jobs while
     * waitToComplete iterates.
     */
    private var lastJobs: MutableList<Job>? = null

    @NonNls
    private const val DYLD_FRAMEWORK_PATH = "DYLD_FRAMEWORK_PATH"

    @TestOnly
    fun setTrackJobs(enabled: Boolean) {
      lastJobs = if (enabled) CopyOnWriteArrayList() else null
    }

    @TestOnly
    suspend fun waitToComplete() {
      lastJobs?.forEach { it.join() }
    }

    /**
     * "-" stands in for an absent old key or parent; a move passes the unchanged current name as
     * oldKey.
     */
    fun patchHeaderMap(path: String, oldKey: String?, oldParent: VirtualFile?, newFile: VirtualFile) {
      val patchHmap = OCPathManager.getBinFile("patch_hmap")
      val cl = GeneralCommandLine(patchHmap.absolutePath,
                                  path,
                                  oldKey ?: "-",
                                  oldParent?.path ?: "-",
                                  newFile.name,
                                  newFile.parent.path)
      // The three Xcode bundle framework directories are joined with colons so the tool's dynamic
      // loader can find Xcode's frameworks.
      cl.environment[DYLD_FRAMEWORK_PATH] = Xcode.getApplicationContentsSubFilePath(
      "SharedFrameworks") + ":" + Xcode.getApplicationContentsSubFilePath(
      "Frameworks") + ":" + Xcode.getApplicationContentsSubFilePath("PlugIns/Xcode3Core.ideplugin/Contents/Frameworks")
      val result = ExecUtil.execAndGetOutput(cl)
      // A failure is only logged, so the remaining hmaps are still patched.
      if (result.exitCode != 0) {
        SwiftSourceKitHighlightingPass.LOG.error("$cl\nstderr: ${result.stderr}")
      }
    }
  }

  override fun after(events: MutableList<out VFileEvent>) {
    // The events are read later on another thread, so after() returns without waiting for any
    // patching.
    val job = GlobalScope.launch {
      events
        .filterIsInstance<VFilePropertyChangeEvent>()
        .filter { it.propertyName == VirtualFile.PROP_NAME && it.oldValue != it.newValue && isHeader(it.file.name, it.file.isDirectory) }
        .forEach { patchHeaderMaps(project, it.oldValue as String, it.file.parent, it.file) }
      events
        .filterIsInstance<VFileMoveEvent>()
        .filter { isHeader(it.file.name, it.file.isDirectory) }
        .forEach { patchHeaderMaps(project, it.file.name, it.oldParent, it.file) }
      // The tracker is incremented at most once per batch, however many headers were created or
      // copied.
      if (
      events.any {
        when (it) {
          is VFileCreateEvent -> isHeader(it.childName, it.isDirectory)
          is VFileCopyEvent -> isHeader(it.file.name, it.file.isDirectory)
          else -> false
        }
      }) {
        newHeaderTracker.incModificationCount()
      }
    }
    lastJobs?.add(job)
  }

  private fun isHeader(fileName: String, isDirectory: Boolean): Boolean = !isDirectory && OCFileTypeHelpers.isHeaderFile(fileName)

  // Patches every header map found under the OBJROOT of each configuration
  private fun patchHeaderMaps(project: Project, oldKey: String?, oldParent: VirtualFile?, newFile: VirtualFile) {
    // A read action guards the workspace model. The canonical set merges configurations that share
    // an OBJROOT, and configurations without build settings or OBJROOT are dropped.
    val roots = runReadAction { OCWorkspace.getInstance(project).configurations.mapNotNullTo(FileCollectionFactory.createCanonicalFileSet()) { XcodeMetaData.getBuildSettings(it)?.getBuildSetting("OBJROOT")?.absoluteFile } }
    CollectionFactory.createFilePathSet().apply {
      // The path set drops duplicates from overlapping roots, so each .hmap is patched once.
      roots.forEach { root -> FileUtil.findFilesByMask(Pattern.compile(""".*\.hmap"""), root).mapTo(this) { it.absolutePath } }
    }.forEach { patchHeaderMap(it, oldKey, oldParent, newFile) }
  }
}
