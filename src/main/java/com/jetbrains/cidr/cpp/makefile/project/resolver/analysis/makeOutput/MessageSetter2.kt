/*
 * Overwrites the shared reference's element with the argument, so the caller can read it after
 * invoking this function.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import kotlin.jvm.internal.Ref

internal class MessageSetter2(private val message: Ref.ObjectRef<String?>) : Function1<String, Unit> {
  override fun invoke(groupValue: String) {
    message.element = groupValue
  }
}
