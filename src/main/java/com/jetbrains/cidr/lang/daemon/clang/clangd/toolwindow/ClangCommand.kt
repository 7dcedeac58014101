/*
 * Holds one clangd message to send, with its JSON params parsed only when asked; empty params give
 * null.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.google.gson.JsonElement
import com.google.gson.JsonParser

data class ClangCommand(
  var request: Boolean = true,
  var method: String = "",
  var params: String = ""
) {
  fun parseParams(): JsonElement? {
    if (params.isEmpty()) return null

    return JsonParser.parseString(params)
  }
}
