/*
 * Maps an OS to its system toolset kind: Windows gets the Windows kind, and every other OS gets
 * the Unix kind.
 */
@file:JvmName("TrivialNativeToolchainKt")

package com.jetbrains.cidr.cpp.toolchains

import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet.Kind

internal fun nativeToolSetKind(os: OS) = if (os == OS.Windows) Kind.SYSTEM_WINDOWS_TOOLSET else Kind.SYSTEM_UNIX_TOOLSET
