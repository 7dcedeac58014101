/*
 * Keeps the project's list of debug targets and which one is selected. The list is rebuilt on each
 * call from the run configurations. The selection is stored by name in the project properties and
 * resolved back to a target on each read, falling back to the native target.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

private const val DEBUG_TARGETS_KEY: String = "DEBUG_TARGETS_KEY"

@Service(Service.Level.PROJECT)
class DebugTargetService(val project: Project, val coroutineScope: CoroutineScope) : Disposable {
	override fun dispose() {}

	fun getTargetsFor(runConfiguration: RunConfiguration): List<DebugTarget> {
		// Only targets whose canRun accepts the configuration are returned, in the order
		// getTargetPlatforms builds them.
		return getTargetPlatforms().filter { it.canRun(runConfiguration) }
	}

	private fun getTargetPlatforms(): List<DebugTarget> {
		// toSet drops duplicate parameter objects, so each one yields a single GenericDebugTarget.
		val configurations =
			RunManager.getInstance(project).allConfigurationsList.mapNotNull { it as? DebugTargetParameters }.toSet()

		return buildList {
			add(NativeDebugTarget)
			configurations.forEach { add(GenericDebugTarget(it)) }
		}
	}

	// Loaded from the project properties on first access, persisted on change
	private var selectedDebugTargetName: String = ""
		get() {
			if (field == "") {
				field = PropertiesComponent.getInstance(this.project)
					.getValue(DEBUG_TARGETS_KEY, NativeDebugTarget.id)
			}

			return field
		}
		set(value) {
			if (field != value) {
				field = value
				PropertiesComponent.getInstance(this.project).setValue(DEBUG_TARGETS_KEY, value)
			}
		}

	/** Whether debug targets are turned on in the advanced settings. */
	val debugTargetsEnabled: Boolean
		get() = AdvancedSettings.getBoolean("clion.debug.targets.enabled")

	var selectedDebugTarget: DebugTarget
		get() {
			if (!AdvancedSettings.getBoolean("clion.debug.targets.enabled")) {
				return NativeDebugTarget
			}

			// A stored name that matches no current target, such as one from a removed run
			// configuration, falls back to the native target.
			return getTargetPlatforms().find { it.id == this.selectedDebugTargetName } ?: NativeDebugTarget
		}
		set(value) {
			this.selectedDebugTargetName = value.id
		}
}
