/*
 * Supplies a function object that always returns null when invoked.
 */
package com.jetbrains.cidr.xcode.settings

object ArchSetOfDefault : () -> Nothing? {
  override fun invoke(): Nothing? = null
}
