package com.jetbrains.cmake.docsInfo

/**
 * All documented forms of one command.
 */
class CMakeSignature(val commandName: String, val variants: List<CMakeSignatureVariant>)

/**
 * One documented form of a command: its signature line and the arguments parsed from it.
 */
class CMakeSignatureVariant(val text: String, val arguments: CMakeArgumentList)

class CMakeArgumentList(val args: List<CMakeCommandArgument>)
