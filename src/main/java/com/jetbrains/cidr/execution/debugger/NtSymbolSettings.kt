package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.application.PathManager
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XCollection
import java.nio.file.Path

/**
 * Where the debugger gets Windows debug symbols: symbol servers to download them from, local symbol storages,
 * and the folder downloaded symbols are cached in.
 */
@Tag("nt-symbol-settings")
class NtSymbolSettings {
  /** Whether the symbol servers and storages are used at all. */
  var isEnabled: Boolean = false

  /** The cache folder; empty for the default one. */
  var symbolCachePath: String = ""

  @get:XCollection
  var servers: MutableList<NtSymbolPathEntry> = mutableListOf()

  @get:XCollection
  var storages: MutableList<NtSymbolPathEntry> = mutableListOf()

  /** The cache folder in use: the chosen one, else the default. */
  val effectiveSymbolCachePath: String
    get() = symbolCachePath.ifBlank { getDefaultSymbolCachePath() }

  companion object {
    const val MICROSOFT_SYMBOL_SERVER_URL: String = "https://msdl.microsoft.com/download/symbols"

    @JvmStatic
    fun getDefaultSymbolCachePath(): String = Path.of(PathManager.getSystemPath(), "SymbolCache").toString()
  }
}
