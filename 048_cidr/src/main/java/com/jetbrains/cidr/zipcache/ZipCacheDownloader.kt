/*
 * At application startup, this finds the configured caches that have no installed zip root but do
 * name a zip file. It probes the server for each of them with a HEAD request to learn its size. If
 * any respond, a cancellable background task asks the user once, on the UI thread, showing the
 * total size. If the user agrees, each zip is saved into its cache's folder and the cache is
 * initialized. Network work runs on the IO dispatcher in the class's own scope, and IO failures
 * are logged or turned into null rather than thrown.
 */
package com.jetbrains.cidr.zipcache

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.UriUtil
import com.intellij.util.io.HttpRequests
import com.jetbrains.cidr.CidrLog
import com.jetbrains.cidr.lang.OCBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly
import java.io.IOException
import java.nio.file.Paths

/**
 * Subclasses supply the server location, the prompt text and the service or component classes to
 * treat as caches. The inherited scope carries a SupervisorJob, so a failing direct child does not
 * cancel its siblings.
 */
abstract class ZipCacheDownloader
    : ApplicationInitializedListener, CoroutineScope by CoroutineScope(Dispatchers.IO + SupervisorJob()) {

  protected open val services: List<Class<*>> = emptyList()
  protected open val components: List<Class<*>> = emptyList()
  // Trailing slashes are trimmed before the version and file name are appended.
  protected abstract val location: String

  @Nls
  protected abstract fun offerToDownloadMessage(formatFileSize: String): String

  // Suspends the caller until f has run on the UI thread, then returns f's value.
  internal suspend fun <T> runOnEdt(f: () -> T) =
    withContext(AppUIExecutor.onUiThread().coroutineDispatchingContext()) {
      f()
    }

  // Service and component instances are obtained on the EDT
  @Suppress("UNCHECKED_CAST")
  private suspend fun caches(): List<CidrZipBackedCache<*, *, *>> =
    (services.map { runOnEdt { ApplicationManager.getApplication().getService(it) } } +
     components.map { runOnEdt { ApplicationManager.getApplication().getComponent(it) } }) as List<CidrZipBackedCache<*, *, *>>

  // Blocks the startup thread until every probe answers. All async probes start before the first
  // await because map is eager, so they run in parallel, each bounded by a one-second connect
  // timeout.
  override fun componentsInitialized() {
    val missingCaches = runBlocking { caches() }
      .filter { it.zipCacheRoot == null && it.zipFileName != null }
    val availableCaches = missingCaches
      .map { checkOnServerAsync(it) }
      .mapNotNull { runBlocking { it.await() } }
    if (availableCaches.isNotEmpty()) {
      val title = updatingCachesTitle()
      object : Task.Backgroundable(null, title, true, PerformInBackgroundOption.DEAF) {
        override fun run(indicator: ProgressIndicator) {
          // Keeps the background task alive until the prompt is answered and every download, as a
          // child of this job, has finished.
          runBlocking { askAndDownloadCaches(availableCaches, indicator).join() }
        }
      }.queue()
    }
  }

  internal fun askAndDownloadCaches(
    availableCaches: List<Pair<CidrZipBackedCache<*, *, *>, Long>>,
    indicator: ProgressIndicator
  ): Job = launch {
    // Sums the content lengths in bytes; for example, 1048576 and 524288 give 1572864, which is
    // then formatted for the prompt.
    val totalSize = availableCaches.sumOf { it.second }
    val agreed = runOnEdt {
      Messages.showYesNoDialog(offerToDownloadMessage(StringUtil.formatFileSize(totalSize)), updatingCachesTitle(),
                               Messages.getQuestionIcon()) == Messages.YES
    }
    if (agreed) {
      // Each download is launched as its own coroutine, so they run concurrently and share one
      // indicator.
      availableCaches.forEach { (cache, _) -> download(cache, indicator) }
    }
  }

  internal fun CoroutineScope.download(cache: CidrZipBackedCache<*, *, *>, indicator: ProgressIndicator) =
    launch(Dispatchers.IO) {
      val url = cache.url()
      try {
        HttpRequests
          .request(url)
          .saveToFile(
            Paths.get(cache.downloadedFolder, cache.zipFileName).toFile(),
            indicator
          )
        // Runs only after the file is fully saved. On an IOException the cache is left
        // uninitialized and only a warning is logged.
        cache.initializeInstalledCache()
      }
      catch (e: IOException) {
        CidrLog.LOG.warn("Error on an attempt to download $url", e)
      }
    }

  private fun checkOnServerAsync(cache: CidrZipBackedCache<*, *, *>): Deferred<Pair<CidrZipBackedCache<*, *, *>, Long>?> =
    async(Dispatchers.IO) {
      try {
        HttpRequests
          .head(cache.url())
          .connectTimeout(1000)
          .productNameAsUserAgent()
          .connect { cache to it.connection.contentLengthLong }
      }
      catch (e: IOException) {
        // Any IO failure, including a timeout, marks the cache as unavailable.
        null
      }
    }

  // For example, location "host/base/", version 3 and file c.zip give "host/base/3/c.zip".
  private fun CidrZipBackedCache<*, *, *>.url() =
    "${UriUtil.trimTrailingSlashes(location)}/${zipCacheVersion}/${zipFileName}"

  @Nls
  protected open fun updatingCachesTitle(): String = OCBundle.message("cache.downloader.updating.title")

  @TestOnly
  fun urlsForTesting() = runBlocking {
    caches()
      .filter { it.shouldBeTested }
      .map { arrayOf(it::class.java.simpleName, it.url()) }
  }

  companion object {
    /**
     * A missing property counts as true; only an explicit false or a set environment variable
     * disables downloading.
     */
    fun shouldDownloadCachesInTests() =
      System.getenv("TEAMCITY_VERSION") === null && System.getProperty("com.jetbrains.cidr.ZipCacheDownloader.shouldDownload")?.toBoolean() != false

    /**
     * Builds manual download instructions that name the zip file and the target resources folder.
     */
    fun downloadCacheMessage(cache: CidrZipBackedCache<*, *, *>) = """
      |Please, download the latest pinned ${cache.zipFileName} (including custom branches) from a corresponding TC configuration (e.g. "Build Xcode 12.5 RC") from
      |https://ci.example/project/CacheBuilder
      |and put it to ${cache.resourcesFolder} (create the folder if it doesn't exist).
      |*Note* that https://ci.example/project/CacheBuilder
      |does not show pinned builds from custom branches, so you should open the responding configuration page to find the actual latest pinned build.
      |""".trimMargin()
  }
}
