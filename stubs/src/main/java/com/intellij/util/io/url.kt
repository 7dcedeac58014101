// Stand-in for the host platform's URL query encoding helper (encodeUrlQueryParameter), over java.net.URLEncoder.
package com.intellij.util.io

fun encodeUrlQueryParameter(value: String): String = java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
