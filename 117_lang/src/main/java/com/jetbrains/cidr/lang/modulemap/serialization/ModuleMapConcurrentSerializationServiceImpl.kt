/*
 * Serializes and deserializes module map packs in parallel. Both public methods fetch the
 * low-level service, wrap it in a per-pack processor and pass the pack list to
 * `executeParallelWithProgress`. That method places the items in one queue and one counter shared
 * by all workers, and moves the indicator fraction from 0 to 1. `executeParallel` asks the
 * provider for a worker per executor thread and submits each worker that has work as a
 * non-blocking read action. It then waits for all submitted workers.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.symbols.symtable.building.OCBuildingActivityExecutionService
import com.jetbrains.cidr.lang.symbols.symtable.building.RestartableWorker
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.CancellablePromise

internal class ModuleMapConcurrentSerializationServiceImpl : ModuleMapConcurrentSerializationService {
  private val mySerializerPool: ModuleMapSerializerPool = ModuleMapSerializerPool()

  override fun serialize(serializationPacks: List<ModuleMapSerializationPack>, indicator: ProgressIndicator, disposableParent: Disposable) {
    val service = ModuleMapLowLevelSerializationService.getInstance()
    executeParallelWithProgress(indicator, serializationPacks, disposableParent, SerializePackProcessor(service))
  }

  override fun deserialize(
    deserializationPacks: List<ModuleMapInitialDeserializationPack>,
    indicator: ProgressIndicator,
    disposableParent: Disposable,
    processor: (ModuleMapInitialDeserializationPack, ModuleMapBundledSerializationData, ModuleMapProjectSerializedData) -> Unit) {

    val service = ModuleMapLowLevelSerializationService.getInstance()
    executeParallelWithProgress(indicator, deserializationPacks, disposableParent, DeserializePackProcessor(service, processor))

  }

  /**
   * The queue, counter and total are shared by every worker the provider creates, so progress is
   * measured against the full item count. The fraction is set to 1 only if waiting returns without
   * throwing.
   */
  private fun <T, R> executeParallelWithProgress(indicator: ProgressIndicator, items: Collection<T>, disposableParent: Disposable,
                                                 processor: (T, ModuleMapSerializer) -> R) {
    val itemsQueue = ArrayDeque(items)
    val total = items.size
    val counter = AtomicInteger(0)
    indicator.fraction = 0.0

    executeParallel(indicator, disposableParent, ParallelWorkerProvider(this, itemsQueue, processor, indicator, counter, total))
    indicator.fraction = 1.0
  }

  private fun executeParallel(indicator: ProgressIndicator, disposableParent: Disposable, workerProvider: () -> RestartableWorker<*>) {
    val executionService = OCBuildingActivityExecutionService.getInstance()
    val executor = executionService.executor
    val futures = mutableListOf<CancellablePromise<*>>()
    // one worker per thread; workers without items are not submitted
    for (i in 0 until executionService.threadCount) {
      val worker = workerProvider()
      val promise =
        if (!worker.hasNextItem()) null
        else ReadAction.nonBlocking(worker).expireWith(disposableParent).wrapProgress(indicator).submit(executor)
      if (promise != null) {
        futures += promise
      }
    }

    // Futures are awaited in submission order. A worker's own cancellation is swallowed and any
    // other failure is only logged, so one bad pack does not stop the wait for the rest.
    // `checkCanceled` rethrows if the whole indicator was canceled, which abandons the remaining
    // waits.
    futures.forEach {
      try {
        ProgressIndicatorUtils.awaitWithCheckCanceled(it)
      }
      catch (e: ProcessCanceledException) {
      }
      catch (e: Throwable) {
        ModuleMapLog.LOG.error(e)
      }
      indicator.checkCanceled()
    }
  }
}
