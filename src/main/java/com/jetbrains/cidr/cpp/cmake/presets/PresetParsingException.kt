package com.jetbrains.cidr.cpp.cmake.presets

/**
 * Base of the failures met while reading CMake presets.
 */
open class PresetParsingException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/**
 * A presets file that cannot be read or does not follow the presets schema.
 */
class InvalidSchemaException(cause: Throwable) : PresetParsingException(cause.message, cause)
