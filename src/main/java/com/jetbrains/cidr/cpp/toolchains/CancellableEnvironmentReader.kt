/*
 * Runs an environment-file read on a worker thread while the calling thread polls it, so a
 * cancelled progress indicator can stop the wait. The result is the file environment minus the
 * default one, using isPathCaseSensitive for comparisons. IOExceptions are wrapped to cross the
 * future and unwrapped again for the caller. Cancellation cancels the future, interrupts the
 * worker and rethrows ProcessCanceledException.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicatorProvider
import com.jetbrains.cidr.system.CidrEnvironmentUtil
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

interface CancellableEnvironmentReader {

  @Throws(IOException::class)
  fun readEnvironmentFileCancellable(fileEnvProducer: () -> Map<String, String>,
                                     defaultEnvProducer: () -> Map<String, String>): Map<String, String> {
    // A fresh single-thread pool per call; it is shut down once the work is submitted.
    val pool = Executors.newFixedThreadPool(1)

    val future = CompletableFuture.supplyAsync({
                                                 Thread.currentThread().name = "env-reader-thread"
                                                 try {
                                                   // Keeps only the entries that the file environment
                                                   // adds or changes compared with the default
                                                   // environment.
                                                   CidrEnvironmentUtil.subtractEnvironments(fileEnvProducer(), defaultEnvProducer(), isPathCaseSensitive())
                                                 } catch (e: IOException) {
                                                   Logger.getInstance(CancellableEnvironmentReader::class.java).warn(e)
                                                   // The supplier can't throw checked exceptions, so
                                                   // the IOException is wrapped; the ExecutionException
                                                   // handler below unwraps it.
                                                   throw RuntimeException(e)
                                                 }
                                               }, pool)
    // Rejects any new tasks but lets the submitted read run to completion.
    pool.shutdown()
    var environment: Map<String, String>? = null
    // With no global indicator the loop can't be cancelled and waits until the future completes or
    // fails.
    val indicator = ProgressIndicatorProvider.getGlobalProgressIndicator()
    while (environment == null) {
      if (indicator != null) {
        try {
          indicator.checkCanceled()
        }
        catch (pce: ProcessCanceledException) {
          Logger.getInstance(CancellableEnvironmentReader::class.java)
            .debug("indicator is cancelled, cancelling future and thread pool")
          future.cancel(true)
          pool.shutdownNow()
          throw pce
        }
      }
      try {
        // Waits at most 500 ms per pass, so cancellation is checked about twice a second.
        environment = future[500, TimeUnit.MILLISECONDS]
      }
      catch (e: InterruptedException) {
        throw RuntimeException(e)
      }
      catch (e: ExecutionException) {
        // Rethrows the IOException from the worker when one was wrapped, otherwise the worker's
        // runtime exception itself; any other cause is wrapped.
        val cause = e.cause
        if (cause is RuntimeException) {
          if (cause.cause is IOException) {
            throw cause.cause as IOException
          }
          else {
            throw cause
          }
        }
        throw RuntimeException(e)
      }
      catch (e: TimeoutException) {
        // not ready yet, poll again
      }
    }
    return environment
  }

  /**
   * Default for implementers; true makes variable names compare case-sensitively when subtracting.
   */
  fun isPathCaseSensitive(): Boolean = true
}
