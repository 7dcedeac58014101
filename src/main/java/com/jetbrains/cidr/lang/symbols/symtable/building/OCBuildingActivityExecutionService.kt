/*
 * Application service that owns the ForkJoinPool running symbol building and decides which threads
 * may build symbols. Pool threads are a private subclass, so isBuildingThread is a plain type test
 * on the current thread. The pool size comes from a registry value that getThreadCount turns into
 * a count between 1 and the CPU count. Off the pool, building is allowed only once the project's
 * symbols are loaded. Otherwise assertParsingAndSymbolBuildingAllowed logs the state and recent
 * activity log, then throws a cancellation.
 */
package com.jetbrains.cidr.lang.symbols.symtable.building

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.MathUtil
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread
import java.util.concurrent.atomic.AtomicInteger

@Service
class OCBuildingActivityExecutionService {
  private val nameCounter = AtomicInteger()

  /**
   * Each worker is named with a fresh counter value. There is no uncaught-exception handler, and
   * asyncMode false keeps LIFO order for locally forked tasks.
   */
  val executor = ForkJoinPool(threadCount, { pool -> OCBuildingThread(pool, nameCounter.getAndIncrement()) },
                              null, false)

  /**
   * Recomputed on every read, so only pool construction fixes the size.
   */
  val threadCount: Int get() {
    val registryValue = Registry.get("cidr.indexer.thread.count")
    // headless runs use all CPUs unless the registry value was changed explicitly
    val userValue = if (ApplicationManager.getApplication().isHeadlessEnvironment() && !registryValue.isChangedFromDefault)
      0
    else
      registryValue.asInteger()

    return getThreadCount(userValue)
  }

  // positive values are taken as is, others are relative to the CPU count
  fun getThreadCount(userValue: Int): Int {
    val cpuCount = Runtime.getRuntime().availableProcessors()
    // With 8 CPUs: 3 gives 3, 0 gives 8, -2 gives 6, 12 is clamped to 8 and -10 to 1.
    val userCpuCount = if (userValue > 0) userValue else userValue + cpuCount
    return MathUtil.clamp(userCpuCount, 1, cpuCount)
  }

  fun isBuildingThread(): Boolean = Thread.currentThread() is OCBuildingThread

  fun assertParsingAndSymbolBuildingAllowed(project: Project) {
    // Checked first, so an already cancelled caller gets the cancellation before any permission
    // check.
    ProgressManager.checkCanceled()

    if (isSymbolBuildingAllowed(project)) {
      return
    }

    val logEntries = OCActivityLog.getEntries(project)

    val message = """
      Symbol building is not allowed: ${System.currentTimeMillis()} . 
      Loaded: ${FileSymbolTablesCache.getInstance(project).areSymbolsLoaded()}
      Dumb:   ${DumbService.isDumb(project)}
      Previous activities: 
      $logEntries
    """.trimIndent()

    OCLog.LOG.error(message)

    // Thrown as a cancellation so callers unwind as cancelled work; the message is also logged as
    // an error above.
    throw ProcessCanceledException(Throwable(message))
  }

  fun isSymbolBuildingAllowed(project: Project): Boolean {
    // Pool threads pass even before areSymbolsLoaded becomes true.
    if (isBuildingThread()) {
      return true
    }
    val cache = FileSymbolTablesCache.getInstance(project)

    return cache.areSymbolsLoaded()
  }

  companion object {
    @JvmStatic
    val instance: OCBuildingActivityExecutionService
      get() {
        val serviceClass = OCBuildingActivityExecutionService::class.java
        val service = ApplicationManager.getApplication().getService(serviceClass)

        // A missing service fails with the class name, its classloader and the current client id.
        return service
               ?: throw RuntimeException("Cannot find service " + serviceClass.name + " (classloader=" +
                                         serviceClass.classLoader + ", client=" + ClientId.currentOrNull + ")")
      }

    val executor: ForkJoinPool get() = instance.executor
  }

  /**
   * Only sets the thread name; its type is what isBuildingThread tests.
   */
  private class OCBuildingThread(pool: ForkJoinPool, index: Int) : ForkJoinWorkerThread(pool) {
    init {
      name = "Cidr Symbol Building Thread ($index)"
    }
  }
}
