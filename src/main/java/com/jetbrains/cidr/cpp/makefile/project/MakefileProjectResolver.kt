/*
 * Turns a Makefile-based project into a project data tree for the IDE's external system import.
 * resolveProjectInfo registers the task with a cancellation service and hands its disposable to
 * doResolveProject. That method builds the environment, loads the saved snapshot and packs
 * everything into a resolver state and scope. It then checks the clangd and toolchain
 * preconditions and runs a three-stage coroutine pipeline: the analyzer feeds the constructor
 * through a channel, and the constructor feeds buildTree. The new snapshot is saved only when the
 * tree is built without error, and cancellation surfaces as an ExternalSystemException.
 */
package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.BuildIssueEventImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.intellij.openapi.externalSystem.issue.BuildIssueException
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.getID
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileListenerArbiter
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverScope
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileSnapshotSerializer
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy
import com.jetbrains.cidr.cpp.makefile.project.resolver.produceChannel
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerWrapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.constructor.MakefileProjectConstructorWrapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.MakefileResolverIssue
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ClangdDisabledFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileCriticalFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ModuleStructureMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.RemoteNotSupportedFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.asException
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.external.system.ExternalBundle
import com.jetbrains.cidr.external.system.service.ExternalTaskDisposableCancellationService
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/**
 * Resolver for Makefile projects that the external system framework calls with the task id and
 * settings; cancelTask and resolveProjectInfo meet through the shared cancellation service keyed
 * by that id.
 */
@Suppress("UnstableApiUsage")
class MakefileProjectResolver : ExternalSystemProjectResolver<MakefileExecutionSettings> {

    /**
     * Framework entry point; the result is the project node from buildTree, and any failure
     * reaches the caller as an exception rather than a null result.
     */
    override fun resolveProjectInfo(
        id: ExternalSystemTaskId,
        projectPath: String,
        isPreviewMode: Boolean,
        settings: MakefileExecutionSettings?,
        resolverPolicy: ProjectResolverPolicy?,
        listener: ExternalSystemTaskNotificationListener
    ): DataNode<ProjectData>? {
        try {
            // The returned disposable is tied to this task id, so a later cancelTask for the same
            // id reaches the running resolve through the scope built from it; a null return means
            // the task could not be registered.
            val cancellationDisposable = ExternalTaskDisposableCancellationService.getInstance().start(id)
                ?: throw IllegalArgumentException(MakefileBundle.message("unexpected.error.message"))
            val progressIndicator = ProgressManager.getInstance().progressIndicator
            // Resolution expects to run under a progress indicator; the assertion reports when
            // there is none, and the indicator is then passed on into the resolver state.
            MakefileLog.LOG.assertTrue(progressIndicator != null)
            return doResolveProject(
                id,
                projectPath,
                progressIndicator,
                cancellationDisposable,
                settings,
                resolverPolicy,
                listener
            )
        } finally {
            // Runs on every exit path, including when start returned null or the resolve threw, so
            // the registration for this id is always released.
            ExternalTaskDisposableCancellationService.getInstance().finish(id)
       }
    }

