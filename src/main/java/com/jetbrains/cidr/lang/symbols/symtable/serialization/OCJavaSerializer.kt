package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.serializers.JavaSerializer

/**
 * Falls back to Java serialization for values Kryo cannot write field by field.
 */
internal class OCJavaSerializer : JavaSerializer()
