package com.jetbrains.clangFormat

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * The coroutine scope and disposable parent of the project's clang-format work: both end with the project.
 */
@Service(Service.Level.PROJECT)
class ClangFormatCoroutineScope(val coroutineScope: CoroutineScope) : Disposable {
  override fun dispose() {
    coroutineScope.cancel()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ClangFormatCoroutineScope = project.service()

    suspend fun getInstanceAsync(project: Project): ClangFormatCoroutineScope = project.serviceAsync()
  }
}
