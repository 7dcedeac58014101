/*
 * Assigns its string argument to the reference the caller passes in, so both sides see the update.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import kotlin.jvm.internal.Ref

internal class MessageSetter4(private val message: Ref.ObjectRef<String?>) : Function1<String, Unit> {
  override fun invoke(groupValue: String) {
    message.element = groupValue
  }
}
