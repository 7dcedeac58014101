/*
 * Sets the shared reference to the string it receives, and repeated calls keep only the last one.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import kotlin.jvm.internal.Ref

internal class FatalErrorTargetSetter(private val target: Ref.ObjectRef<String?>) : Function1<String, Unit> {
  override fun invoke(groupValue: String) {
    target.element = groupValue
  }
}
