package com.jetbrains.cidr.cpp.compdb

import com.intellij.openapi.externalSystem.model.ProjectSystemId

/**
 * Identifies this external system; listeners compare task system ids against it to filter
 * compilation database tasks.
 */
val ID: ProjectSystemId = ProjectSystemId("CompDB", CompDBBundle.message("external.system.name"))

const val COMP_DB_FILE = "compile_commands.json"
const val COMP_DB_MSVC_FILE = "compile_commands.msvc.json"
const val COMP_DB_DEFAULT_TARGET_NAME = "COMPDB_DEFAULT"
const val COMP_DB_DEFAULT_CONFIGURATION_NAME = "COMPDB_DEFAULT"
