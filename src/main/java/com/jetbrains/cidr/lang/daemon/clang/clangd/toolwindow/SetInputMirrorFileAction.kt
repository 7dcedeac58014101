/*
 * Lets the user set or clear the clangd input mirror file path held on the project.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext

/**
 * An empty entry removes the stored path.
 */
internal class SetInputMirrorFileAction: SetStringKeyClangdProjectData(
    ClangDaemonContext.MIRROR_FILE_PATH,
    "Set input mirror file path (for the next clangd run)",
    AllIcons.Actions.Annotate,
    "Enter path (empty to disable mirroring)",
    "Path to mirror file")
