/*
 * Builds a plain-text report of the compiler settings used for one file and opens it in an editor
 * tab. The action is enabled whenever a project and a virtual file are in context. When run,
 * findContext picks the file's resolve configuration and declared language. compilerInfoText then
 * renders the collected data section by section, and subclasses can add text at the end through
 * appendAdditionalCompilerInfo.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.CidrProjectModelBundle

/**
 * Shows the effective compiler settings of the file in the editor: its resolve configuration, language, compiler,
 * switches, defines, features, implicit includes and header search roots.
 */
open class ShowCompilerInfoForFile : AnAction(), DumbAware {
  /** The file, and the configuration and language it is compiled with. */
  data class Context(
    val project: Project,
    val configuration: OCResolveConfiguration,
    val kind: OCLanguageKind,
    val file: VirtualFile,
  )

  data class HeaderSearchPath(val type: String, val user: Boolean, val path: String)

  data class CompilerInfoForFileData(
    val fileName: String,
    val resolveConfigurationName: String,
    val languageKind: String,
    val compilerKind: String,
    val compiler: String?,
    val rawSwitches: List<String>?,
    val definitions: List<String>,
    val features: Map<String, String>,
    val implicitIncludes: List<String>,
    val headerSearchPaths: List<HeaderSearchPath>,
  )

  /**
   * Update runs on a background thread; it only reads the data context.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // No configuration check happens here, so actionPerformed must still handle a file no
    // configuration compiles.
    e.presentation.isEnabled = e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val context = findContext(project, file)
    if (context == null) {
      // Shown instead of a report when findContext gives null, naming the file in the message.
      Messages.showMessageDialog(project, CidrProjectModelBundle.message("show.compiler.info.no.configuration", file.name),
                                 CidrProjectModelBundle.message("show.compiler.info.title"), Messages.getInformationIcon())
      return
    }
    val text = compilerInfoText(context)
    // The report is an in-memory file named after the source, so "a.cpp" opens as
    // "a.cpp-compiler-info.txt" and nothing is written to disk; true focuses the new tab.
    FileEditorManager.getInstance(project).openFile(LightVirtualFile("${file.name}-compiler-info.txt", null, text), true)
  }

  /**
   * The configuration the file is resolved with (the preselected one, else the first that compiles it) and its declared
   * language; null when the workspace has none for it.
   */
  fun findContext(project: Project, file: VirtualFile): Context? {
    // The preselected configuration wins; an empty list from getConfigurationsForFile makes the
    // context null.
    val configuration = OCResolveConfigurations.getPreselectedConfiguration(file, project)
                        ?: OCWorkspace.getInstance(project).getConfigurationsForFile(file).firstOrNull()
                        ?: return null
    // A configuration that declares no language kind for the file also yields null, so the dialog
    // is shown.
    val kind = configuration.getDeclaredLanguageKind(file) ?: return null
    return Context(project, configuration, kind, file)
  }

  fun compilerInfoText(context: Context): String {
    val data = collectCompilerInfo(context)
    val builder = StringBuilder()
    builder.append("File: ").append(data.fileName).append("\n")
    builder.append("Resolve configuration: ").append(data.resolveConfigurationName).append("\n")
    builder.append("Language: ").append(data.languageKind).append("\n")
    builder.append("Compiler kind: ").append(data.compilerKind).append("\n")
    // A null compiler prints an empty value after the label.
    builder.append("Compiler: ").append(data.compiler ?: "").append("\n")
    // Switches are joined by single spaces, so ["-O2", "-Wall"] prints "Switches: -O2 -Wall".
    builder.append("Switches: ").append(data.rawSwitches?.joinToString(" ") ?: "").append("\n")
    appendSection(builder, "Defines", data.definitions)
    appendSection(builder, "Features", data.features.map { (name, value) -> "$name = $value" })
    appendSection(builder, "Implicit includes", data.implicitIncludes)
    // A path p of type t marked as user prints "p (t, user)"; without the user flag it prints "p
    // (t)".
    appendSection(builder, "Header search paths", data.headerSearchPaths.map { "${it.path} (${it.type}${if (it.user) ", user" else ""})" })
    // Runs after every built-in section, so anything a subclass adds lands at the end of the
    // report.
    appendAdditionalCompilerInfo(builder, context)
    return builder.toString()
  }

  /**
   * Writes the title line, then each entry indented by two spaces; an empty list leaves only the
   * title.
   */
  private fun appendSection(builder: StringBuilder, title: String, lines: List<String>) {
    builder.append(title).append(":\n")
    lines.forEach { builder.append("  ").append(it).append("\n") }
  }

  /** What a compiler kind adds to the report. */
  protected open fun appendAdditionalCompilerInfo(builder: StringBuilder, context: Context) {
  }
}