    /**
     * Cancellation is delegated by task id, and the service's answer is what the framework gets
     * back.
     */
    override fun cancelTask(taskId: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean {
        return ExternalTaskDisposableCancellationService.getInstance().cancel(taskId)
    }

    /**
     * Prepares all inputs, runs the precondition checks, then blocks on the coroutine pipeline
     * until the project tree is ready.
     */
    private fun doResolveProject(
        taskId: ExternalSystemTaskId,
        projectPath: String,
        progressIndicator: ProgressIndicator,
        cancellationDisposable: Disposable,
        settings: MakefileExecutionSettings?,
        resolverPolicy: ProjectResolverPolicy?,
        listener: ExternalSystemTaskNotificationListener
    ): DataNode<ProjectData>? = run {

        val projectPathIO = File(projectPath)
        // Only validates that a project directory can be determined
        val projectDirIO = (if (projectPathIO.isDirectory) projectPathIO else projectPathIO.parentFile)
            ?: throw IllegalArgumentException(
                ExternalBundle.message("project.path.invalid.message", projectPath)
            )

        val project =
            taskId.findProject() ?: throw IllegalArgumentException(MakefileBundle.message("unexpected.error.message"))
        // A null policy or one of another type falls back to a default Makefile policy; settings
        // fall back the same way on the next line.
        val makeResolverPolicy = (resolverPolicy as? MkProjectResolverPolicy) ?: MkProjectResolverPolicy()
        val executionSettings: MakefileExecutionSettings = settings ?: MakefileExecutionSettings.default()

        val environment = try {
            createEnvironment(executionSettings.toolchainName, project)
        } catch (ex: EnvironmentIssueException) {
            // Each environment issue becomes its own ERROR build event, so the user sees the
            // specific problems; the bare exception afterwards only ends the import.
            for (issue in ex.issues) {
                listener.onStatusChange(
                    ExternalSystemBuildEvent(
                        taskId,
                        BuildIssueEventImpl(taskId, issue, MessageEvent.Kind.ERROR)
                    )
                )
            }
            throw ExternalSystemException()
        }

        val snapshotSerializer = MakefileSnapshotSerializer()
        // The previous snapshot goes into the state, and the merged result is written back only
        // after a successful resolve.
        val snapshot = snapshotSerializer.load(project)

        // The path is passed as given, not as the directory derived above, so buildTree names the
        // project after its last segment, e.g. "b" for "/a/b".
        val state = MakefileResolverState(
            taskId,
            projectPathIO.toPath(),
            project,
            executionSettings,
            makeResolverPolicy,
            listener,
            environment,
            snapshot,
            progressIndicator
        )
        val scope = MakefileResolverScope(state, cancellationDisposable)

        // Both checks throw BuildIssueException before any coroutine starts and outside the try
        // below, so they are not turned into the cancelled message.
        doCheckClangd(scope.state)
        doCheckRemoteToolchain(scope.state)

        try {
            // Blocks the resolver thread until the tree is built; save is chained after await, so
            // a thrown failure skips it.
            return@run runBlocking {
                resolveProjectAsync(scope)
                    .await().also {
                        snapshotSerializer.save(state.commandsMerger.newSnapshot, project)
                    }
            }
        } catch (ex: CancellationException) {
            MakefileLog.LOG.debug("Makefile project resolve cancelled: $ex")
            throw ExternalSystemException(
                MakefileBundle.message("resolve.cancelled.error.message")
            )
        }
    }

    /**
     * Wires analyzer, constructor and tree builder as concurrent coroutines in the scope, linked
     * by channels, and returns the deferred tree without waiting.
     */
    private fun resolveProjectAsync(
        scope: MakefileResolverScope
    ): Deferred<DataNode<ProjectData>?> = run {
        // A single arbiter supplies separate listeners to the analyzer and the constructor stages.
        val arbiter = MakefileListenerArbiter(scope.state)
        val analysisOutput = scope.produceChannel(
            context = CoroutineName("project analyzer wrapper")
        ) { channel ->
            MakefileProjectAnalyzerWrapper(
                scope.state,
                arbiter.analyzerListener,
                scope,
                coroutineContext,
            ) .analyze(channel)
        }
        // The constructor consumes the analyzer's channel and produces constructor messages for
        // buildTree.
        val constructorOutput = scope.produceChannel(
            context = CoroutineName("project constructor wrapper")
        ) { channel ->
            MakefileProjectConstructorWrapper(
                scope.state,
                arbiter.constructorListener,
                scope,
                coroutineContext,
            ) .construct(analysisOutput, channel)
        }
        // Started in the resolver scope, so cancelling the scope through the task disposable stops
        // all three stages.
        return@run scope.async(CoroutineName("build tree")) {
            scope.buildTree(constructorOutput)
        }
    }

    /**
     * Drains the constructor channel, attaching each module structure to a fresh project node and
     * remembering the first critical failure.
     */
    private suspend fun MakefileResolverScope.buildTree(
        channel: ReceiveChannel<MakefileConstructorMessage>
    ): DataNode<ProjectData>? {

        val state = this.state
        val projectName = state.projectPath.fileName.toString()
        val projectData = ProjectData(
            getID(),
            projectName,
            state.projectPath.toString(),
            state.projectPath.toString()
        )
        val projectNode = DataNode(ProjectKeys.PROJECT, projectData, null)
        // compareAndSet from null keeps only the first critical failure; later ones are ignored,
        // but the loop keeps draining.
        val failure = AtomicReference<MakefileConstructorMessage>()

        try {
            // The loop ends when the constructor closes its channel; message types not matched
            // below are skipped.
            for (message in channel) {
                when(message) {
                    is ModuleStructureMessage ->
                        projectNode.addChild(message.moduleStructure)
                    is MakefileCriticalFailure ->
                        failure.compareAndSet(null, message)
                }
            }
        } catch (e: CancellationException) {
            MakefileLog.LOG.debug(e)
            // Rethrown after logging so cancellation still propagates to doResolveProject.
            throw e
        }
        (failure.get() as MakefileError?)?.let {
            // The failure is thrown only after the channel is fully drained, and the partly built
            // project node is discarded.
            throw ExternalSystemException(it.asException())
        }

        // Children appear in the order their module messages arrived.
        return projectNode
    }

    @Throws(ExternalSystemException::class)
    private fun doCheckClangd(state: MakefileResolverState) {
        // The import requires clangd to be enabled for this project and fails with a dedicated
        // build issue otherwise.
        if (!ClangdSettings.getInstance(state.project).isClangdEnabled()) {
            throw BuildIssueException(MakefileResolverIssue(
                ClangdDisabledFailure()
            ))
        }
    }

    @Throws(ExternalSystemException::class)
    private fun doCheckRemoteToolchain(state: MakefileResolverState) {
        val toolSet = state.environment.toolSet
        // A remote toolchain stops the import with its own build issue, before any analysis runs.
        if (toolSet.isRemote) {
            throw BuildIssueException(MakefileResolverIssue(
                RemoteNotSupportedFailure()
            ))
        }
    }
}
