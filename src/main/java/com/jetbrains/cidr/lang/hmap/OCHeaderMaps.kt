/*
 * Reads and writes header maps: a 24-byte header, a table of three-int buckets holding string-pool
 * offsets for a key, a path prefix and a path suffix, then a NUL-terminated string pool. Reading
 * sniffs the byte order from the header, lazily walks the non-empty buckets and rebuilds each
 * entry as key to prefix plus suffix, returning null when an IOException or ArithmeticException is
 * thrown. Writing interns every string into a StringPoolBuilder, places buckets in an
 * open-addressed table by a case-insensitive byte hash, then emits the header, the buckets and the
 * pool in that order. On macOS, strings are NFD-normalized when written and NFC-normalized when
 * read, unless the test flag disables it.
 */
package com.jetbrains.cidr.lang.hmap

import com.google.common.annotations.VisibleForTesting
import com.google.common.io.ByteStreams
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.ByteSequence
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import gnu.trove.TIntIntHashMap
import gnu.trove.TIntObjectHashMap
import gnu.trove.TObjectIntHashMap
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SeekableByteChannel
import java.nio.channels.WritableByteChannel
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.text.Normalizer
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

object OCHeaderMaps {
  @JvmStatic
  fun readFromFile(file: VirtualFile): OCMutableHeaderMap? {
    return readFromPath(VfsUtilCore.virtualToIoFile(file).toPath(), false)
  }

  @JvmStatic
  fun readFromPath(path: Path): OCMutableHeaderMap? {
    return readFromPath(path, false)
  }

  /**
   * @return null if the stream cannot be parsed as a header map
   */
  @JvmStatic
  @ApiStatus.Experimental
  fun readFromChannel(channel: SeekableByteChannel): OCMutableHeaderMap? {
    return readFromChannel(channel, false)
  }

  @TestOnly
  @JvmStatic
  fun unsafeReadAsCaseSensitive(path: Path): OCMutableHeaderMap? {
    return readFromPath(path, true)
  }

  @JvmStatic
  private fun readFromPath(path: Path, caseSensitive: Boolean): OCMutableHeaderMap? {
    try {
      // The channel is closed by use whether parsing returns a map or null.
      Files.newByteChannel(path, StandardOpenOption.READ).use { channel ->
        return readFromChannel(channel, caseSensitive)
      }
    }
    catch (e: IOException) {
      return null
    }
  }

  @JvmStatic
  private fun readFromChannel(channel: SeekableByteChannel, caseSensitive: Boolean): OCMutableHeaderMap? {
    try {
      val headerBuffer = channel.read(24)
      // A source shorter than the 24-byte header is not treated as a header map.
      if (headerBuffer.remaining() < 24) return null

      // Candidate byte orders handed to the sniffing parser, little-endian first.
      val orders = arrayOf(
        ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN
      )

      val header = Header.Companion.parseNextSniffingByteOrder(headerBuffer, orders)
                   ?: return null

      // Buckets are decoded with whatever byte order headerBuffer carries after the header parse,
      // so both regions use the same order.
      val bucketsBuffer = channel.read(header.bucketsBytes)
        .order(headerBuffer.order())
        .asIntBuffer()
      // Lazy sequence: each pull skips empty buckets and yields the next filled one, or null to
      // end once fewer than three ints remain, so a truncated last bucket is ignored.
      val buckets: Sequence<Bucket> = generateSequence {
        // each bucket consists of three ints
        while (bucketsBuffer.remaining() >= 3) {
          val bucket = Bucket.parseNext(bucketsBuffer)

          if (bucket != Bucket.empty) return@generateSequence bucket
        }
        null
      }

      val stringsOffset = header.stringsOffset
      // The string pool runs from stringsOffset to the end of the channel; an offset past the end
      // gives a negative size and a null result.
      val stringsBytes = channel.size() - stringsOffset
      if (stringsBytes < 0) return null
      // toIntExact throws ArithmeticException for a pool larger than the Int range, which is
      // caught below as a parse failure.
      val stringsBuffer = channel.position(stringsOffset)
        .read(stringsBytes.toIntExact())

      val map = OCMutableHeaderMap.create(header.numEntries, caseSensitive)
      return map.reconstructFrom(header, buckets, stringsBuffer)
    }
    catch (e: IOException) {
      return null
    }
    catch (e: ArithmeticException) {
      return null
    }
  }

