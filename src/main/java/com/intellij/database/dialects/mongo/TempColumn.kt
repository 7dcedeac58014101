package com.intellij.database.dialects.mongo

/**
 * A grid column collected while reading documents; the type stays open until a value reveals it.
 */
internal class TempColumn(val columnNum: Int, val name: String, var type: Pair<Int, String>?, val clazz: String?)
