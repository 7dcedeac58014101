package com.jetbrains.cidr.execution

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

/**
 * The debugger's coroutines of a project: each piece of a debug session gets a scope of its own, a child of the
 * project's, cancelled when that piece is disposed.
 */
@Service(Service.Level.PROJECT)
class CidrDebuggerPluginService(private val project: Project, private val coroutineScope: CoroutineScope) {
  fun createDebugProcessScope(disposable: Disposable, name: String): CoroutineScope {
    val scope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job) + CoroutineName(name))
    Disposer.register(disposable) { scope.cancel() }
    return scope
  }
}