  @JvmStatic
  private fun OCMutableHeaderMap.reconstructFrom(header: Header, buckets: Sequence<Bucket>, stringsBuffer: ByteBuffer): OCMutableHeaderMap {
    val stringPool = TIntObjectHashMap<String>(header.numEntries)

    // An offset equal to limit passes the range check but yields an empty slice and so null;
    // decoded strings are cached per offset, so a shared prefix is decoded once.
    fun getNullTerminatedString(buffer: ByteBuffer, offset: Int): String? {
      val limit = buffer.limit()

      if (offset !in 0..limit) return null

      stringPool.get(offset)?.let { return it }

      buffer.position(offset)

      val slice = buffer.slice()

      while (slice.hasRemaining()) {
        val lastByte = slice.get()

        if (lastByte == NUL) {
          // Steps back over the NUL and flips, so the slice spans only the bytes before the
          // terminator.
          slice.position(slice.position() - 1).flip()

          return Charsets.UTF_8.decode(slice).normalizeForVFS().also { s ->
            stringPool.put(offset, s)
          }
        }
      }

      return null
    }

    // A bucket whose key, prefix or suffix offset is out of range or unterminated is dropped
    // instead of failing the whole read.
    buckets.forEach { bucket ->
      val key = getNullTerminatedString(stringsBuffer, bucket.key) ?: return@forEach

      val prefix = getNullTerminatedString(stringsBuffer, bucket.prefix) ?: return@forEach
      val suffix = getNullTerminatedString(stringsBuffer, bucket.suffix) ?: return@forEach

      put(key, prefix + suffix)
    }

    return this
  }

  @JvmOverloads
  @JvmStatic
  @Throws(IOException::class)
  fun writeToPath(
    map: OCHeaderMap,
    path: Path,
    overwrite: Boolean = false,
    byteOrder: ByteOrder = ByteOrder.nativeOrder(),
    forceNormalization: Normalizer.Form? = null,
    minCapacity: Int = 2
  ) {
    // Without overwrite, CREATE_NEW makes an existing file an error; with it, an existing file is
    // truncated.
    Files.newByteChannel(
      path,
      StandardOpenOption.WRITE,
      StandardOpenOption.TRUNCATE_EXISTING,
      if (overwrite) StandardOpenOption.CREATE else StandardOpenOption.CREATE_NEW
    ).use { channel ->
      writeToChannel(map, channel, byteOrder, forceNormalization, minCapacity)
    }
  }

  @JvmOverloads
  @JvmStatic
  fun writeToChannel(
    map: OCHeaderMap,
    channel: WritableByteChannel,
    byteOrder: ByteOrder = ByteOrder.nativeOrder(),
    forceNormalization: Normalizer.Form? = null,
    minCapacity: Int = 2
  ) {
    val pool = StringPoolBuilder(Charsets.UTF_8, forceNormalization)

    var maxValueLength = 0 // starting value

    // The +1 leaves at least one empty bucket so the probing loop below always stops; for example
    // 5 entries give 6, which is rounded to 8 buckets.
    val bucketsSize = coerceNextPowerOfTwo((map.size() + 1).coerceAtLeast(minCapacity))
    val buckets = Array(bucketsSize) { Bucket.empty }

    // Sorted keys make the output identical for equal maps; keys with a null value are skipped.
    map.keySet().sorted().forEach { key ->
      val value = map[key] ?: return@forEach

      // For "a/b/c.h" the prefix is "a/b/" and the suffix "c.h"; a value without a parent gets an
      // empty prefix.
      val prefix = VfsUtil.getParentDir(value).let { if (it == null) "" else "$it/" }
      val suffix = VfsUtil.extractFileName(value) ?: value

      val bucket = Bucket(
        pool[key], pool[prefix], pool[suffix]
      )

      // Tracks the longest value in encoded bytes, which is recorded in the header.
      val valueLengthAcc = pool.getLengthForStringAtOffset(bucket.prefix) + pool.getLengthForStringAtOffset(bucket.suffix)

      if (valueLengthAcc > maxValueLength) {
        maxValueLength = valueLengthAcc
      }

      // open addressing with linear probing
      var hashIndex = (hashBucketKey(pool.getBufferForStringAtOffset(bucket.key).asSequence()).asUnsigned() % buckets.size)
        .toIntExact()

      // The hash covers the encoded key bytes and is made unsigned before the modulo; a collision
      // moves to the next slot, wrapping at the end.
      while (buckets[hashIndex] != Bucket.empty) {
        hashIndex = (hashIndex + 1) % buckets.size
      }

      buckets[hashIndex] = bucket
    }

    byteChannel(byteOrder) {

      val header = Header(map.size(), buckets.size, maxValueLength)

      header.emit()

      buckets.forEach { bucket -> bucket.emit() }

      // Strings must start exactly at the offset the header records.
      assert(totalBytesEmitted == header.stringsOffset)

      // offset 0 of the string pool is the empty string
      emit(NUL)

      // each string is NUL-terminated
      pool.entries.forEach { entry ->
        emit(entry)
        emit(NUL)
      }

      // pool.bytes already counts the leading NUL and every terminator.
      assert(totalBytesEmitted == 24 + buckets.size.toLong() * 12 + pool.bytes)
    }.use {
      ByteStreams.copy(it, channel)
    }
  }

