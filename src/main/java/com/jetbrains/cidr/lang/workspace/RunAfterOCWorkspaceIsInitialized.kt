package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Activity run after the workspace initialization is finished.
 *
 * Other ways to handle the end of the workspace initialization:
 * - [awaitOCWorkspaceInitialization]
 * - [runWhenOrIfOCWorkspaceIsInitialized]
 *
 * @see [awaitOCWorkspaceInitialization]
 * @see [runWhenOrIfOCWorkspaceIsInitialized]
 *
 * @see [RunAfterOCWorkspaceIsLoaded]
 * @see [awaitOCWorkspaceLoading]
 */
interface RunAfterOCWorkspaceIsInitialized : CidrProjectActivity {
  companion object {
    /**
     * This ID must match the extension point declaration. Extensions run once initialization is
     * awaited, before loading is awaited.
     */
    val EP_NAME: ExtensionPointName<RunAfterOCWorkspaceIsInitialized> =
      ExtensionPointName.create("cidr.projectModel.runAfterOCWorkspaceIsInitialized")
  }
}
