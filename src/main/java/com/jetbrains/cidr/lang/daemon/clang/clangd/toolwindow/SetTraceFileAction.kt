/*
 * Lets the user set or clear the clangd trace file path held on the project.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext

/**
 * An empty entry removes the stored path.
 */
internal class SetTraceFileAction: SetStringKeyClangdProjectData(
    ClangDaemonContext.TRACE_FILE_PATH,
    "Set trace file path (for the next clangd run)",
    AllIcons.Actions.ProfileCPU,
    "Enter path (empty to disable tracing)",
    "Path to tracing file")
