/*
 * Tracks cancellation of external system tasks by giving each started task a Disposable registered
 * under its project, held in a map keyed by task. start creates and maps the disposable, cancel
 * disposes it but leaves it mapped, isCancelled and checkCancelled read its disposed flag, and
 * finish removes and disposes it. Disposing the project also disposes registered entries, which
 * then read as cancelled.
 */
package com.jetbrains.cidr.external.system.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import com.intellij.util.containers.ContainerUtil

import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean

@Service
class ExternalTaskDisposableCancellationService {

  /**
   * Values are weakly held, so an entry can vanish once nothing else references its disposable;
   * isCancelled then returns false.
   */
  private val taskToDisposable: ConcurrentMap<ExternalSystemTaskId, IsDisposable> = ContainerUtil.createConcurrentWeakValueMap()

  @Synchronized
  fun start(task: ExternalSystemTaskId): Disposable? {
    val project = task.findProject()
    // Running inside a read action lets the disposed check and the registration under the project
    // happen together.
    val disposable: IsDisposable? = runReadAction {
      project?.takeUnless { it.isDisposed }?.let {
        IsDisposable(task.toString()).also { disposable -> Disposer.register(it, disposable) }
      }
    }
    // A missing or already disposed project yields null, and nothing is mapped.
    if (disposable == null) return null
    // If the task is already mapped, the earlier disposable stays in the map, while the new one is
    // still registered and returned.
    taskToDisposable.putIfAbsent(task, disposable)
    return disposable
  }

  @Synchronized
  fun finish(task: ExternalSystemTaskId) {
    // Finishing an unknown task does nothing.
    val disposable = taskToDisposable.remove(task) ?: return
    Disposer.dispose(disposable)
  }

  @Synchronized
  fun cancel(task: ExternalSystemTaskId): Boolean {
    // The entry stays mapped after disposing, so isCancelled reports true for this task
    // until finish.
    val disposable = taskToDisposable[task] ?: return false
    Disposer.dispose(disposable)
    return true
  }

  @Synchronized
  fun isCancelled(task: ExternalSystemTaskId): Boolean {
    // An unmapped task counts as not cancelled.
    return taskToDisposable[task]?.isDisposed ?: return false
  }

  @Throws(ProcessCanceledException::class)
  fun checkCancelled(task: ExternalSystemTaskId) {
    if (isCancelled(task)) {
      throw ProcessCanceledException()
    }
  }

  @Synchronized
  fun findDisposable(task: ExternalSystemTaskId): Disposable? {
    return taskToDisposable[task]
  }

  /**
   * Disposing only sets a flag, and toString shows the task's string.
   */
  private class IsDisposable(val name: String?) : Disposable {
    private val myDisposed = AtomicBoolean()
    val isDisposed: Boolean
      get() = myDisposed.get()

    private fun setDisposed(value: Boolean) {
      myDisposed.set(value)
    }

    override fun dispose() {
      setDisposed(true)
    }

    override fun toString(): String {
      return name ?: super.toString()
    }
  }

  companion object {
    fun getInstance(): ExternalTaskDisposableCancellationService {
      return service()
    }
  }
}
