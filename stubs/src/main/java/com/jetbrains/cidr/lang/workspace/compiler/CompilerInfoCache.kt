// Stand-in for the C/C++ language engine's CompilerInfoCache: collects compiler info (predefined macros, header search paths) of each compiler settings of a configuration with the engine's compiler classes, once per compiler and switches.
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.CompilerSettingsData
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurationImpl
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner
import com.jetbrains.cidr.lang.workspace.model.StoredSettingsPool
import com.jetbrains.cidr.lang.workspace.model.cachingKeyOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.function.BiConsumer

open class CompilerInfoCache {
  class Message(val type: Type, val text: String) {
    enum class Type { ERROR, WARNING }
  }

  inner class Session(private val indicator: ProgressIndicator) : Disposable {
    private val messages = MultiMap<String, Message>()
    private var expectedJobsCount = 0

    /**
     * Runs the compiler of each of the configuration's language and file settings on its switches and sets the macros and
     * header search paths it reports into those settings; a compiler that fails gives an error message under [key] (once
     * for its switches).
     */
    fun schedule(key: String, configuration: OCResolveConfiguration.ModifiableModel, environment: CidrToolEnvironment, baseDir: String) {
      val data = (configuration as? OCResolveConfigurationImpl.ModifiableModelImpl)?.mutableData ?: return
      for (settings in data.collectCompilerSettings().toList()) {
        indicator.checkCanceled()
        val languageKind = settings.languageKind ?: continue
        val compiler = settings.mergedSettings.compiler ?: continue
        val kind = compiler.kind ?: continue
        val executable = compiler.executable ?: continue
        val switches = settings.mergedSettings.switches ?: CidrCompilerSwitches.EMPTY
        val settingsKey = CompilerSettingsKey(cachingKeyOf(languageKind, CompilerSettingsData(compiler, switches), StoredSettingsPool()))
        var result = myCache[settingsKey]
        if (result == null) {
          result = try {
            OCCompilerBase.getCompilerInstance(kind, executable, compiler.workingDir ?: File(baseDir), environment, TempFilesPool.INSTANCE)
              .collectInfo(languageKind, switches).let { Result.create(settingsKey, it) }
          }
          catch (e: ExecutionException) {
            Result.error(settingsKey, e)
          }
          myCache[settingsKey] = result
          cacheDidChange()
          result.error?.let { messages.putValue(key, Message(Message.Type.ERROR, it.message ?: executable.path)) }
        }
        val info = result.info ?: continue
        settings.originalSettings.defines = info.defines
        settings.originalSettings.headerSearchPaths = info.headersSearchPaths
      }
    }

    /** Hands the messages of the scheduled configurations on to [messages]. */
    @Suppress("UNCHECKED_CAST")
    fun waitForAll(messages: MultiMap<String, *>) {
      indicator.checkCanceled()
      for ((key, values) in this.messages.entrySet()) (messages as MultiMap<String, Any>).putValues(key, values)
    }

    override fun dispose() {
    }

    fun setExpectedJobsCount(count: Int) {
      expectedJobsCount = count
    }

    fun schedule(priority: Int, configuration: OCResolveConfiguration.ModifiableModel, environment: CidrToolEnvironment) {
      schedule(configuration.id, configuration, environment, "")
    }
  }

  fun createSession(indicator: ProgressIndicator): Session = Session(indicator)

  /**
   * The outcome of collecting the compiler info of one settings key: the info, or the error it failed with.
   */
  class Result private constructor(val key: CompilerSettingsKey, val info: CompilerInfo?, val error: Throwable?) {
    companion object {
      @JvmStatic
      fun create(key: CompilerSettingsKey, info: CompilerInfo): Result = Result(key, info, null)

      @JvmStatic
      fun error(key: CompilerSettingsKey, error: Throwable): Result = Result(key, null, error)
    }
  }

  protected val myLock: Any = Any()
  protected val myCache: MutableMap<CompilerSettingsKey, Result> = createCacheMap()

  /** The map the collected results are kept in. */
  protected open fun createCacheMap(): MutableMap<CompilerSettingsKey, Result> = ConcurrentHashMap()

  /** Called after a result was added to the cache. */
  protected open fun cacheDidChange() {
  }

  fun createSession(indicator: ProgressIndicator, interner: OCWorkspaceInterner): Session = Session(indicator)

  companion object {
    /** Hands the collected messages of the type, grouped under the title, to the consumer as (title, text). */
    @JvmStatic
    fun flushConsoleMessages(title: String, type: Message.Type, messages: MultiMap<String, *>, consumer: BiConsumer<String, String>) {
      for ((key, values) in messages.entrySet()) {
        for (each in values) {
          if (each is Message) {
            if (each.type == type) consumer.accept(title, "$key: ${each.text}")
          }
          else if (type == Message.Type.ERROR) {
            consumer.accept(title, "$key: $each")
          }
        }
      }
    }
  }
}
