/*
 * Turns external-system module descriptions into an OC workspace modifiable model. For each
 * module's resolve configurations, it adds a workspace configuration, then per-language compiler
 * settings and source files with their switches. It then schedules compiler-info collection for
 * that configuration. Subclasses supply the toolchain environment and may hook reporting of a
 * start event and of the collected messages. On success the caller gets a pre-committed model. On
 * any throwable, the session and model are disposed and the throwable is rethrown, while messages
 * are reported in either case.
 */
package com.jetbrains.cidr.external.system.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.impl.ExternalLanguageConfigurationImpl
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import java.nio.file.Path
import java.util.UUID

/**
 * The init block ties this updater's lifetime to parentDisposable, and any model it creates is
 * disposed along with it.
 */
abstract class ExternalOCWorkspaceUpdater(
    val project: Project,
    val clientKey: String,
    parentDisposable: Disposable
) : Disposable.Default {

    init {
        Disposer.register(parentDisposable, this)
    }

    /**
     * A null argument asks for the default toolchain. This is called once per configuration, and
     * its result also drives compiler resolution and compiler-info collection.
     */
    abstract fun createEnvironmentForToolchain(toolchainNameOrNullForDefault: String?): CidrToolEnvironment

    /**
     * Whatever id this returns is handed back unchanged to reportMessages. The default returns
     * null and reports nothing.
     */
    open fun reportStartEvent() : UUID? = null
    open fun reportMessages(
        messages: MultiMap<String, CompilerInfoCache.Message>,
        uuid: UUID?,
        isCancelled: Boolean
    ) {}

    suspend fun updateOCModel(
        modules: Collection<Pair<ModuleData?, ExternalModule>>,
        projectPath: Path
    ): OCWorkspace.ModifiableModel? {
        // Runs the blocking work with a progress indicator bound to the coroutine, so the
        // checkCanceled calls below respond to coroutine cancellation.
        return coroutineToIndicator { indicator ->
            val ocWorkspace = OCWorkspace.getInstance(project)

            val ocModel = runReadActionBlocking {
                indicator.checkCanceled()

                ocWorkspace.getModifiableModel(clientKey, true).also { model ->
                    // the model is disposed together with this updater
                    Disposer.register(this@ExternalOCWorkspaceUpdater, model)
                }
            }

            val compilerInfoSession = CompilerInfoCache().createSession(indicator)
            val messages = MultiMap<String, CompilerInfoCache.Message>()
            // This flag is set only in the catch block, and only for cancellation.
            var error = false
            val startEventId = reportStartEvent()
            try {
                for ((ideaModule, cppModule) in modules) {
                    for (configuration in cppModule.resolveConfigurations) {
                        ProgressManager.checkCanceled()
                        // The module id is added only when several modules are passed. This keeps
                        // equal configuration ids from different modules apart, while a single
                        // module keeps its raw id.
                        val configurationId = ExternalWorkspace.configurationId(
                            configuration.id,
                            if (modules.size > 1) ideaModule?.id else null
                        )
                        val environment = createEnvironmentForToolchain(configuration.toolchainName)
                        val config = ocModel.addConfiguration(
                            configurationId, configuration.configName, configuration.variant?.let(::OCVariant),
                            environment.supportedFileSeparators
                        )

                        configuration.languageConfigurations.forEach { configLanguage ->
                            ProgressManager.checkCanceled()
                            // implementation configurations resolve the compiler against the toolchain environment
                            val kind =
                                if (configLanguage is ExternalLanguageConfigurationImpl) configLanguage.resolveCompiler(project, environment)
                                else configLanguage.compilerKind

                            config.getLanguageCompilerSettings(configLanguage.languageKind).apply {
                                setCompiler(kind, configLanguage.compilerExecutable, configuration.buildWorkingDir)
                                // Absent switches stay null through the safe calls, so null is
                                // passed as the switches.
                                setCompilerSwitches(configLanguage.compilerSwitches?.let(CidrSwitchBuilder()::addAllRaw)?.build())
                            }
                        }

                        // Each source file is registered by URL with its own language kind and
                        // switches.
                        for (configSourceFile in configuration.fileConfigurations) {
                            ProgressManager.checkCanceled()
                            config.addSource(
                                VfsUtil.fileToUrl(configSourceFile.file),
                                configSourceFile.languageKind
                            ).apply {
                                setCompilerSwitches(configSourceFile.compilerSwitches?.let(CidrSwitchBuilder()::addAllRaw)?.build())
                            }
                        }

                        // The session is keyed by the raw configuration id, not the module-scoped
                        // configurationId built above.
                        compilerInfoSession.schedule(configuration.id, config, environment, projectPath.toString())
                    }
                }

                // Blocks until every scheduled collection finishes and merges its messages into
                // the map before the model is pre-committed.
                compilerInfoSession.waitForAll(messages)
                ocModel.preCommit()
                ocModel
            } catch (t: Throwable) {
                // Any other throwable is reported as not canceled. In both cases it is rethrown
                // after cleanup.
                error = t is ProcessCanceledException
                compilerInfoSession.dispose()
                // Disposes the partly filled model immediately, rather than leaving it until the
                // updater itself is disposed.
                Disposer.dispose(ocModel)
                throw t
            } finally {
                // Runs on both success and failure. A failure before waitForAll reports a map that
                // may be empty.
                reportMessages(messages, startEventId, error)
            }
        }
    }
}
