package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.intellij.openapi.util.io.FileUtilRt
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.lang.OCFileTypeHelpers

private val ASSEMBLY_EXTENSIONS = setOf("s", "S", "sx", "asm")

/** Whether an input with this extension is an object file or a library, which only the linker reads. */
internal fun isObjectFileExtension(extension: String): Boolean = extension in OCFileTypeHelpers.objExtensions()

/** An assembler source, which gets no resolve configuration. */
internal val MkParsedArg.isAssemblyFile: Boolean
  get() = FileUtilRt.getExtension(value) in ASSEMBLY_EXTENSIONS

/** A C, C++, Objective-C or CUDA source or header. */
internal val MkParsedArg.isKnownFileType: Boolean
  get() = !isAssemblyFile && OCFileTypeHelpers.isKnownFileType(value)
