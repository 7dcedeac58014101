// Stand-in for the host profiler's BaseCallStackElement: one call of a sampled stack.
package com.intellij.profiler.api

import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement

abstract class BaseCallStackElement {
  abstract fun fullName(): String

  open fun isNavigatable(): Boolean = false

  /** The source elements of the call; empty when none is found. */
  open fun calcNavigatables(project: Project): Array<NavigatablePsiElement> = emptyArray()

  override fun toString(): String = fullName()
}
