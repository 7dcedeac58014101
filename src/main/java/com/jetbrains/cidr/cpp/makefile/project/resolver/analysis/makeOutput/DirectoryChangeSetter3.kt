/*
 * Copies its string argument into the shared reference on every call, discarding whatever value
 * was stored there before.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import kotlin.jvm.internal.Ref

internal class DirectoryChangeSetter3(private val directory: Ref.ObjectRef<String?>) : Function1<String, Unit> {
  override fun invoke(groupValue: String) {
    directory.element = groupValue
  }
}
