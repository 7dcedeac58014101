// Stand-in for the C/C++ language engine's ModuleMapSerializer: the Kryo serializer module-map caches are written with; the
// engine's own module-map classes are not here, so it registers none of its own.
package com.jetbrains.cidr.lang.modulemap.serialization

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.symbols.symtable.serialization.OCSerializer
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.io.InputStream
import java.io.OutputStream

open class ModuleMapSerializer : OCSerializer() {
  /** Writes the pack: its module maps, the roots its modules depend on, its module infos and whether it is bundled. */
  fun writeModuleMap(outputStream: OutputStream, pack: ModuleMapSerializationPack) {
    val kryo = kryo
    Output(outputStream).use { output ->
      kryo.writeClassAndObject(output, pack.moduleMapPack)
      kryo.writeClassAndObject(output, ArrayList(pack.headerSearchRootDependencies))
      kryo.writeClassAndObject(output, ArrayList(pack.moduleInfos))
      output.writeBoolean(pack.isBundled)
    }
  }

  /** Reads a pack [writeModuleMap] wrote, for the root it was stored under; null when the data does not read back. */
  @Suppress("UNCHECKED_CAST")
  fun readModuleMap(inputStream: InputStream, root: HeadersSearchRoot, hash: Long): ModuleMapSerializationPack? {
    val kryo = kryo
    return try {
      val input = Input(inputStream)
      val pack = kryo.readClassAndObject(input) as ModuleMapPack
      val dependencies = kryo.readClassAndObject(input) as List<HeadersSearchRootRef>
      val infos = kryo.readClassAndObject(input) as List<ModuleInfo>
      ModuleMapSerializationPack(pack, root, dependencies, infos, hash, input.readBoolean())
    }
    catch (e: KryoException) {
      null
    }
  }
}

