/*
 * This supplies the default charset of the workspace's project from the encoding manager, looked
 * up anew on every call.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.vfs.encoding.EncodingProjectManager

import java.nio.charset.Charset

private class DefaultCharsetProvider(private val workspace: CMakeWorkspace) : () -> Charset {
  override fun invoke(): Charset {
    return EncodingProjectManager.getInstance(workspace.project).defaultCharset
  }
}
