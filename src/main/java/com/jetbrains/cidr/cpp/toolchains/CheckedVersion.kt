package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.ToolVersion
import org.jetbrains.annotations.Nls

/**
 * The version of one tool as the settings page shows it: the version text (null when none was
 * read), whether it could not be parsed, a warning about it, and where the tool comes from
 * (bundled with the IDE, or the tool set's own CMake or GDB).
 */
class CheckedVersion private constructor(
  val name: String,
  val version: String?,
  val rawVersion: String?,
  val isUnknown: Boolean,
  @Nls val warning: String?,
  val isBundled: Boolean,
  val isFromToolSet: Boolean,
) {
  constructor(name: String,
              version: ToolVersion?,
              @Nls warning: String? = null,
              bundled: Boolean = false,
              cmakePackaged: Boolean = false,
              gdbPackaged: Boolean = false)
    : this(name, version?.displayVersion, version?.displayVersion, version?.isUnknown == true, warning, bundled,
           cmakePackaged || gdbPackaged)

  constructor(name: String,
              version: String? = null,
              @Nls warning: String? = null,
              bundled: Boolean = false,
              cmakePackaged: Boolean = false,
              gdbPackaged: Boolean = false)
    : this(name, version, version, false, warning, bundled, cmakePackaged || gdbPackaged)

  /** No tool is used, so there is nothing to check. */
  val isDisabled: Boolean
    get() = false

  /** An unparsed version is still shown when it has text. */
  val showUnknownVersionWarning: Boolean
    get() = isUnknown && !version.isNullOrEmpty()
}
