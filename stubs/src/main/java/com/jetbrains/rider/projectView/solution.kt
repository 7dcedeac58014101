// Stand-in for the host's rider project-to-solution binding: one solution model per project.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution
import java.util.Collections
import java.util.WeakHashMap

private val solutions: MutableMap<Project, Solution> = Collections.synchronizedMap(WeakHashMap())

val Project.solution: Solution
  get() = solutions.getOrPut(this) { Solution() }
