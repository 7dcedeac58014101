package com.jetbrains.cidr.cpp.cmake.actions.newFile

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.actions.newFile.NewFileTarget
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import java.io.File
import javax.swing.JComponent
import javax.swing.JTextArea

/**
 * Adds new files to the CMake targets of the project: a file goes into the source list of the
 * target's add_executable/add_library command, in the CMake file that declares the target.
 */
class CMakeNewFileHandler(private val project: Project) : NewFileHandler<CMakeNewFileHandler.CMakeNewFileTarget> {

  /** The targets that build something (not utility targets) and whose command is found in a CMake file of the project. */
  override val targets: List<CMakeNewFileTarget> by lazy {
    val cmakeFiles = CMakeWorkspace.getInstance(project).cMakeDependencyFiles
    CMakeWorkspace.getInstance(project).modelTargets
      .filter { target -> target.buildConfigurations.any { it.targetType != CMakeConfiguration.TargetType.UTILITY } }
      .mapNotNull { target ->
        cmakeFiles.firstOrNull { it.isFile && findCommand(it.readText(), target.name) != null }?.let { CMakeNewFileTarget(target, it) }
      }
  }

  /** The targets with a source in the file's directory or above it, the nearest first. */
  override fun bestTargets(directory: VirtualFile?, filePath: String): List<CMakeNewFileTarget> {
    val fileDir = File(directory?.path ?: File(filePath).parent ?: return emptyList()).canonicalFile
    return targets
      .map { it to it.distanceTo(fileDir) }
      .filter { it.second != null }
      .sortedBy { it.second }
      .map { it.first }
  }

  override fun handleNewTargetFiles(targets: List<CMakeNewFileTarget>, files: List<VirtualFile>) {
    for (target in targets) {
      target.addFiles(files)
    }
  }

  override fun createPreviewComponent(): JComponent = JTextArea().apply { isEditable = false }

  /** Shows the command that declares the focused target. */
  override fun updatePreviewComponent(component: JComponent, target: CMakeNewFileTarget?) {
    (component as JTextArea).text = target?.let { t ->
      val text = t.cmakeFile.readText()
      findCommand(text, t.target.name)?.let { text.substring(it) }
    } ?: ""
  }

  class CMakeNewFileTarget(val target: CMakeTarget, val cmakeFile: File) : NewFileTarget {
    /** How many directories up from [dir] the nearest source of the target is; null when there is none there or below. */
    fun distanceTo(dir: File): Int? {
      val sourcePaths = target.buildConfigurations.flatMap { configuration -> configuration.sources.map { it.canonicalPath } }
      var current: File? = dir
      var distance = 0
      while (current != null) {
        val prefix = current.path.trimEnd(File.separatorChar) + File.separator
        if (sourcePaths.any { it.startsWith(prefix) }) return distance
        current = current.parentFile
        distance++
      }
      return null
    }

    /**
     * Inserts the files, relative to the CMake file's directory, before the closing parenthesis of
     * the target's command; false when the command is no longer in the file.
     */
    override fun addFiles(files: List<VirtualFile>): Boolean {
      val text = cmakeFile.readText()
      val command = findCommand(text, target.name) ?: return false
      val baseDir = cmakeFile.parentFile.toPath()
      val paths = files.joinToString("") { " " + baseDir.relativize(File(it.path).toPath()).toString().replace(File.separatorChar, '/') }
      cmakeFile.writeText(text.substring(0, command.last) + paths + text.substring(command.last))
      LocalFileSystem.getInstance().refreshAndFindFileByIoFile(cmakeFile)
      return true
    }

    override fun getAdditionalInfo(): String = cmakeFile.path

    override fun toString(): String = target.name
  }

  companion object {
    /** The range of the add_executable/add_library command of the named target, up to and with its closing parenthesis. */
    private fun findCommand(text: String, targetName: String): IntRange? {
      val command = Regex("""\b(add_executable|add_library)\s*\(\s*${Regex.escape(targetName)}(?=[\s)])""", RegexOption.IGNORE_CASE)
      val match = command.find(text) ?: return null
      val close = text.indexOf(')', match.range.last + 1)
      return if (close < 0) null else match.range.first..close
    }
  }
}
