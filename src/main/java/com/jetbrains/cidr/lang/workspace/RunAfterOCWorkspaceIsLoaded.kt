package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Activity run after the workspace loading is finished.
 *
 * Other ways to handle the end of the workspace loading:
 * - [awaitOCWorkspaceLoading]
 * - [runWhenOrIfOCWorkspaceIsLoaded]
 *
 * @see [awaitOCWorkspaceLoading]
 * @see [runWhenOrIfOCWorkspaceIsLoaded]
 */
interface RunAfterOCWorkspaceIsLoaded : CidrProjectActivity {
  companion object {
    /**
     * This ID must match the extension point declaration. Extensions run only after all
     * initialized-phase activities.
     */
    val EP_NAME: ExtensionPointName<RunAfterOCWorkspaceIsLoaded> =
      ExtensionPointName.create("cidr.projectModel.runAfterOCWorkspaceIsLoaded")
  }
}
