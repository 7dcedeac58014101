/*
 * Saves a per-project map from files to command objects as a binary Kryo snapshot in the project's
 * state file, and reads it back. load, save and delete each find the path through stateFile and
 * run under one shared lock, so calls on the same instance never touch the file at the same time.
 * A snapshot begins with a version number. readSnapshot returns null when that number does not
 * match or reading fails, and load turns that null into an empty map. Custom serializers for File
 * and the command object are registered in registerSerializers.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.FieldSerializer
import com.intellij.openapi.project.Project
import com.intellij.util.io.delete
import com.intellij.util.io.inputStream
import com.intellij.util.io.isFile
import com.intellij.util.io.outputStream
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.lang.symbols.symtable.serialization.OCSerializer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal class MakefileSnapshotSerializer : OCSerializer() {
  private val lock = Any()

  fun load(project: Project): Map<File, CPPCommandObject> = synchronized(lock) {
    val path = project.stateFile() ?: return emptyMap()
    // A missing file gives the same empty map as an unreadable snapshot or one with the wrong
    // version.
    if (path.isFile) readSnapshot { path.inputStream() } ?: emptyMap() else emptyMap()
  }

  fun save(snapshot: Map<File, CPPCommandObject>, project: Project): Unit = synchronized(lock) {
    val path = project.stateFile() ?: return
    // KryoException and IOException are logged inside writeSnapshot, so the caller never sees
    // them.
    writeSnapshot(snapshot) { path.outputStream() }
  }

  fun delete(project: Project): Unit = synchronized(lock) {
    val path = project.stateFile() ?: return
    if (path.isFile) path.delete()
  }

  override fun registerSerializers() {
    kryo.register(File::class.java, object : Serializer<File>() {
      override fun write(kryo: Kryo, output: Output, file: File) {
        // A File is stored only as its path string, so a relative path reads back as a relative
        // path.
        output.writeString(file.path)
      }

      override fun read(kryo: Kryo, input: Input, type: Class<out File>): File = File(input.readString())
    })
    kryo.register(CPPCommandObject::class.java, object : Serializer<CPPCommandObject>() {
      // Field-by-field serialization of the command object
      override fun write(kryo: Kryo, output: Output, command: CPPCommandObject) {
        // A new FieldSerializer is built on every write and every read.
        FieldSerializer<CPPCommandObject>(kryo, CPPCommandObject::class.java).write(kryo, output, command)
      }

      override fun read(kryo: Kryo, input: Input, type: Class<out CPPCommandObject>): CPPCommandObject =
        FieldSerializer<CPPCommandObject>(kryo, type).read(kryo, input, type)
    })
  }

  internal fun writeSnapshot(snapshot: Map<File, CPPCommandObject>, outs: () -> OutputStream) {
    try {
      outs().use {
        // Closing the Output flushes its 64 KB buffer into the stream before the outer use closes
        // the stream.
        Output(it, 65536).use { fo ->
          fo.writeInt(SERIALIZATION_VERSION)
          // The map is copied into a HashMap so the written class matches the HashMap class that
          // readSnapshot asks for.
          kryo.writeObject(fo, HashMap(snapshot))
        }
      }
    }
    catch (e: KryoException) {
      MakefileLog.LOG.warn(e)
    } catch (e: IOException){
      MakefileLog.LOG.warn(e)
    }
  }

  internal fun readSnapshot(ins: () -> InputStream): Map<File, CPPCommandObject>? {
    return try {
      ins().use {
        Input(it, 65536).use { fi ->
          val internalVersion = fi.readInt()
          // For example, a file written at version 12 and read at version 13 returns null and is
          // ignored, but it is not deleted.
          if (internalVersion != SERIALIZATION_VERSION) return null

          @Suppress("UNCHECKED_CAST")
          return kryo.readObject(fi, HashMap::class.java) as Map<File, CPPCommandObject>
        }
      }
    }
    catch (e: Exception) {
      // An IOException is logged as a warning. Any other exception, such as Kryo failing on
      // corrupt data, is logged as an error. Both cases return null.
      if (e is IOException){
        MakefileLog.LOG.warn(e)
      } else
      {
        MakefileLog.LOG.error(e)
      }
      null
    }
  }

  companion object {
    const val SERIALIZATION_VERSION = 13 // increment this if you change format of the snapshot
  }
}
