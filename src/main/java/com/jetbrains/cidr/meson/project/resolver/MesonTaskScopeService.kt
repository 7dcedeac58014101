package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.components.Service
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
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
    // kept under its id before it runs, so that a cancel that comes as soon as it runs finds it
    val task = coroutineScope.async(start = CoroutineStart.LAZY, block = block)
    tasks[id] = task
    task.invokeOnCompletion { tasks.remove(id, task) }
    task.start()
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
