/*
 * Holds a command's request flag, method and params text; parseParams gives null for empty params,
 * otherwise the parsed JSON tree.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.google.gson.JsonElement
import com.google.gson.JsonParser

data class ClangCommand(
  var request: Boolean = true,
  var method: String = "",
  var params: String = "") {
  fun parseParams(): JsonElement? {
    return if (params.isEmpty()) null else JsonParser().parse(params)
  }
}
