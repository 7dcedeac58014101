/*
 * Adapts the CLion compile-resolve-configuration runner to a Meson workspace. The project
 * directory and the readiness check come from the project's MesonWorkspace instance. The
 * environment is built for the toolchain fixed at construction, and a null toolchainName is passed
 * straight to createEnvironment.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.jetbrains.cidr.cpp.execution.build.runners.CLionCompileResolveConfigurationTaskRunner
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.meson.getID
import java.nio.file.Path

class MesonProjectBuildFilesRunner(
		val toolchainName: String? = null,
) : CLionCompileResolveConfigurationTaskRunner() {

	override fun projectDir(project: Project): Path = MesonWorkspace.getInstance(project).projectPath

	override fun canRun(project: Project): Boolean = MesonWorkspace.getInstance(project).isInitialized

	override fun environment(project: Project, configuration: OCResolveConfiguration): CPPEnvironment {
		// Constructs a new MesonWorkspace rather than calling getInstance as projectDir and canRun
		// do. The configuration argument is not used.
		val workspace = MesonWorkspace(project)
		return workspace.createEnvironment(toolchainName)
	}

	override fun externalSource(project: Project): ProjectModelExternalSource = externalSource;

	companion object {
		/**
		 * One object is shared by all runners, and its name and id are read from getID() on every
		 * call.
		 */
		private val externalSource = object : ProjectModelExternalSource {
			override fun getDisplayName() = getID().readableName
			override fun getId() = getID().id
		}
	}
}
