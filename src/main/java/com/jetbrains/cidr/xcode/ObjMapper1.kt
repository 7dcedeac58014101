/*
 * Turns one Foundation object ID into a value of type T.
 */
package com.jetbrains.cidr.xcode

import com.intellij.ui.mac.foundation.ID

interface ObjMapper1<T> : Mapper<T> {
  fun map(arg1: ID): T
}
