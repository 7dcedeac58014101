package com.jetbrains.cidr.cpp.cmake.presets

import java.nio.file.Path

/**
 * The text of one presets file together with the path it stands for; the path is used to resolve
 * macros and to report problems even when the text does not come from that file.
 */
interface PresetContent {
  val file: Path
  val data: String
}
