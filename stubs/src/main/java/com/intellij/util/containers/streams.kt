// Stand-in for the host platform's stream helpers of arrays.
@file:JvmName("StreamsKt")

package com.intellij.util.containers

import java.util.stream.Stream

fun <T> Array<out T>.stream(): Stream<T> = java.util.Arrays.stream(this)

fun <T> Stream<T>.isEmpty(): Boolean = findAny().isEmpty
