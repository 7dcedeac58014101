package com.jetbrains.cidr.cpp.cmake.model.api

/**
 * A CMake file API reply that cannot be read: a missing reply file, member or value.
 */
class CMakeApiException(message: String, cause: Throwable? = null) : Exception(message, cause)
