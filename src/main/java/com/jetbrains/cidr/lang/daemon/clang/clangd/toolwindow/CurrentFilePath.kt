package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext

/**
 * Path of the file the action's context points at, or null when there is none.
 */
internal fun currentFilePath(dc: DataContext): String? = CommonDataKeys.VIRTUAL_FILE.getData(dc)?.path
