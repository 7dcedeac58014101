package com.jetbrains.cidr.cpp.cmake

import java.nio.file.Path

/** A path on the machine CMake runs on (here, this machine). */
data class MachinePath(val path: String) {
  fun toNioPath(): Path = Path.of(path)
}
