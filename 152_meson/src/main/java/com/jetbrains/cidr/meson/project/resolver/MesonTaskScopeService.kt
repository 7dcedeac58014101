package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.components.Service
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the work of Meson tasks in the project's scope, each kept under its task id until it ends, so that a task can
 * be cancelled by its id.
 */
@Service(Service.Level.PROJECT)
class MesonTaskScopeService(private val coroutineScope: CoroutineScope) {
  private val tasks = ConcurrentHashMap<ExternalSystemTaskId, Deferred<*>>()

  fun <T> start(id: ExternalSystemTaskId, block: suspend CoroutineScope.() -> T): Deferred<T> {
    val task = coroutineScope.async(block = block)
    tasks[id] = task
    task.invokeOnCompletion { tasks.remove(id, task) }
    return task
  }

  /**
   * False when no work of that task is running.
   */
  fun cancel(id: ExternalSystemTaskId): Boolean {
    val task = tasks.remove(id) ?: return false
    task.cancel()
    return true
  }
}
