package com.jetbrains.cidr.meson.project.resolver

/**
 * A Meson project reload failed; the message is shown to the user.
 */
open class MesonResolverException(message: String, cause: Throwable? = null) : Exception(message, cause)
