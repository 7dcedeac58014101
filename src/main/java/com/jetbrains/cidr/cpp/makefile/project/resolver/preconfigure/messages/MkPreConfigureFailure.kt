/*
 * Critical pre-configure failure with a description and optional cause. Its details are the
 * cause's toString, or null when there is no cause.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.messages

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileCriticalFailure

class MkPreConfigureFailure(
  override val description: String,
  override val cause: Throwable? = null,
) : MakefileCriticalFailure {

  override val details: String?
    get() = cause?.toString()
}
