/*
 * An application-level service runs `cmake --help` for each configured toolchain and keeps the
 * parsed options in a map keyed by toolchain name. On creation it fills the map in a coroutine and
 * subscribes to toolchain CMake environment changes. On each change it drops entries for
 * toolchains no longer configured and refetches the changed ones. getOptions reads only this map,
 * so a toolchain whose fetch is pending or produced nothing yields an empty list.
 */
package com.jetbrains.cidr.cpp.cmake.settings.completion

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.cidr.cpp.cmake.settings.completion.CMakeHelpParser.CMakeOption
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains.Toolchain
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class CMakeOptionsCache(private val coroutineScope: CoroutineScope) : Disposable.Default {

  private val cache = ConcurrentHashMap<String, List<CMakeOption>>()

  init {
    // Connecting with this service as parent ends the subscription when the service is disposed.
    val connection = ApplicationManager.getApplication().messageBus.connect(this)

    coroutineScope.launch {
      CPPToolchains.getInstance().toolchains.forEach { tc ->
        val opts = fetchOptions(tc)
        // Empty results are not stored, so such a toolchain simply has no entry.
        if (opts.isNotEmpty()) cache[tc.name] = opts
      }
    }

    connection.subscribe(CPPToolchainsListener.TOPIC, object : CPPToolchainsListener {
      override fun toolchainCMakeEnvironmentChanged(changedToolchains: Set<CPPToolchains.Toolchain>) {
        val toolchains = CPPToolchains.getInstance().toolchains
        val toolchainNames = toolchains.map { it.name }
        // Removes entries whose toolchain name no longer appears in the current settings.
        cache.keys.filter { !toolchainNames.contains(it) }.forEach { cache.remove(it) }

        // Each surviving changed toolchain refetches in its own coroutine, so results can land in
        // any order.
        changedToolchains.filter { toolchains.contains(it) }.forEach { tc ->
          coroutineScope.launch {
            fetchOptions(tc).let {
              // An empty result deletes the old entry instead of leaving stale options behind.
              if (it.isNotEmpty()) cache[tc.name] = it else cache.remove(tc.name)
            }
          }
        }
      }
    })
  }

  fun getOptions(toolchainName: String?, filter: (CMakeOption) -> Boolean = { true }): List<CMakeOption> =
    CPPToolchains.getInstance().getToolchainByNameOrDefault(toolchainName)?.let {
      cache[it.name]?.filter(filter)
    } ?: emptyList()

  /**
   * Runs on the IO dispatcher; no CMake, no stdout or an ExecutionException all give an empty
   * list, the last one logged.
   */
  private suspend fun fetchOptions(toolchain: Toolchain): List<CMakeOption> = try {
    withContext(Dispatchers.IO) {
      CPPEnvironment(toolchain).cMake?.executeWithOutput(
        GeneralCommandLine().withParameters("--help"), null, TIMEOUT_MS
      )?.stdout?.let { CMakeHelpParser.parseHelpOutput(it) } ?: emptyList()
    }
  } catch (err: ExecutionException) {
    LOG.warn("Failed to fetch CMake options for toolchain ${toolchain.name}", err)
    emptyList()
  }

  companion object {

    private val LOG = logger<CMakeOptionsCache>()
    private const val TIMEOUT_MS = 10000

    /**
     * Matched by exact name only; names starting with "--help" are caught separately by the filter
     * below.
     */
    private val CONFIGURE_EXCLUDE_OPTIONS = setOf(
      "-h", "-H", "-help", "-usage",
      "-version", "--version",
      "--check-system-vars",
      "--system-information",
      "--find-package",
      "-P", "-N",
      "--open", "--install", "--build",
      "-L", "-LR", "-E",
      "--workflow",
      "--list-presets",
      "--install-prefix",
    )

    /**
     * Filter that drops help options and options listed in [CONFIGURE_EXCLUDE_OPTIONS]
     */
    val CONFIGURE_OPTIONS_FILTER: (CMakeOption) -> Boolean = { !(it.name.startsWith("--help") || CONFIGURE_EXCLUDE_OPTIONS.contains(it.name)) }

    @JvmStatic fun getInstance() = service<CMakeOptionsCache>()
  }
}
