/*
 * Stores each received string into the shared reference and replaces any previous value on later
 * calls.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import kotlin.jvm.internal.Ref

internal class MessageSetter3(private val message: Ref.ObjectRef<String?>) : Function1<String, Unit> {
  override fun invoke(groupValue: String) {
    message.element = groupValue
  }
}
