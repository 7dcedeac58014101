/*
 * Checks OCHeaderMapSerializer round trips. writeMaps and readMaps take stream factories, so the
 * tests write into and read from byte arrays. The first test serializes a builder holding three
 * maps keyed by virtual files and reads it back after one of those files is deleted. The second
 * test checks inputs that read back as null.
 */
package com.jetbrains.cidr.lang.hmap

import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path

class OCHeaderMapSerializerTest {
  private fun write(serializer: OCHeaderMapSerializer, maps: MapsCache): ByteArray {
    val bytes = ByteArrayOutputStream()
    // writeMaps is given a factory for the output stream, not a stream.
    serializer.writeMaps(maps) { DataOutputStream(bytes) }
    return bytes.toByteArray()
  }

  private fun read(serializer: OCHeaderMapSerializer, bytes: ByteArray) =
    serializer.readMaps { DataInputStream(ByteArrayInputStream(bytes)) }

  @Test
  fun headerMapsOfABuilderReadBackKeyedByTheirFiles(@TempDir dir: Path) {
    val fs = LocalFileSystem.getInstance()
    val app = fs.findFileByNioFile(Files.createFile(dir.resolve("App.hmap")))!!
    val empty = fs.findFileByNioFile(Files.createFile(dir.resolve("Empty.hmap")))!!
    val gone = Files.createFile(dir.resolve("Gone.hmap"))
    val goneFile = fs.findFileByNioFile(gone)!!

    // The map is built case-sensitive, and the map read back keeps that.
    val appMap = OCMutableHeaderMap.create(2, true).apply {
      put("App/View.h", "/src/ui/View.h")
      put("Model.h", "/src/Model.h")
    }
    // The builder is created under parent and each pointer under the builder, so disposing parent
    // at the end releases them all.
    val parent = Disposer.newDisposable()
    val builder = MapsCache.Builder(parent)
    // Gone.hmap carries the same map as App.hmap, so only its missing file can make it drop out.
    for ((file, map) in listOf(app to appMap, empty to OCHeaderMap.emptyMap(), goneFile to appMap)) {
      builder.map[file] = map to VirtualFilePointerManager.getInstance().create(file, builder, null)
    }

    val serializer = OCHeaderMapSerializer()
    val bytes = write(serializer, builder)
    // The file is deleted after writing and before reading, so the bytes still hold its entry.
    Files.delete(gone)
    val read = read(serializer, bytes)!!

    // A file deleted before reading is dropped; the empty map comes back as the shared empty map.
    assertEquals(setOf(app, empty), read.keys)
    // Both entries and the case sensitivity survive the round trip.
    assertEquals(true, read[app]!!.isCaseSensitive)
    assertEquals("/src/ui/View.h", read[app]!!["App/View.h"])
    assertEquals("/src/Model.h", read[app]!!["Model.h"])
    assertSame(OCHeaderMap.emptyMap(), read[empty])
    Disposer.dispose(parent)
  }

  @Test
  fun nothingIsReadFromAnEmptyCacheOrAnotherVersion() {
    val serializer = OCHeaderMapSerializer()
    // Only a builder is written; the empty cache leaves the stream empty.
    assertNull(read(serializer, write(serializer, MapsCache.Empty)))

    val otherVersion = ByteArrayOutputStream()
    // A stream that starts with the long -1 is taken as a different version and reads as null.
    DataOutputStream(otherVersion).use { it.writeLong(-1L) }
    assertNull(read(serializer, otherVersion.toByteArray()))
  }
}
