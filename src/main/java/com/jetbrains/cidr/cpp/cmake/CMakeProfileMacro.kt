/*
 * Base class for macros that resolve against a toolchain environment. The IDE-facing
 * expand(DataContext) takes the project and the CPPEnvironment from the data context and passes
 * both to the subclass's expand(project, environment). The name and description are fixed at
 * construction.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.ide.macro.Macro
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

abstract class CMakeProfileMacro(private val macroName: String, private val macroDescription: String) : Macro() {
    override fun getName(): String = macroName

    override fun getDescription(): String = macroDescription

    /**
     * If either the project or the environment is missing, this returns an empty string instead of
     * null, so subclasses only ever run with both present.
     */
    override fun expand(dataContext: DataContext): String? {
        return dataContext.getData(CommonDataKeys.PROJECT)?.let { project ->
            dataContext.getData(CPPEnvironment.KEY)?.let { environment ->
                expand(project, environment)
            } ?: ""
        } ?: ""
    }

    abstract fun expand(project: Project, environment: CPPEnvironment): String
}
