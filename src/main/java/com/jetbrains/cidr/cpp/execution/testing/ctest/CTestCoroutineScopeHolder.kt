/*
 * Keeps a coroutine scope in a project-level service, so project code can get it through
 * getInstance and launch background work in it; the platform passes the scope to the constructor.
 */
package com.jetbrains.cidr.cpp.execution.testing.ctest

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
class CTestCoroutineScopeHolder(val coroutineScope: CoroutineScope) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): CTestCoroutineScopeHolder {
      return project.service<CTestCoroutineScopeHolder>()
    }
  }
}
