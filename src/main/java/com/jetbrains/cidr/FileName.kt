package com.jetbrains.cidr

import java.io.File

/**
 * A file shown by its name, with its full path beside it.
 */
data class FileName(val file: File) {
  val name: String
    get() = file.name

  val path: String
    get() = file.path

  override fun toString(): String = name
}
