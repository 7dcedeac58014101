/*
 * Checks a set of zip-backed cache services against a remote location and downloads the zips each
 * one reports as missing. ensureDownloaded passes initialize to an InitializationHandler.
 * initialize probes every missing zip with a parallel HEAD request, then downloads the reachable
 * ones while project scanning and indexing are suspended. Per-zip progress is merged into one
 * size-weighted indicator. Network work runs in a private IO coroutine scope that dispose cancels,
 * and the result reaches the caller through a CompletableFuture that performDownloading completes.
 */
package com.jetbrains.cidr.zipcache

import com.intellij.ide.util.DelegatingProgressIndicator
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.progress.util.ProgressWrapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.UnindexedFilesScannerExecutor
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.UriUtil
import com.intellij.util.application
import com.intellij.util.io.HttpRequests
import com.jetbrains.cidr.CidrLog
import com.jetbrains.cidr.lang.OCBundle
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Base class for services that download missing [CidrZipCache] zips from [location].
 * Initialization runs at most once per [ensureDownloaded] through the [InitializationHandler].
 */
abstract class ZipCacheDownloader : Disposable {
  /**
   * Classes resolved with application.getService each time the caches are listed; with the empty
   * default there is nothing to check.
   */
  protected open val services: List<Class<out CidrZipCache>> = emptyList()

  private val initializationHandler = InitializationHandler(this)

  /**
   * Holds the HEAD probes and download jobs; IO dispatcher because both block on network and file
   * I/O.
   */
  private val cs = CoroutineScope(Dispatchers.IO + SupervisorJob())

  /**
   * Base URL; url() trims trailing slashes, so a value with or without them gives the same
   * address.
   */
  protected abstract val location: String

  /**
   * When false, initialize returns before touching any cache, and performDownloading skips the
   * download.
   */
  protected abstract val predefinedValueForShouldDownload: Boolean

  suspend fun ensureDownloaded(project: Project) {
    initializationHandler.initialize { initialize(project) }
  }

  override fun dispose() {
    // Cancels any probes or downloads still running in cs.
    cs.cancel("service is disposed")
  }

  /**
   * Stops early when downloading is off, no cache needs a zip, or no missing zip answers the HEAD
   * probe.
   */
  internal suspend fun initialize(project: Project) {
    if (!predefinedValueForShouldDownload) return
    val caches = getAllCidrZipCaches()
    caches.forEach { it.initialize() }
    val missingCaches = caches.filter { it.needsToDownloadCache() }
    if (missingCaches.isEmpty()) return

    CidrZipBackedCache.LOG.warn("Missing cidr zip caches: " + missingCaches.render(versions = true) + ".}")
    // Every probe is started before awaitAll, so they run concurrently; unreachable zips yield
    // null and are dropped.
    val availableCaches = missingCaches.map { cd -> checkOnServerAsync(cd) }.awaitAll().filterNotNull()
    CidrZipBackedCache.LOG.warn("Available zip caches to download: " + availableCaches.map { it.cache }.render())
    if (availableCaches.isEmpty()) return

    val future = queueDownloadingCaches(availableCaches, project)
    // Failures are logged here instead of thrown, except cancellation and control-flow exceptions.
    waitForFuture(future)
  }

  private suspend fun queueDownloadingCaches(availableCaches: List<AvailableZip>, project: Project): CompletableFuture<Any> {
    val title = updatingCachesProgressTitle()
    val future = CompletableFuture<Any>()
    // Tests and headless runs skip the background progress UI and download in the current
    // coroutine.
    if (application.isUnitTestMode || application.isHeadlessEnvironment) {
      performDownloading(future, availableCaches, title, project)
    }
    else {
      withBackgroundProgress(project, title) {
        performDownloading(future, availableCaches, title, project)
      }
    }
    return future
  }

  private suspend fun performDownloading(future: CompletableFuture<Any>, availableCaches: List<AvailableZip>,
                                         title: @NlsContexts.ProgressTitle String,
                                         project: Project) {
    try {
      if (predefinedValueForShouldDownload) {
        // doDownloadCachesAsync returns its launched Job at once; joining it inside the executor
        // keeps scanning and indexing suspended until every zip job has ended.
        val downloadJob = coroutineToIndicator { indicator ->
          doDownloadCachesAsync(availableCaches, indicator)
        }
        UnindexedFilesScannerExecutor.getInstance(project).suspendScanningAndIndexingThenExecute(title) { downloadJob.join() }
      }
    } catch (e: Throwable) {
      // A future completes only once, so after this the complete(true) in finally has no effect;
      // without an exception the future completes with true.
      future.completeExceptionally(e)
    } finally {
      future.complete(true)
    }
  }

  private suspend fun waitForFuture(future: CompletableFuture<Any>) {
    try {
      // future.get() blocks, so it runs on the IO dispatcher.
      withContext(Dispatchers.IO) { future.get() }
    }
    catch (e: Throwable) {
      if (e is ControlFlowException || e is CancellationException) throw e
      CidrZipBackedCache.LOG.error(e)
    }
  }

