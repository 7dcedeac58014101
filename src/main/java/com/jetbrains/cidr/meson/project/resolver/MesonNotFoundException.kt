package com.jetbrains.cidr.meson.project.resolver

import com.jetbrains.cidr.meson.bundle.MesonBundle

/**
 * Resolver exception that carries the bundled "Meson not found" message and an optional underlying
 * cause.
 */
class MesonNotFoundException(cause: Throwable? = null) : MesonResolverException(MesonBundle.message("resolver.meson.not.found"), cause)
