/*
 * Holds the makefile file that is handed to the helper when opening a project.
 */
package com.jetbrains.cidr.cpp.makefile.wizard

import java.io.File

data class OpenProjectSpec(val makefile: File)
