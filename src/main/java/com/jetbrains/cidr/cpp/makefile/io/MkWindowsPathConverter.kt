package com.jetbrains.cidr.cpp.makefile.io

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

/**
 * Converts MSYS/MinGW paths (`/c/dir/file`) to the native Windows form (`C:\dir\file`).
 */
interface MkWindowsPathConverter {
  /**
   * A path of the form `/x` or `/x/...` becomes `X:\...`; any other path only gets its slashes turned into
   * backslashes.
   */
  fun MkParsedArg.toNativeWindowsForm(): MkParsedArg {
    val match = MSYS_DRIVE.matchEntire(value)
    val native = when (match) {
      null -> value
      else -> match.groupValues[1].uppercase() + ":" + match.groupValues[2].ifEmpty { "/" }
    }
    return MkParsedArg(native.replace('/', '\\'))
  }
}

private val MSYS_DRIVE = Regex("^/([a-zA-Z])(/.*)?$")
