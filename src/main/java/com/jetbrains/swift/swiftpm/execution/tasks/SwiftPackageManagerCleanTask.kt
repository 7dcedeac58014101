/*
 * Represents a clean of the whole Swift package, identified only by its project; the clean runner
 * accepts it because it is a CidrCleanTask.
 */
package com.jetbrains.swift.swiftpm.execution.tasks

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.intellij.task.impl.AbstractProjectTask
import com.jetbrains.cidr.CidrExecutionBundle
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import com.jetbrains.swift.swiftpm.SwiftPackageManagerConstants

class SwiftPackageManagerCleanTask(val project: Project) : AbstractProjectTask(), CidrCleanTask {
    override fun getBuildConfiguration(): CidrBuildConfiguration {
        // A new anonymous configuration is created on each call, tagged with the package manager's
        // external source.
        return object : CidrBuildConfiguration {
            /**
             * Read from the project on every access, so it follows a project rename.
             */
            override val name: String
                get() = project.name

            override fun getExternalSource(): ProjectModelExternalSource =
                SwiftPackageManagerConstants.EXTERNAL_SOURCE
        }
    }

    override fun getPresentableName(): String {
        return CidrExecutionBundle.message("build.clean")
    }
}
