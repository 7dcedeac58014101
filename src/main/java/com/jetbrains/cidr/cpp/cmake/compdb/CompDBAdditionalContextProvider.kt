/*
 * Project-level service that turns compilation database JSON files into extra resolve
 * configurations for the C/C++ workspace, all stored under its own client key.
 * addContextFromDatabases parses each file with the environment paired to it and flattens the
 * command objects. It converts only those for files that no other source configures, merges the
 * results into one external module and commits them through the workspace updater. cleanContexts
 * commits a newly obtained modifiable model for the same key without adding anything. CLIENT_KEY
 * ties the writing and the filtering together.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.asDisposable
import com.jetbrains.cidr.cpp.compdb.model.CompDBModel
import com.jetbrains.cidr.cpp.compdb.model.CompDBModelCommandObject
import com.jetbrains.cidr.cpp.compdb.model.Success
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCompilationCommandConverter
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.external.system.model.impl.ExternalModuleBuilder
import com.jetbrains.cidr.external.system.workspace.ExternalOCWorkspaceUpdater
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.nio.file.Path
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

@Service(Service.Level.PROJECT)
class CompDBAdditionalContextProvider(val project: Project) : Disposable.Default {

    companion object {
        /**
         * The same key is used to write configurations and to recognise this service's own
         * configurations when filtering, so both uses must keep matching.
         */
        private const val CLIENT_KEY = "CMake-CompDB-Resolves"
        private val LOG = logger<CompDBAdditionalContextProvider>()

        fun getInstance(project: Project): CompDBAdditionalContextProvider = project.service()

        suspend fun getInstanceAsync(project: Project): CompDBAdditionalContextProvider =
            project.serviceAsync<CompDBAdditionalContextProvider>()
    }

    /**
     * The updater is disposed with this service; a null toolchain name asks for the default
     * toolchain, with the guessed project directory as the environment's base path.
     */
    private val ocWorkspaceUpdater = object : ExternalOCWorkspaceUpdater(project, CLIENT_KEY, this) {
        override fun createEnvironmentForToolchain(toolchainNameOrNullForDefault: String?): CPPEnvironment {
            val problems = EnvironmentProblems()
            val path = getProjectPath()
            val environment = CPPToolchains.createCPPEnvironment(project, path?.toFile(), toolchainNameOrNullForDefault, problems, false, null)
            // Problems collected during creation are raised here, before the non-null assertion is
            // reached.
            problems.throwAsExecutionException()
            LOG.assertTrue(environment != null)
            return environment!!
        }
    }

    /**
     * Null when no project directory can be guessed; addContextFromDatabases then logs a warning
     * and does nothing.
     */
    internal fun getProjectPath(): Path? = ProjectUtil.guessProjectDir(project)?.toNioPath()

    /**
     * Files that fail to parse are dropped, so an empty input or all-failing files still reaches
     * the update with a module holding zero configurations.
     */
    suspend fun addContextFromDatabases(databaseFilesPerEnvironment: Collection<Pair<Collection<VirtualFile>, CPPEnvironment>>) {
        val projectPath = getProjectPath()
        if (projectPath == null) {
            LOG.warn("Project path not found")
            return
        }
        withBackgroundProgress(project, CMakeCompDBBundle.message("adding.context.progress.title"), TaskCancellation.cancellable()) {
            val moduleBuilder = ExternalModuleBuilder()

            databaseFilesPerEnvironment.forEach { (databaseFiles, environment) ->
                val models = mutableListOf<CompDBModel>()
                for (databaseFile in databaseFiles) {
                    val model = parseModel(databaseFile, environment)
                    if (model != null) {
                        models.add(model)
                    }
                }
                // Checks for cancellation between the parse and convert phases, so a cancelled
                // task stops before merging partial results.
                ensureActive()
                val commands = models.flatMap { it.commandObjects }
                val resolveConfigurations = convertModelToExternalConfigurations(commands, environment)
                ensureActive()
                moduleBuilder.withResolveConfigurations(resolveConfigurations)
            }
            // Configurations from every environment end up in one module and one workspace update.
            val externalModule = moduleBuilder()
            CompDBCollector.logAddedResolves(externalModule.resolveConfigurations.size)
            val updatedModel = ocWorkspaceUpdater.updateOCModel(listOf(null to externalModule), projectPath)
            // When the updater returns null, nothing is committed.
            updatedModel?.commitModel()
        }
    }

    suspend fun addContextFromDatabase(databaseFile: VirtualFile, cppEnvironment: CPPEnvironment) {
        addContextFromDatabases(listOf(listOf(databaseFile) to cppEnvironment))
    }

    /**
     * Convenience overload that pairs every file with the same environment.
     */
    suspend fun addContextFromDatabases(databaseFiles: Collection<VirtualFile>, cppEnvironment: CPPEnvironment) = addContextFromDatabases(listOf(databaseFiles to cppEnvironment))

    suspend fun cleanContexts() {
        // The same client key as addContextFromDatabases, so this commit targets exactly the
        // configurations that method adds.
        val model = OCWorkspace.getInstance(project).getModifiableModel(CLIENT_KEY, true)
        try {
            model.preCommit()
        }
        catch (e: Exception) {
            // The model is disposed before rethrowing, so a failed preCommit does not leave it
            // open.
            Disposer.dispose(model)
            throw e
        }
        model.commitModel()
    }

    private suspend fun parseModel(databaseFile: VirtualFile, environment: CPPEnvironment): CompDBModel? = coroutineScope {
        // Synchronous, non-recursive refresh, so the file's current contents on disk are read.
        VfsUtil.markDirtyAndRefresh(false, false, false, databaseFile)
        ensureActive()
        val models = runCatching {
            // The disposable ends with this coroutine scope, so anything registered on it lives
            // only for this parse.
            CompDBModel.createFromJson(databaseFile, environment, asDisposable())
        }
        models.onFailure { e ->
            e.rethrowControlFlowException()
            LOG.warnWithDebug("Failed to parse CompDB file: $databaseFile", e)
        }
        val modelResults = models.getOrNull()
        LOG.trace { "CompDB modelResults: ${modelResults?.joinToString(", ")}" }
        // Uses only the first Success among the results. Returns null on exception or when no
        // result succeeded.
        modelResults?.filterIsInstance<Success>()?.firstOrNull()?.model
    }

    private suspend fun convertModelToExternalConfigurations(commands: Collection<CompDBModelCommandObject>, environment: CPPEnvironment): List<ExternalResolveConfiguration> = coroutineScope {
        val converter = CPPCompilationCommandConverter(environment, project, coroutineContext)
        val workspace = OCWorkspace.getInstance(project)
        // Taken once before the loop, so configurations added by this call are not part of the
        // set.
        val additionalConfigurations = workspace.getConfigurations(CLIENT_KEY).toSet()
        return@coroutineScope buildList {
            for (command in commands) {
                try {
                    val cppCommandObject = command.toCPPCommandObject()
                    // skip files that already have configurations from other sources
                    if (!workspace.getConfigurationsForFile(VfsUtil.fileToUrl(cppCommandObject.file)).any { it !in additionalConfigurations }) {
                        add(converter.convert(cppCommandObject))
                    }
                } catch (e: CPPCompilationCommandConverter.UnresolvedCompilerException) {
                    // Only this command is skipped; the rest of the loop continues.
                    LOG.warn("Unresolved compiler for command: $command", e)
                }
            }
        }
    }
}

/**
 * Workspace commits must run inside a write action.
 */
internal suspend fun OCWorkspace.ModifiableModel.commitModel() {
    writeAction { commit() }
}
