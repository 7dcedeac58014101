/*
 * Exposes the registered C++ toolchains as a Computable for deferred evaluation.
 */
package com.jetbrains.cidr.cpp.diagnostics

import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains

class RemoteToolchainsComputable<T> : Computable<T> {
  override fun compute(): T {
    // Unchecked cast, so T must match the toolchains collection's type.
    return CPPToolchains.getInstance().toolchains as T
  }
}
