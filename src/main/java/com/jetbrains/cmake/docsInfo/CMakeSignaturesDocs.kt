package com.jetbrains.cmake.docsInfo

import kotlinx.serialization.Serializable

/**
 * The contents of docsInfo/cmakeCommands.json: modules, each with its commands, each command with
 * the signature lines of its documented forms, as in "add_library(<name> [STATIC | SHARED] <source>...)".
 */
@Serializable
class CMakeSignaturesDocs(val modules: List<CMakeModuleDocs>)

@Serializable
class CMakeModuleDocs(val moduleName: String, val commands: List<CMakeCommandDocs>)

@Serializable
class CMakeCommandDocs(val commandName: String, val signatures: List<String>)
