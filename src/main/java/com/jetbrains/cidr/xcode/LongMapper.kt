package com.jetbrains.cidr.xcode

/**
 * Asks for a service reply that is an integer, delivered as a Long.
 */
object LongMapper : Mapper<Long>
