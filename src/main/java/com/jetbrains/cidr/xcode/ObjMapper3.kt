/*
 * Turns three Foundation object IDs into a value of type T.
 */
package com.jetbrains.cidr.xcode

import com.intellij.ui.mac.foundation.ID

interface ObjMapper3<T> : Mapper<T> {
  fun map(arg1: ID, arg2: ID, arg3: ID): T
}
