/*
 * Converts workspace state, a WorkspaceData plus its list of ConfigurationData, to and from Kryo
 * binary streams, and can also write a single language kind with its CompilerSettingsData.
 * registerSerializers supplies the class registrations and custom serializers that kryo uses for
 * these types. readStateData publishes a ReadContext while it reads, so serializers can turn
 * stored URL strings back into file pointers. Each public method wraps any failure in IOException.
 */
package com.jetbrains.cidr.lang.workspace

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.FastInput
import com.esotericsoftware.kryo.io.FastOutput
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKindProvider
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.symbols.symtable.serialization.OCSerializer
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Purpose.FOR_SOURCES
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures.LANGUAGE_STANDARD
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import org.objenesis.instantiator.ObjectInstantiator
import java.io.File
import java.io.IOException

class OCWorkspaceSerializer(val writeInStableOrder: Boolean = false) : OCSerializer() {
  internal data class ReadContext(
    val project: Project,
    val filePointers: OCWorkspaceFilePointers
  )

  // Set only while readStateData runs; serializers use it to create file pointers
  internal var readContext: ReadContext? = null

  /**
   * Reads back what writeStateData wrote, which is one Pair of workspace data and its
   * configurations. The finally block clears readContext even when reading fails, so the next call
   * starts without a leftover context.
   */
  @Throws(IOException::class)
  fun readStateData(input: FastInput, project: Project, filePointers: OCWorkspaceFilePointers): Pair<WorkspaceData, List<ConfigurationData>> {
    try {
      readContext = ReadContext(project, filePointers)
      @Suppress("UNCHECKED_CAST")
      return kryo.readObject(input, Pair::class.java) as Pair<WorkspaceData, List<ConfigurationData>>
    } catch (e: Exception) {
      throw IOException(e)
    } finally {
      readContext = null
    }
  }

  @Throws(IOException::class)
  fun writeStateData(output: FastOutput, data: WorkspaceData, configurations: List<ConfigurationData>) {
    try {
      kryo.writeObject(output, Pair.create(data, configurations))
    } catch (e: Exception) {
      throw IOException(e)
    }
  }

  /**
   * Writes the language kind with its class tag, so it may be null, and then writes the settings
   * without a class tag. A reader must read them in this same order and must already know the
   * settings type.
   */
  @Throws(IOException::class)
  fun writeCompilerSettingsDataDirectly(output: FastOutput, languageKind: OCLanguageKind?, data: CompilerSettingsData) {
    try {
      kryo.writeClassAndObject(output, languageKind)
      kryo.writeObject(output, data)
    } catch (e: Exception) {
      throw IOException(e)
    }
  }

  /**
   * Kryo gives each plain register call the next free ID. Inserting, removing or reordering calls
   * here therefore changes those IDs and makes previously written data unreadable.
   */
  override fun registerSerializers() {
    kryo.register(CLanguageKind::class.java)
    for (kind in OCLanguageKindProvider.getAllLanguageKinds()) {
      // Each language kind except CLanguageKind gets a singleton registration. Its instantiator
      // returns the existing kind object, so reading yields that same object rather than a new
      // one.
      if (kind !is CLanguageKind) {
        registerSingletonSerializer(false, object : ObjectInstantiator<Any> {
          override fun newInstance() = kind
        })
      }
    }

    kryo.register(OCLanguageStandard::class.java)
    kryo.register(CidrFileSeparators::class.java)
    kryo.register(OCCompilerFeatures.Feature::class.java)
    kryo.register(OCCompilerFeatures.TypeSize::class.java)
    kryo.register(OCCompilerFeatures.Diagnostic::class.java)
    kryo.register(OCCompilerFeatures.DiagnosticLevel::class.java)

    registerSingletonSerializer(false, object : ObjectInstantiator<Any> {
      override fun newInstance() = LANGUAGE_STANDARD
    })

    // There is one singleton registration per compiler kind, in values() order, so adding a
    // compiler kind also shifts every registration that follows.
    for (compilerKind in OCCompilerKind.values()) {
      registerSingletonSerializer(false, object : ObjectInstantiator<Any> {
        override fun newInstance() = compilerKind
      })
    }

    kryo.register(File::class.java, FileSerializer())

    kryo.register(HeadersSearchPath::class.java, HeadersSearchPathSerializer())
    kryo.register(WorkspaceData::class.java, WorkspaceDataSerializer())

    // The field order in write must match the constructor argument order in read. The variant is
    // stored as its parts list, or null when there is no variant, and is rebuilt with OCVariant.
    kryo.register(ConfigurationData::class.java, object : Serializer<ConfigurationData>() {
      override fun write(kryo: Kryo, output: Output, data: ConfigurationData) {
        output.writeString(data.id)
        output.writeString(data.configName)
        kryo.writeClassAndObject(output, data.variant?.parts)
        output.writeString(data.displayName)
        kryo.writeClassAndObject(output, data.fileSeparators)
        kryo.writeClassAndObject(output, data.defaultCompilerSettings)
        kryo.writeClassAndObject(output, data.languagesData)
        // Source keys are stored as URL strings. If two keys share a URL, mapKeys keeps only the
        // later entry.
        kryo.writeClassAndObject(output, data.sourcesData.mapKeys { it.key.url })
        kryo.writeClassAndObject(output, data.calculatedEnabledLanguages!!)
      }

      override fun read(kryo: Kryo, input: Input, type: Class<ConfigurationData>): ConfigurationData {
        // Reading the source keys dereferences readContext, so this serializer only works inside
        // readStateData. Each URL becomes a FOR_SOURCES file pointer from the context's
        // filePointers.
        @Suppress("UNCHECKED_CAST")
        return ConfigurationData(
          input.readString(),
          input.readString(),
          (kryo.readClassAndObject(input) as List<String>?)?.let { OCVariant(it) },
          input.readString(),
          kryo.readClassAndObject(input) as CidrFileSeparators,
          kryo.readClassAndObject(input) as CompilerSettingsData,
          kryo.readClassAndObject(input) as Map<OCLanguageKind, CompilerSettingsData>,
          (kryo.readClassAndObject(input) as Map<String, SourceData>).mapKeys { readContext!!.filePointers.createFor(it.key, FOR_SOURCES) },
          kryo.readClassAndObject(input) as Set<OCLanguageKind>
        )
      }
    })

    kryo.register(CompilerSettingsData::class.java, CompilerSettingsDataSerializer(this))
    kryo.register(CompilerData::class.java, CompilerDataSerializer())
    kryo.register(SourceData::class.java, SourceDataSerializer())
    kryo.register(CidrCompilerSwitches::class.java, CidrCompilerSwitchesSerializer())
    kryo.register(CompilerSettingsKey::class.java, CompilerSettingsKeySerializer())
  }
}
