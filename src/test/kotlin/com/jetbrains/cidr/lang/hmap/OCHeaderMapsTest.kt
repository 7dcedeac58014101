/*
 * Checks OCHeaderMaps: writing and reading a header map file in both byte orders, rejecting a file
 * that is not a header map, and its bucket hash.
 */
package com.jetbrains.cidr.lang.hmap

import com.intellij.openapi.util.io.ByteSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

class OCHeaderMapsTest {
  @Test
  fun writtenMapReadsBackInEitherByteOrder(@TempDir dir: Path) {
    val map = OCMutableHeaderMap.create(3)
    map.put("Foo/Foo.h", "/src/include/Foo.h")
    map.put("Bar.h", "/src/Bar.h")
    // A key may map to itself.
    map.put("plain.h", "plain.h")

    for (order in listOf(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN)) {
      val file = dir.resolve("map-$order.hmap")
      // Each order is written to its own file and read back without being told the order.
      OCHeaderMaps.writeToPath(map, file, overwrite = true, byteOrder = order)
      val read = OCHeaderMaps.readFromPath(file)!!
      assertEquals(3, read.size())
      // Lookup ignores case for this map, so foo/foo.h finds the entry stored as Foo/Foo.h.
      assertEquals("/src/include/Foo.h", read["foo/foo.h"])
      assertEquals("/src/Bar.h", read["Bar.h"])
      assertEquals("plain.h", read["plain.h"])
    }
  }

  @Test
  fun rejectsFilesThatAreNoHeaderMapAndHashesIgnoringCase(@TempDir dir: Path) {
    val file = dir.resolve("junk.hmap")
    Files.write(file, "not a header map at all, just text".toByteArray())
    // Plain text is not accepted as a header map and reads as null.
    assertNull(OCHeaderMaps.readFromPath(file))

    // The hash folds case: "AB" hashes as 'a' × 13 + 'b' × 13 = 1261 + 1274 = 2535.
    assertEquals('a'.code * 13 + 'b'.code * 13, OCHeaderMaps.hashBucketKey(ByteSequence("AB".toByteArray())))
  }
}
