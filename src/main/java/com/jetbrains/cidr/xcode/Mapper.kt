package com.jetbrains.cidr.xcode

/**
 * Marker interface parameterized by the mapped value type.
 */
interface Mapper<T> {
}