  /**
   * A cache of class FooCache with zip "foo.zip" renders as "FooCache(foo.zip)" when versions is
   * true, otherwise "FooCache".
   */
  private fun List<CidrZipCache>.render(versions: Boolean = false) =
    map { "${it.javaClass.simpleName}${if (versions) "(${it.zipFileName})" else ""}" }

  private fun doDownloadCachesAsync(availableCaches: List<AvailableZip>, indicator: ProgressIndicator): Job = cs.launch {
    CidrZipBackedCache.LOG.warn("Downloading zips for ${availableCaches.map { it.cache }.render()}")

    // Copy-on-write because progress callbacks from download threads read this list while the loop
    // below appends to it.
    val indicators = CopyOnWriteArrayList<Pair<ProgressWrapper, Long>>()
    val jobs = mutableListOf<Job>()

    // Sum of the Content-Length values from the HEAD probes; the denominator of the overall
    // fraction.
    val totalSize = availableCaches.sumOf { it.contentLength }
    fun updateMainIndicator() {
      with(indicator) {
        isIndeterminate = false
        // Zips of 100 and 300 bytes at fractions 0.5 and 0.1 give 50 + 30 = 80 bytes, so the
        // fraction is 80 / 400 = 0.2.
        val downloadedSize = indicators.sumOf { (progress, totalFileSize) -> progress.fraction * totalFileSize }
        fraction = downloadedSize / totalSize
        text = "${StringUtil.formatFileSize(downloadedSize.toLong())} / ${StringUtil.formatFileSize(totalSize)}"
      }
    }

    availableCaches.forEach { (cache, expectedLength) ->
      val indicator2 = DelegatingProgressIndicator(indicator)
      // each per-zip progress change refreshes the overall progress
      val jobIndicator = object : ProgressWrapper(indicator2) {
        override fun setFraction(fraction: Double) {
          super.setFraction(fraction)
          updateMainIndicator()
        }
      }
      val job = download(this, cache, jobIndicator)
      indicators += (jobIndicator to expectedLength)
      jobs += job
    }

    // Keeps this Job active until all zip jobs end, which is what the join in performDownloading
    // waits for.
    jobs.joinAll()
  }

  @NlsContexts.ProgressTitle
  protected open fun updatingCachesProgressTitle(): String = OCBundle.message("cache.downloader.updating.progress.title")

  @Nls
  protected abstract fun offerToDownloadMessage(formatFileSize: String): String

  private data class AvailableZip(val cache: CidrZipCache, val contentLength: Long)

  /**
   * zipFileName must be non-null here. installNewZip runs only after saveToFile returns; an
   * IOException is logged and this zip is skipped.
   */
  private fun download(scope: CoroutineScope, cache: CidrZipCache, indicator: ProgressIndicator): Job = scope.launch(Dispatchers.IO) {
    val url = url(cache)
    try {
      val localFile = cache.downloadedFolder.resolve(cache.zipFileName!!)
      HttpRequests.request(url).saveToFile(localFile, indicator)
      cache.installNewZip(localFile)
    } catch (e: IOException) {
      CidrLog.LOG.warn("Error on an attempt to download $url", e)
    }
  }

  /**
   * One-second connect timeout; an IOException makes this zip count as unavailable.
   */
  private fun checkOnServerAsync(cache: CidrZipCache): Deferred<AvailableZip?> = cs.async(Dispatchers.IO) {
    try {
      HttpRequests.head(url(cache))
        .connectTimeout(1000)
        .productNameAsUserAgent()
        .connect { AvailableZip(cache, it.connection.contentLengthLong) }
    }
    catch (e: IOException) {
      null
    }
  }

  /**
   * Location "base/", version 5 and file "a.zip" give "base/5/a.zip".
   */
  private fun url(cache: CidrZipCache) = "${UriUtil.trimTrailingSlashes(location)}/${cache.zipCacheVersion}/${cache.zipFileName}"

  private fun getAllCidrZipCaches(): List<CidrZipCache> = services.map { application.getService(it) }

  companion object {
    /**
     * Builds manual-download instructions naming the cache's zip file and the resources folder it
     * must be placed in.
     */
    fun downloadCacheMessage(cache: CidrZipBackedCache<*, *, *>) = """
      |Please, download the latest pinned ${cache.zipFileName} (including custom branches) from a corresponding TC configuration (e.g. "Build Xcode 12.5 RC") from
      |https://ci.example/project/zip_cache_builder
      |and put it to ${cache.resourcesFolder} (create the folder if it doesn't exist).
      |*Note* that https://ci.example/project/zip_cache_builder
      |does not show pinned builds from custom branches, so you should open the responding configuration page to find the actual latest pinned build.
      |""".trimMargin()
  }
}
