package com.jetbrains.cidr.cpp.cmake

import java.util.zip.CRC32

internal class CalcProfilesHashUpdateNullableString(private val crc: CRC32) : (String?) -> Unit? {
  override fun invoke(obj: String?): Unit? {
    // A presence marker keeps null and empty strings apart in the hash
    crc.update(if (obj == null) 0 else 1)
    // The text is hashed as UTF-8 bytes after the marker; null adds only the marker.
    return obj?.let { crc.update(it.toByteArray(Charsets.UTF_8)) }
  }
}
