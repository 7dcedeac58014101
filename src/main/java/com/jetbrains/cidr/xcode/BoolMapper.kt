package com.jetbrains.cidr.xcode

/**
 * Asks for a service reply that is a boolean, delivered as is.
 */
object BoolMapper : Mapper<Boolean>
