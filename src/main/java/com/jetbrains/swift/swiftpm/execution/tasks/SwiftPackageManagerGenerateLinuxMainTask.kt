/*
 * Describes an incremental build task, presented as generating LinuxMain, for a single module with
 * neither dependent modules nor runtime dependencies included.
 */
package com.jetbrains.swift.swiftpm.execution.tasks

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.task.ModuleBuildTask
import com.intellij.task.impl.AbstractProjectTask
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle

class SwiftPackageManagerGenerateLinuxMainTask(private val myModule: Module) : AbstractProjectTask(), ModuleBuildTask {
    /**
     * Uses the project's first module; a project with no modules makes this index throw.
     */
    constructor(project: Project) : this(ModuleManager.getInstance(project).modules[0])

    override fun getModule(): Module {
        return myModule
    }

    override fun getPresentableName(): String {
        return SwiftPackageManagerBundle.message("generate.linux.main")
    }

    /**
     * Because the task reports itself as incremental,
     * SwiftPackageManagerBuildTaskRunner.expandTask does not prepend a clean task.
     */
    override fun isIncrementalBuild(): Boolean {
        return true
    }

    override fun isIncludeDependentModules(): Boolean {
        return false
    }

    override fun isIncludeRuntimeDependencies(): Boolean {
        return false
    }
}
