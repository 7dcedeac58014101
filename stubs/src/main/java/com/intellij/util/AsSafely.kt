// Stand-in for the host platform's asSafely: a safe cast.
@file:JvmName("AsSafelyKt")

package com.intellij.util

inline fun <reified T> Any?.asSafely(): T? = this as? T
