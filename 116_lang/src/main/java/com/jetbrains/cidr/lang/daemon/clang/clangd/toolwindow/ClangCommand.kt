/*
 * Holds a request flag, a method name and raw JSON parameter text, and parses that text into a
 * Gson tree on demand.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.google.gson.JsonElement
import com.google.gson.JsonParser

data class ClangCommand(var request: Boolean = true,
                        var method: String = "",
                        var params: String = "") {

  fun parseParams(): JsonElement? = when {
    // Empty text gives null instead of being handed to the parser.
    params.isEmpty() -> null
    else -> JsonParser().parse(params)
  }
}
