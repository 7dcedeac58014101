package com.jetbrains.cidr.cpp.toolchains

import java.io.File

/**
 * The tool set installations found on this machine (Windows only): Visual Studio, MinGW and
 * Cygwin homes and WSL distribution names.
 */
class ToolSetInstallations {
  val msvc: MutableList<File> = ArrayList()
  val mingw: MutableList<File> = ArrayList()
  val cygwin: MutableList<File> = ArrayList()
  val wsl: MutableList<String> = ArrayList()
}
