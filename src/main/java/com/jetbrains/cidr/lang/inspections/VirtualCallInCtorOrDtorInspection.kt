/*
 * Ties the clang-tidy check "clion-virtual-call-in-ctor-or-dtor" to an inspection whose display
 * name comes from the inspections bundle.
 */
package com.jetbrains.cidr.lang.inspections

import com.jetbrains.cidr.lang.OCInspectionsBundle

class VirtualCallInCtorOrDtorInspection : OurClangTidyInspection() {
  override fun getCheckName(): String = CHECK_NAME

  override fun getDisplayName(): String = OCInspectionsBundle.message("inspection.name.virtual.call.in.ctor.or.dtor")

  companion object {
    const val CHECK_NAME: String = "clion-virtual-call-in-ctor-or-dtor"
  }
}
