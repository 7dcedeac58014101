/*
 * Checks the SDK directory name round trip. Name and variant are joined with a dollar sign and
 * parsing splits them back, while a null variant gives a name that parses back to a null variant.
 */
package com.jetbrains.cidr

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CidrZipBackedCacheTest {
  @Test
  fun sdkDirNamesCarryTheVariantAfterADollarSign() {
    val dirName = CidrZipBackedCache.buildSdkDirName("iphoneos", "simulator")
    assertEquals("iphoneos\$simulator", dirName)
    assertEquals("iphoneos" to "simulator", CidrZipBackedCache.parseSdkNameAndVariant(dirName))
    assertEquals("macosx" to null, CidrZipBackedCache.parseSdkNameAndVariant(CidrZipBackedCache.buildSdkDirName("macosx", null)))
  }
}