  private class StringPoolBuilder(
    val charset: Charset,
    val forceNormalization: Normalizer.Form?
  ) {
    /**
     * Keyed by the original, unnormalized string, so two strings that normalize alike still get
     * separate entries.
     */
    val map: TObjectIntHashMap<String> = TObjectIntHashMap<String>()
    /**
     * Maps a pool offset to the index of its bytes in entries.
     */
    val map2entries: TIntIntHashMap = TIntIntHashMap()

    val entries: MutableList<ByteBuffer> = ArrayList()

    /**
     * Starts at 1 for the empty string at offset 0; it is both the pool size so far and the next
     * free offset.
     */
    var bytes: Int = 1
      private set

    /**
     * Returns the existing offset or appends the encoded string; for example, a first "ab" gets
     * offset 1 and bytes becomes 4, then "c" gets offset 4 and bytes becomes 6.
     */
    operator fun get(string: String): Int {
      val bytes = bytes
      val nextOffset = bytes

      if (map.containsKey(string)) {
        return map.get(string)
      }
      else {
        map.put(string, nextOffset)

        val normalized = string.normalizeForDisk(forceNormalization)
        val stringBuffer = charset.encode(normalized)

        this.bytes += stringBuffer.limit() + 1
        map2entries.put(nextOffset, entries.size)
        entries.add(stringBuffer)

        return bytes
      }
    }

    fun getBufferForStringAtOffset(offset: Int): ByteBuffer = entries[map2entries.get(offset)]

    fun getLengthForStringAtOffset(offset: Int): Int = getBufferForStringAtOffset(offset).limit()

    override fun toString(): String = map.toString()
  }

  @JvmStatic
  private fun Int.toLowercase(): Int {
    return when (this) {
      in 'A'.code..'Z'.code -> {
        this + 'a'.code - 'A'.code
      }
      else                  -> this
    }
  }

  @VisibleForTesting
  @JvmStatic
  fun hashBucketKey(bytes: ByteSequence): Int {
    // case-insensitive sum of the bytes
    return (0 until bytes.length()).fold(0) { acc, i ->
      acc + bytes.byteAt(i).asUnsigned().toLowercase() * 13
    }
  }

  @JvmStatic
  fun CharSequence.normalizeForVFS(): String {
    return if (SystemInfo.isMac && !unsafeDisableMacUnicodeNormalization) {
      Normalizer.normalize(this, Normalizer.Form.NFC)
    }
    else {
      toString()
    }
  }

  @JvmStatic
  fun CharSequence.normalizeForDisk(forceNormalization: Normalizer.Form? = null): String {
    return if (forceNormalization == null && (!SystemInfo.isMac || unsafeDisableMacUnicodeNormalization)) {
      return toString()
    }
    else Normalizer.normalize(this, forceNormalization ?: Normalizer.Form.NFD)
  }

  /**
   * Terminator written after each pool string and searched for when reading.
   */
  private const val NUL = 0x0.toByte()

  /**
   * Disables the macOS-specific Unicode normalization of paths.
   */
  @TestOnly
  @JvmStatic
  var unsafeDisableMacUnicodeNormalization = false
}
