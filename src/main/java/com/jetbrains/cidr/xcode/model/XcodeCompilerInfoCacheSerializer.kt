/*
 * Saves a map from compiler settings keys to cached compiler results to a data stream using Kryo,
 * and reads it back. An OCSerializer subclass sets up the Kryo serializers in its
 * registerSerializers hook. Each Result is written as four parts: its key, a bit signature of
 * which search paths named in the key exist on disk, an error flag, and then either the
 * Java-serialized throwable or the CompilerInfo. On reading, the signature is computed again from
 * the current file system. If it differs, the entry is replaced by an empty result, so stale
 * include paths are never reused.
 */
package com.jetbrains.cidr.xcode.model

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.DefaultSerializers
import com.esotericsoftware.kryo.serializers.JavaSerializer
import com.jetbrains.cidr.lang.symbols.symtable.serialization.OCSerializer
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfo
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import gnu.trove.THashMap
import org.jetbrains.annotations.NonNls
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import org.objenesis.instantiator.ObjectInstantiator

class XcodeCompilerInfoCacheSerializer {
  private val serializer = object : OCSerializer() {
    override fun registerSerializers() {
      val stringRegistration = kryo.getRegistration(String::class.java)
      stringRegistration.serializer = DefaultSerializers.StringSerializer()

      registerSerializer(ConcurrentHashMap::class.java, mapSerializer) { ConcurrentHashMap<Any, Any>() }

      registerFieldSerializer(CompilerSettingsKey::class.java) { CompilerSettingsKey("") }

      // LongArray's existing serializer is reused, so a ValidityState is stored as
      // BitSet.toLongArray words. For example, bits 0 and 2 give [5], and BitSet.valueOf([5])
      // restores them. An empty signature is stored as an empty array.
      val longSerializer: Serializer<LongArray> = kryo.getRegistration(longArrayOf().javaClass).serializer as Serializer<LongArray>
      kryo.register(ValidityState::class.java, object:  Serializer<ValidityState>(false) {
        override fun write(kryo: Kryo, output: Output?, o: ValidityState) {
          longSerializer.write(kryo, output, o.signature.toLongArray())
        }

        override fun read(kryo: Kryo, input: Input?, type: Class<out ValidityState>?): ValidityState {
          return ValidityState(BitSet.valueOf(longSerializer.read(kryo, input, longArrayOf().javaClass)))
        }
      })
      // The second constructor flag marks Result as immutable to Kryo.
      kryo.register(CompilerInfoCache.Result::class.java, object: Serializer<CompilerInfoCache.Result>(false, true) {
        // Throwables go through Java serialization rather than field-by-field Kryo serialization.
        private val serializer = JavaSerializer()
        override fun write(kryo: Kryo, output: Output, result: CompilerInfoCache.Result) {
          kryo.writeObject(output, result.key)
          // The signature reflects the disk at write time, not at the time the result was
          // computed.
          kryo.writeObject(output, ValidityState.createFromCompilerKey(result.key))

          val hasError = result.error != null
          output.writeBoolean(hasError)
          if (hasError) {
            kryo.writeObject(output, result.error, serializer)
          } else {
            // A result without an error must carry info, because read picks between the two
            // branches on the flag alone.
            assert(result.info != null)
            kryo.writeObject(output, result.info)
          }
        }

        override fun read(kryo: Kryo, input: Input, type: Class<out CompilerInfoCache.Result>): CompilerInfoCache.Result {
          val key = kryo.readObject(input, CompilerSettingsKey::class.java)
          val serializedState = kryo.readObject(input, ValidityState::class.java)
          // For example, suppose the key is "-I", "/a", "-F/b". If at write time /a existed and /b
          // did not, the stored bits are {0}. If /b exists now, the current bits are {0,1}, the
          // states differ, and the entry is dropped.
          val actualState = ValidityState.createFromCompilerKey(key)

          // The stored value is always read, even when it is about to be discarded, so the input
          // stays aligned with the next entry.
          val serializedValue = if (input.readBoolean()) {
            CompilerInfoCache.Result.error(key, kryo.readObject(input, Throwable::class.java, serializer))
          } else {
            CompilerInfoCache.Result.create(key, kryo.readObject(input, CompilerInfo::class.java))
          }

          if (serializedState == actualState) {
            return serializedValue
          }

          // The include paths changed on disk since the entry was written, so the entry is discarded
          return CompilerInfoCache.Result.create(CompilerSettingsKey(""), CompilerInfo.EMPTY)
        }
      })

      registerFieldSerializer(CompilerInfo::class.java) { CompilerInfo(CidrCompilerSwitches.EMPTY, listOf(), mapOf(), listOf(), listOf(), listOf(), listOf(), 0) }
      registerFieldSerializer(CidrCompilerSwitches::class.java) { CidrCompilerSwitches(listOf()) }
      kryo.register(OCCompilerFeatures.Feature::class.java)
      kryo.register(OCCompilerFeatures.TypeSize::class.java)
      kryo.register(OCCompilerFeatures.Diagnostic::class.java)
      kryo.register(OCCompilerFeatures.DiagnosticLevel::class.java)
      registerSingletonSerializer(false) { OCCompilerFeatures.LANGUAGE_STANDARD }

      registerFieldSerializer(HeadersSearchPath::class.java) { HeadersSearchPath("", false, HeadersSearchPath.Kind.SYSTEM) }
      val stringSerializer: Serializer<String> = kryo.getRegistration(String::class.java).serializer as Serializer<String>
      // Files are stored by path string alone, so a relative path is read back as the same
      // relative path.
      kryo.register(File::class.java , object : Serializer<File>(false) {
        override fun write(kryo: Kryo, output: Output?, o: File) {
          stringSerializer.write(kryo, output, o.path)
        }

        override fun read(kryo: Kryo, input: Input?, type: Class<out File>?): File {
          return File(stringSerializer.read(kryo, input, String::class.java))
        }
      })
    };
  };

