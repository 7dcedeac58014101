@file:JvmName("OCWorkspaceInitializationUtil")

package com.jetbrains.cidr.lang.workspace

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.TestOnly

/**
 * Run [block] when the workspace initialization is finished.
 *
 * @see [awaitOCWorkspaceInitialization]
 */
fun Project.runWhenOrIfOCWorkspaceIsInitialized(disposable: Disposable, block: () -> Unit) {
    OCWorkspaceInitializationWaiter(this).waitForInitialization(disposable, block)
}

/**
 * Await the moment when the workspace initialization is finished.
 *
 * @see [runWhenOrIfOCWorkspaceIsInitialized]
 */
suspend fun Project.awaitOCWorkspaceInitialization() {
    OCWorkspaceInitializationWaiter(this).awaitInitialization()
}

/**
 * Run [block] when the workspace loading is finished.
 *
 * @see [awaitOCWorkspaceLoading]
 */
fun Project.runWhenOrIfOCWorkspaceIsLoaded(disposable: Disposable, block: () -> Unit) {
    OCWorkspaceLoadingWaiter(this).waitForInitialization(disposable, block)
}

/**
 * Await the moment when the workspace loading is finished.
 *
 * @see [runWhenOrIfOCWorkspaceIsLoaded]
 */
suspend fun Project.awaitOCWorkspaceLoading() {
    OCWorkspaceLoadingWaiter(this).awaitInitialization()
}

/**
 * Checks whether the workspace has been initialized.
 */
fun Project.isOCWorkspaceInitialized(): Boolean = OCWorkspaceImpl.getInstanceImpl(this).initialized

/**
 * Checks if the workspace is not empty.
 *
 * It internally calls `OCWorkspace#getConfigurations` method.
 */
fun Project.isOCWorkspaceNotEmpty(): Boolean = OCWorkspace.getInstance(this).isNotEmpty()

/**
 * This fetches the configurations on every call, so it is not a cached flag.
 */
fun OCWorkspace.isNotEmpty(): Boolean = !configurations.isEmpty()

/**
 * This suspends until the executor completes the project's tracker, which happens after both
 * activity phases have run or failed.
 */
@TestOnly
suspend fun Project.awaitPostOCWorkspaceStartupActivities() {
  val tracker = serviceAsync<PostOCWorkspaceStartupActivityTracker>()
  tracker.finished.await()
}

/**
 * Runs every registered activity in extension-list order. A failure in one is logged and the rest
 * still run. Cancellation and other control-flow exceptions are rethrown, so they abort the
 * remaining activities.
 */
suspend fun runCidrActivities(project: Project, epName: ExtensionPointName<out CidrProjectActivity>) {
  epName.extensionList.forEach { activity ->
    try {
      activity.runActivitySuspend(project)
    } catch (e: Throwable) {
      // This must come before logging, so that cancellation propagates instead of being reported
      // as an error.
      rethrowControlFlowException(e)
      LOG.error(e)
    }
  }
}
