/*
 * Supplies project task contexts by delegating unchanged to the inherited default, and declares a
 * typed key under which a string-to-string map of additional arguments can be attached.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.task.ProjectTaskContext
import com.jetbrains.cidr.execution.CidrProjectTaskContextProvider
import kotlin.jvm.JvmField

class AppCodeProjectTaskContextProvider : CidrProjectTaskContextProvider {
  override fun createContext(project: Project, dataContext: DataContext): ProjectTaskContext {
    return super.createContext(project, dataContext)
  }

  companion object {
    @JvmField
    val ADDITIONAL_ARGUMENTS = Key<Map<String, String>>("AppCode task additional arguments")
  }
}
