/*
 * Function object that lowercases a string with StringUtil, for use as a (String) -> String
 * mapper.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.util.text.StringUtil

internal object LowerCaseMapper : (String) -> String by {
  StringUtil.toLowerCase(it)
}
