/*
 * Reads an NSError's localizedDescription message through the Objective-C runtime as a string.
 */
@file:JvmName("FoundationUtilKt")

package com.jetbrains.cidr

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID

internal fun getLocalizedDescription(nsError: ID): String? {
  return Foundation.toStringViaUTF8(Foundation.invoke(nsError, "localizedDescription"))
}