  /**
   * Both entry points lock the same instance because they share one Kryo object.
   */
  @Synchronized
  fun serialize(obj: Map<CompilerSettingsKey, CompilerInfoCache.Result>, outputStream: DataOutputStream){
    Output(outputStream).use { serializer.kryo.writeObject(it, obj) }
  }

  @Synchronized
  fun deserialize(inputStream: DataInputStream): Map<CompilerSettingsKey, CompilerInfoCache.Result> {
    Input(inputStream).use {
      // The unchecked cast assumes the stream was produced by serialize.
      return serializer.kryo.readObject(it, THashMap::class.java) as Map<CompilerSettingsKey, CompilerInfoCache.Result>
    }
  }


  private companion object {
    /**
     * Registers T to be written by first converting it to R with freeze, using whatever serializer
     * R already has registered. Reading applies thaw to the decoded R. R must be registered before
     * this call.
     */
    private inline fun <reified T, reified R> Kryo.registerSerializeAs(noinline freeze: T.() -> R, noinline thaw: R.() -> T) {
      var oldSerializer = this.getRegistration(R::class.java)
      val serializer = oldSerializer.serializer as Serializer<R>;
      this.register(T::class.java, object : Serializer<T>(false) {
        override fun write(kryo: Kryo, output: Output?, o: T) {
          serializer.write(kryo, output, o.freeze())
        }

        override fun read(kryo: Kryo, input: Input?, type: Class<out T>?): T {
          return serializer.read(kryo, input, R::class.java).thaw()
        }
      })
    }
  }

  /**
   * Equality is BitSet equality, which compares only set bits, so trailing unset bits do not make
   * two states differ.
   */
  private data class ValidityState(val signature: BitSet) {
    companion object {
      @NonNls
      private val interestingOptions = listOf("-I", "-F", "-iquote", "-isystem")

      // Records, for each include path found in the key, whether it exists on disk
      fun createFromCompilerKey(key: CompilerSettingsKey): ValidityState {
        // Arguments in the key are separated by NUL characters.
        val items = key.value.split('\u0000')
        val signature = BitSet()
        var processedPaths = 0

        // Each argument yields at most one path. It is either the following item when the argument
        // equals an option exactly, or the remainder when it starts with the option. The first
        // matching option wins.
        items.forEachIndexed() { index, argument ->
          for (option in interestingOptions) {
            val interestingPath = when {
              argument == option && index < items.size - 1 -> {
                items[index + 1]
              }
              // A bare option as the last item falls through to here, giving an empty path that is
              // recorded as missing.
              argument.startsWith(option) -> {
                argument.substringAfter(option)
              }
              else -> continue
            }
            val file = File(interestingPath)
            // Bits are numbered by the order in which paths are found, not by argument index. The
            // standalone path after an exact option is also checked as an argument itself, but it
            // records nothing unless it starts with one of the options.
            signature.set(processedPaths, file.exists())
            processedPaths++
            break
          }
        }

        return ValidityState(signature)
      }
    }
  }
}
