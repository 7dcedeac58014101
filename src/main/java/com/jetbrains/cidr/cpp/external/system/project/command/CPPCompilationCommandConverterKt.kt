/*
 * Derives a configuration's id and name from the command's source file: the id is the full path in
 * system-independent form, and the name is only the file name.
 */
@file:JvmName("CPPCompilationCommandConverterKt")

package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import org.jetbrains.annotations.NonNls

@NonNls
internal fun configurationId(command: CPPCommandObject): String = FileUtil.toSystemIndependentName(command.file.path)

@NlsSafe
internal fun configurationName(command: CPPCommandObject): String = command.file.name
