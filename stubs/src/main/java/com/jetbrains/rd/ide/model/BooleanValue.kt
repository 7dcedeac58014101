// Stand-in for the host's generated rd setting value: a boolean option as the backend sends it.
package com.jetbrains.rd.ide.model

data class BooleanValue(val value: Boolean)
