// Stand-in for the host's rd pretty printer of protocol values.
package com.jetbrains.rd.util.string

fun Any.printToString(): String = toString()
