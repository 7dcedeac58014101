// Stand-in for the host platform's debug profile type: a kind of debugger the user configures in a debug profile.
package com.intellij.cidr.debugger.profiles

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Panel
import com.jetbrains.cidr.execution.CidrLauncher
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import javax.swing.Icon

interface CidrDebugProfileType<S : Any> {
  val id: String
  val name: String
  val defaultDebugProfileName: String
  val tileIcon: Icon
  val listIcon: Icon

  fun createDefaultState(): S

  fun createEmptyState(): S

  fun getSerializer(): CidrDebugProfileSerializer<S>

  fun createDriverConfiguration(project: Project,
                                profile: CidrDebugProfile<S>,
                                isElevated: Boolean,
                                isEmulateTerminal: Boolean,
                                environment: CidrToolEnvironment): DebuggerDriverConfiguration

  fun createDriverConfigurationForAttach(project: Project,
                                         profile: CidrDebugProfile<S>,
                                         isElevated: Boolean,
                                         environment: CidrToolEnvironment): DebuggerDriverConfiguration?

  fun getJsonSchema(): String

  fun buildSettingsUi(project: Project,
                      state: S,
                      panel: Panel,
                      disposable: Disposable,
                      integratedPanels: MutableList<DialogPanel>,
                      openInJsonRow: (Panel) -> Unit)

  fun getWarning(project: Project, profile: CidrDebugProfile<S>, launcher: CidrLauncher?, environment: CidrToolEnvironment?): Warning?
}

/** A debug profile: its name and the state of its type. */
class CidrDebugProfile<S : Any>(val name: String, val state: S)

/** Why a debug profile cannot be used as it is. */
sealed class Warning(val message: String) {
  /** The profile cannot work in the chosen environment. */
  class Incompatible(message: String) : Warning(message)

  /** The profile's settings are incomplete or wrong. */
  class Misconfigured(message: String) : Warning(message)
}
