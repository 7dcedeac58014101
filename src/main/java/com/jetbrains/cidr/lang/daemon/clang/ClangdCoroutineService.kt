package com.jetbrains.cidr.lang.daemon.clang

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * The coroutine scope and disposable parent of the project's clangd work (the project scan and its
 * listeners): both end with the project.
 */
@Service(Service.Level.PROJECT)
class ClangdCoroutineService(val coroutineScope: CoroutineScope) : Disposable {
  override fun dispose() {
    coroutineScope.cancel()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ClangdCoroutineService = project.service()
  }
}
