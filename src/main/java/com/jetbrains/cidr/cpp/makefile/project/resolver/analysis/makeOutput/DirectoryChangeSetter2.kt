/*
 * Each call overwrites the shared reference with its string argument, so whoever holds that
 * reference sees only the latest value.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import kotlin.jvm.internal.Ref

internal class DirectoryChangeSetter2(private val directory: Ref.ObjectRef<String?>) : Function1<String, Unit> {
  override fun invoke(groupValue: String) {
    directory.element = groupValue
  }
}
