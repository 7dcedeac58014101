/*
 * Creates native toolchains whose toolset kind depends only on the OS, either with their own
 * debugger or with a given one. The constructor is private, so instances come only from the
 * companion's factories, which default to the OS that CPPToolchains reports.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet.Kind
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains.Toolchain

import kotlin.jvm.JvmStatic

class TrivialNativeToolchain private constructor(os: OS, toolSetKind: Kind) : Toolchain(os, toolSetKind) {
  override fun supportsBundledGDB(): Boolean = GDB.hasBundledGDB()

  companion object {
    @JvmStatic
    fun createInstance(osType: OS = CPPToolchains.getInstance().os): Toolchain = TrivialNativeToolchain(osType, nativeToolSetKind(osType)).apply { setDebugger(debugger) }

    // Builds the default instance first, then replaces its debugger with the one passed in.
    fun forDebugger(debugger: CPPDebugger, osType: OS = CPPToolchains.getInstance().os): Toolchain = createInstance(osType).apply { setDebugger(debugger) }
  }
}
