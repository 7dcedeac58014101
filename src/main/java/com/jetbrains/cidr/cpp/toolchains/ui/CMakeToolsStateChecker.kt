package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.HyperlinkLabel
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsPanel
import com.jetbrains.cidr.cpp.toolchains.Checker
import com.jetbrains.cidr.cpp.toolchains.DevEnvironment
import com.jetbrains.cidr.external.tool.HeuristicDetector
import com.jetbrains.cidr.lang.CLanguageKind
import javax.swing.Icon

/**
 * Finds the build tool and the C and C++ compilers a toolchain uses when its fields are left
 * empty, and shows them as the fields' hints.
 */
class CMakeToolsStateChecker(private val label: HyperlinkLabel,
                             private val make: ComboBox<Any>,
                             private val cCompiler: ComboBox<Any>,
                             private val cxxCompiler: ComboBox<Any>,
                             private val panel: ToolchainPanel) : Checker<CMakeToolsState>("cmake tools checker") {
  override fun prepareOnAWT(): CMakeToolsState {
    val toolchain = CPPToolchainsPanel.createTemplateToolchain()
    panel.apply(toolchain)
    return CMakeToolsState(toolchain, CPPEnvironment(toolchain), make, cCompiler, cxxCompiler).also { it.prepareOnAWT() }
  }

  /**
   * The tool set's make, and the compilers the toolchain would pick by name, looked up on the
   * PATH; remote tool sets are not searched here.
   */
  override fun runInBackground(state: CMakeToolsState) {
    val environment = state.environment ?: return
    val makePath = environment.make?.executablePath
    if (environment.toolSet.kind.isRemoteLike) {
      state.devEnvironment = DevEnvironment(makePath, null, null)
      return
    }
    val project = ProjectManager.getInstance().defaultProject
    fun compiler(kind: CLanguageKind): String? {
      val name = HeuristicDetector.detectCompiler(project, environment, kind).first.toString()
      return PathEnvironmentVariableUtil.findInPath(name)?.path
    }
    state.devEnvironment = DevEnvironment(makePath, compiler(CLanguageKind.C), compiler(CLanguageKind.CPP))
  }

  override fun applyOnAWT(state: CMakeToolsState) {
    state.applyOnAWT()
  }

  override fun setProgressIcon(icon: Icon?) {
    label.icon = icon
  }
}
