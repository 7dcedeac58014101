/*
 * Carries the compilation database file chosen when opening a project.
 */
package com.jetbrains.cidr.cpp.compdb.wizard

import java.io.File

data class OpenProjectSpec(val database: File)
