package com.jetbrains.cidr.meson.project.resolver

/**
 * The meson introspection files could not be read or do not fit the expected model.
 */
class MesonModelException(message: String, cause: Throwable? = null) : Exception(message, cause)
