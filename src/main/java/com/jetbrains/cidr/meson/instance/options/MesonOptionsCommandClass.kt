package com.jetbrains.cidr.meson.instance.options

/**
 * The meson options command; the option converters beside it log under its name.
 */
internal class MesonOptionsCommand
