package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfo
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path

class XcodeCompilerInfoCacheSerializerTest {
  /**
   * Builds a CompilerInfo whose only content is one define line, which is enough to tell entries
   * apart after a round trip.
   */
  private fun info(define: String) = CompilerInfo(CidrCompilerSwitches.EMPTY, listOf(define), mapOf(), listOf(), listOf(), listOf(), listOf(), 0)

  private fun roundTrip(map: Map<CompilerSettingsKey, CompilerInfoCache.Result>): Map<CompilerSettingsKey, CompilerInfoCache.Result> {
    val serializer = XcodeCompilerInfoCacheSerializer()
    // The serializer writes the whole map into a byte buffer that deserialize then reads back.
    val bytes = ByteArrayOutputStream().also { serializer.serialize(map, DataOutputStream(it)) }.toByteArray()
    return serializer.deserialize(DataInputStream(ByteArrayInputStream(bytes)))
  }

  @Test
  fun `an entry reads back while its include paths keep their on-disk state, else as an empty placeholder`(@TempDir dir: Path) {
    val include = dir.resolve("include")
    Files.createDirectories(include)
    // The key names the include folder after -I. Deleting that folder later is what turns the read
    // entry into a placeholder.
    val key = CompilerSettingsKey("clang\u0000-I\u0000$include")
    val back = roundTrip(linkedMapOf(key to CompilerInfoCache.Result.create(key, info("#define A 1"))))
    assertEquals(listOf("#define A 1"), back[key]!!.info!!.defines)

    val serializer = XcodeCompilerInfoCacheSerializer()
    val bytes = ByteArrayOutputStream().also {
      serializer.serialize(linkedMapOf(key to CompilerInfoCache.Result.create(key, info("#define A 1"))), DataOutputStream(it))
    }.toByteArray()
    // The folder is deleted after writing but before reading, so only the reading side sees the
    // changed disk state.
    Files.delete(include)
    val stale = serializer.deserialize(DataInputStream(ByteArrayInputStream(bytes))).values.single()
    // The stale entry comes back with an empty key and CompilerInfo.EMPTY rather than being
    // dropped, so the map still holds one value.
    assertEquals("", stale.key.value)
    assertEquals(CompilerInfo.EMPTY, stale.info)
  }

  @Test
  fun `the cache snapshot is taken only when changed and leaves out failed entries`() {
    val cache = XcodeCompilerInfoCache()
    val good = CompilerSettingsKey("good")
    val bad = CompilerSettingsKey("bad")
    cache.thaw(mapOf(good to CompilerInfoCache.Result.create(good, info("#define B 2")),
                     bad to CompilerInfoCache.Result.error(bad, IllegalStateException("failed"))))
    // Right after thaw the cache counts as unchanged, so no snapshot is taken, although getCache
    // holds both entries, the failed one included.
    assertNull(cache.unsafeFreeze())
    assertEquals(2, cache.getCache().size)

    cache.reset()
    // After reset the snapshot is an empty map, and the next call gives null again because the
    // change has already been taken.
    assertEquals(emptyMap<CompilerSettingsKey, CompilerInfoCache.Result>(), cache.unsafeFreeze())
    assertNull(cache.unsafeFreeze())
  }
}
