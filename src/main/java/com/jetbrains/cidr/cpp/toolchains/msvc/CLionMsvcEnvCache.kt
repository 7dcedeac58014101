/*
 * Produces the environment variables that vcvarsall.bat sets up for a toolset and caches them per
 * script path and argument list. getEnvironment locates the script, and getCachedLazyEnvironment
 * fetches or stores a lazy producer that runs the script only when invoked. A listener, registered
 * once per process, empties the cache when the application loses focus unless a property turns
 * that off. Failures reach callers as ExecutionException.
 */
package com.jetbrains.cidr.cpp.toolchains.msvc

import com.intellij.execution.ExecutionException
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Pair
import com.intellij.openapi.wm.IdeFrame
import com.intellij.util.ShellEnvironmentReader
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.util.CPPPropertiesProvider
import com.jetbrains.cidr.cpp.util.concurrent.shared
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.NonNls
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

@ApiStatus.Internal
object CLionMsvcEnvCache {

  @JvmStatic
  @Throws(ExecutionException::class)
  @RequiresBackgroundThread
  fun getEnvironment(toolsetHome: Path, args: List<String>, propertiesProvider: CPPPropertiesProvider): Map<String, String> {
    val lazyEnvironment = getCachedLazyEnvironment(getVcvarsall(toolsetHome), args, propertiesProvider)
    return lazyEnvironment()
  }

  private fun getCachedLazyEnvironment(
    vcvarsall: Path,
    args: List<String>,
    propertiesProvider: CPPPropertiesProvider
  ): () -> Map<String, String> {
    val application = ApplicationManager.getApplication()
    // getAndSet lets only the first call that sees an application subscribe, so concurrent first
    // calls do not add duplicate listeners.
    if (application != null && !isListenerAdded.getAndSet(true)) {
      application.messageBus.connect().subscribe(ApplicationActivationListener.TOPIC, object : ApplicationActivationListener {
        override fun applicationDeactivated(ideFrame: IdeFrame) {
          // The property is read on each deactivation, with true as the default, so clearing can
          // be switched at runtime; the next lookup then reruns the script.
          if (propertiesProvider.`is`("clion.msvc.forget.environment.on.focus.loss", DEFAULT_FORGET_ENVIRONMENT_ON_FOCUS_LOSS)) {
            environmentCache.clear()
          }
        }
      })
    }
    // The key is the script path followed by the args, e.g.
    // [<home>\VC\Auxiliary\Build\vcvarsall.bat, x64]; with no application the mapping function
    // yields null, ConcurrentHashMap stores nothing, and this fresh producer is returned.
    val lazyEnvironment = getLazyEnvironment(vcvarsall, args, propertiesProvider).shared()
    // Without an application the environment is not cached
    return environmentCache.computeIfAbsent(vcvarsall + args) { application?.let { lazyEnvironment } } ?: lazyEnvironment
  }

  private fun getLazyEnvironment(vcvarsall: Path, args: List<String>, propertiesProvider: CPPPropertiesProvider): () -> Map<String, String> {
    return {
      val vcvarsallWithArgs = vcvarsall + args
      try {
        // The timeout is read each time the producer runs; the default is 40 seconds.
        val timeoutMillis = propertiesProvider.intValue("clion.msvc.vcvarsall.timeout", DEFAULT_ENV_READER_TIMEOUT_MILLIS).toLong()
        val vcvarsallWithArgsStringified = vcvarsallWithArgs.joinToString(" ")
        LOGGER.info("About to run \"$vcvarsallWithArgsStringified\" with a time-out of $timeoutMillis ms...")
        val start = System.currentTimeMillis()
        // vcvarsall.bat is run with its arguments in a single shell invocation, and the resulting environment is taken
        val command = ShellEnvironmentReader.winShellCommand(vcvarsall, args)
        val processEnvironment = command.environment()
        processEnvironment.remove("_JAVA_OPTIONS")
        // Opt out of the telemetry sent by vcvarsall.bat
        processEnvironment.put("VSCMD_SKIP_SENDTELEMETRY", "1")
        // Trace level of the diagnostics printed by vcvarsall.bat: 3 - debug, 2 - error, empty - default (informational)
        processEnvironment.put("VSCMD_DEBUG", if (LOGGER.isTraceEnabled) "3" else if (LOGGER.isDebugEnabled) "2" else "")
        processEnvironment.put("__VSCMD_ARG_NO_LOGO", if (LOGGER.isDebugEnabled) "" else "1")
        val (environment, output) = ShellEnvironmentReader.readEnvironment(command, timeoutMillis).toPair()
        val envReadTimeMillis = System.currentTimeMillis() - start
        // Any ERROR_PATTERNS substring in the output counts as failure even when an environment
        // was read; the IOException carries the whole output.
        if (ERROR_PATTERNS.any { it in output }) {
          throw IOException(output)
        }
        LOGGER.info("\"$vcvarsallWithArgsStringified\" completed in $envReadTimeMillis ms.")
        val outputLines = output.lines()
        val outputLinesSize = outputLines.size
        // Each line is logged with its position, e.g. the second of three lines as "[2/3] ...".
        outputLines.forEachIndexed { index, line ->
          LOGGER.info("[${index + 1}/$outputLinesSize] $line")
        }
        environment
      }
      catch (ioe: IOException) {
        // The message names the script path and the cause's message, so script-usage errors show
        // their output.
        throw ExecutionException(
          ToolchainsBundle.message("msvc.error.cannot.load.visual.c.environment", vcvarsall, ioe.message),
          ioe
        )
      }
    }
  }

  /**
   * Expects the script at <toolsetHome>/VC/Auxiliary/Build/vcvarsall.bat and returns it absolute
   * and normalized, so relative spellings of one file give one cache key; a non-regular file
   * throws.
   */
  @Throws(ExecutionException::class)
  fun getVcvarsall(toolsetHome: Path): Path {
    val vcvarsallPath = toolsetHome.resolve("VC").resolve("Auxiliary").resolve("Build").resolve(VCVARSALL_BAT)
    if (Files.isRegularFile(vcvarsallPath)) {
      return vcvarsallPath.toAbsolutePath().normalize()
    }
    throw ExecutionException(ToolchainsBundle.message("msvc.error.cannot.locate.vcvarsall.bat", toolsetHome))
  }

  /**
   * Converts the platform Pair from readEnvironment into a Kotlin pair so it can be destructured.
   */
  private fun <A, B> Pair<A, B>.toPair(): kotlin.Pair<A, B> = this.first to this.second

  // Lazy environments keyed by the vcvarsall.bat path followed by its arguments
  private val environmentCache = ConcurrentHashMap<List<String>, (() -> Map<String, String>)?>()
  private val isListenerAdded = AtomicBoolean(false)
  private val LOGGER = Logger.getInstance(CLionMsvcEnvCache::class.java)
  private const val DEFAULT_ENV_READER_TIMEOUT_MILLIS = 40_000
  private const val DEFAULT_FORGET_ENVIRONMENT_ON_FOCUS_LOSS = true
  @NonNls
  private const val VCVARSALL_BAT = "vcvarsall.bat"


  @NonNls
  private val ERROR_PATTERNS = arrayOf("Error in script usage", "Invalid argument")

  /**
   * Builds cache keys and log text: the path string first, then the args in order; empty args give
   * a one-element list.
   */
  private operator fun Path.plus(elements: List<String>): List<String> {
    return if (elements.isEmpty()) listOf(this.toString())
    else ArrayList<String>(elements.size + 1).apply {
      add(this@plus.toString())
      addAll(elements)
    }
  }
}
