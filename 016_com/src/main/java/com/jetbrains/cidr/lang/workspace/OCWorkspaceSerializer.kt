/*
 * Saves and restores workspace state, which is one WorkspaceData plus a list of ConfigurationData,
 * through Kryo, with custom serializers for configurations, compiler settings, files and header
 * paths. On write, file pointers are stored as URL strings. On read, readStateData puts the
 * project and a file-pointer factory into readContext so that nested serializers can turn those
 * strings back into pointers and header search roots, and it clears the context afterwards. Every
 * read and write method wraps Kryo failures in IOException.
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
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRootFactory
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import org.objenesis.instantiator.ObjectInstantiator
import java.io.File
import java.io.IOException

/**
 * When writeInStableOrder is true, compiler feature maps are sorted by the string form of their
 * keys before writing, so equal settings produce the same byte order.
 */
class OCWorkspaceSerializer constructor(val writeInStableOrder: Boolean = false) : OCSerializer() {
  /**
   * Holds what the nested read serializers need to rebuild pointers and search roots.
   */
  private data class ReadContext(val project: Project, val filePointers: OCWorkspaceFilePointers)

  /**
   * Non-null only while readStateData runs, so a read of ConfigurationData or CompilerSettingsData
   * started any other way fails at readContext!!.
   */
  private var readContext: ReadContext? = null

  /**
   * Expects the Pair layout produced by writeStateData, and must set readContext before Kryo
   * starts, because nested serializers resolve URLs through it.
   */
  @Suppress("UNCHECKED_CAST")
  @Throws(IOException::class)
  fun readStateData(
    input: FastInput,
    project: Project,
    filePointers: OCWorkspaceFilePointers
  ): Pair<WorkspaceData, List<ConfigurationData>> {
    return try {
      readContext = ReadContext(project, filePointers)
      // The cast is unchecked, so wrong element types show up only later, when the contents are
      // used.
      kryo.readObject(input, Pair::class.java) as Pair<WorkspaceData, List<ConfigurationData>>
    }
    catch (e: Exception) {
      // Any failure, including a null context or a cast error, reaches the caller as an
      // IOException with the original cause.
      throw IOException(e)
    }
    finally {
      // Cleared even when reading fails, so the project is not held past this call.
      readContext = null
    }
  }

  @Throws(IOException::class)
  fun writeStateData(output: FastOutput, data: WorkspaceData, configurations: List<ConfigurationData>) {
    try {
      // Wraps both values in one Pair so the stream has the shape readStateData reads back.
      kryo.writeObject(output, Pair.create(data, configurations))
    }
    catch (e: Exception) {
      throw IOException(e)
    }
  }

  @Throws(IOException::class)
  fun writeCompilerSettingsDataDirectly(output: FastOutput, languageKind: OCLanguageKind?, data: CompilerSettingsData) {
    try {
      // The language kind goes first with its class tag and may be null; the settings follow
      // without a class tag, so a reader must take them in this order and already know their type.
      kryo.writeClassAndObject(output, languageKind)
      kryo.writeObject(output, data)
    }
    catch (e: Exception) {
      throw IOException(e)
    }
  }

  /**
   * Kryo gives registered classes their ids in registration order, so writer and reader must run
   * this same sequence, or the ids in old data will point at other classes.
   */
  override fun registerSerializers() {
    kryo.register(CLanguageKind::class.java)

    for (languageKind in OCLanguageKindProvider.getAllLanguageKinds()) {
      if (languageKind !is CLanguageKind) {
        // Each non-C language kind gets an instantiator that returns the existing object, so a
        // read yields that same instance.
        registerSingletonSerializer(onlyIfMissing = false, object : ObjectInstantiator<Any> {
          override fun newInstance(): Any {
            return languageKind
          }
        })
      }
    }

    kryo.register(OCLanguageStandard::class.java)

    kryo.register(CidrFileSeparators::class.java)
    kryo.register(OCCompilerFeatures.Feature::class.java)
    kryo.register(OCCompilerFeatures.TypeSize::class.java)
    kryo.register(OCCompilerFeatures.Diagnostic::class.java)
    kryo.register(OCCompilerFeatures.DiagnosticLevel::class.java)
    kryo.register(OCCompilerFeatures.HostCompilerFlags::class.java)
    kryo.register(OCCompilerFeatures.HostCompilerKind::class.java)

    // The same approach serves these fixed constants, so each one reads back as the shared object.
    registerSingletonSerializer(onlyIfMissing = false, object : ObjectInstantiator<Any> {
      override fun newInstance(): Any {
        return TemplateTypeDetectionMode.IF_TYPED
      }
    })
    registerSingletonSerializer(onlyIfMissing = false, object : ObjectInstantiator<Any> {
      override fun newInstance(): Any {
        return ObjectiveLanguageCapabilities.ALL_ENABLED
      }
    })
    // One singleton registration for each compiler kind value.
    for (kind in OCCompilerKind.values()) {
      registerSingletonSerializer(onlyIfMissing = false, object : ObjectInstantiator<Any> {
        override fun newInstance(): Any {
          return kind
        }
      })
    }
    // Files and header search paths use dedicated serializers.
    kryo.register(File::class.java, FileSerializer())
    kryo.register(HeadersSearchPath::class.java, HeadersSearchPathSerializer())

    kryo.register(WorkspaceData::class.java, WorkspaceDataSerializer())
    kryo.register(ConfigurationData::class.java, object : Serializer<ConfigurationData>() {
      override fun write(kryo: Kryo, output: Output, data: ConfigurationData) {
        // The field order here must match read below exactly, since fields are written without
        // names.
        output.writeString(data.id)
        output.writeString(data.configName)
        // The variant is stored as its list of parts, or null when there is no variant; read
        // rebuilds it with OCVariant.
        kryo.writeClassAndObject(output, data.variant?.parts)
        output.writeString(data.displayName)
        kryo.writeClassAndObject(output, data.fileSeparators)
        kryo.writeClassAndObject(output, data.defaultCompilerSettings)
        kryo.writeClassAndObject(output, data.languagesData)
        // Source keys are written as their pointer URLs and turned back into FOR_SOURCES pointers
        // on read.
        kryo.writeClassAndObject(output, data.sourcesData.mapKeys { it.key.url })
        // Writing fails with a null-pointer error if the enabled languages have not been
        // calculated yet.
        kryo.writeClassAndObject(output, data.calculatedEnabledLanguages!!)
      }

      @Suppress("UNCHECKED_CAST")
      override fun read(kryo: Kryo, input: Input, type: Class<ConfigurationData>): ConfigurationData {
        val id: String = input.readString()
        val configName: String = input.readString()
        val parts = kryo.readClassAndObject(input) as List<String>?
        val variant = parts?.let { OCVariant(it) }
        val displayName: String = input.readString()
        val fileSeparators = kryo.readClassAndObject(input) as CidrFileSeparators
        val defaultCompilerSettings = kryo.readClassAndObject(input) as CompilerSettingsData
        val languagesData = kryo.readClassAndObject(input) as Map<OCLanguageKind, CompilerSettingsData>
        val rawSourcesData = kryo.readClassAndObject(input) as Map<String, SourceData>

        val sourcesData = rawSourcesData.mapKeys {
          // Rebuilds each source key from its URL through the pointer factory of the current read.
          readContext!!.filePointers.createFor(it.key, OCWorkspaceFilePointers.Purpose.FOR_SOURCES)
        }

        val enabledLanguages = kryo.readClassAndObject(input) as Set<OCLanguageKind>

        return ConfigurationData(id, configName, variant, displayName,
                                 fileSeparators, defaultCompilerSettings, languagesData, sourcesData, enabledLanguages)
      }
    })
    kryo.register(CompilerSettingsData::class.java, object : Serializer<CompilerSettingsData>() {
      override fun write(kryo: Kryo, output: Output, data: CompilerSettingsData) {
        // The field order here must match read below, since values are written without names.
        kryo.writeClassAndObject(output, data.compiler)
        kryo.writeClassAndObject(output, data.switches)
        kryo.writeClassAndObject(output, data.defines)
        var raw_features = data.features
        if (writeInStableOrder) {
          // Sorts by toString, so keys printing as "A" and "B" are written A first; the
          // LinkedHashMap keeps that order in the map that is written.
          raw_features = raw_features?.toSortedMap(Comparator { o1, o2 -> o1.toString().compareTo(o2.toString()) })
            ?.let { LinkedHashMap(it) }
        }
        kryo.writeClassAndObject(output, raw_features)
        kryo.writeClassAndObject(output, data.headerSearchPaths)
        // Include pointers are stored as URLs, and read turns them into FOR_INCLUDES pointers.
        kryo.writeClassAndObject(output, data.implicitIncludes?.map { it.url })
        kryo.writeClassAndObject(output, data.mappedIncludes?.mapValues { it.value.url })
        kryo.writeClassAndObject(output, data.calculatedCompilerKey)
        kryo.writeClassAndObject(output, data.calculatedIndexingCluster)
      }

      @Suppress("UNCHECKED_CAST")
      override fun read(kryo: Kryo, input: Input, type: Class<CompilerSettingsData>): CompilerSettingsData {
        // Reads the values in the same order write stored them.
        val compiler = kryo.readClassAndObject(input) as CompilerData?
        val switches = kryo.readClassAndObject(input) as CidrCompilerSwitches?
        val defines = kryo.readClassAndObject(input) as List<String>?
        val features = kryo.readClassAndObject(input) as Map<OCCompilerFeatures.Type<*>, *>?
        val headerSearchPaths = kryo.readClassAndObject(input) as List<HeadersSearchPath>?

        // search roots are recreated right after their paths are read
        val recreatedHeaderRoots = headerSearchPaths
          ?.map {
            // Each stored path is turned into a live search root, with URLs resolved as
            // FOR_INCLUDES pointers for the current project.
            HeadersSearchRootFactory.createSearchRoot(it, readContext!!.project) { url: String ->
              readContext!!.filePointers.createFor(url, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
            }
          }

        val rawImplicitIncludes = kryo.readClassAndObject(input) as List<String>?
        val implicitIncludes = rawImplicitIncludes?.map {
          readContext!!.filePointers.createFor(it, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
        }

        val rawMappedIncludes = kryo.readClassAndObject(input) as Map<String, String>?
        val mappedIncludes = rawMappedIncludes?.mapValues {
          readContext!!.filePointers.createFor(it.value, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
        }

        // Stays null when there were no header paths; otherwise it collects all the recreated
        // roots.
        val headersSearchRoots = recreatedHeaderRoots?.let { HeadersSearchRoots.create(it) }

        // Both keys are read last, in the same order write stored them.
        val calculatedCompilerKey = kryo.readClassAndObject(input) as CompilerSettingsKey?
        val calculatedIndexingCluster = kryo.readClassAndObject(input) as CompilerSettingsKey?

        return CompilerSettingsData(compiler, switches, defines, features, headerSearchPaths, implicitIncludes, mappedIncludes,
                                    headersSearchRoots, calculatedCompilerKey, calculatedIndexingCluster)
      }
    })
    // The remaining types use their own serializers.
    kryo.register(CompilerData::class.java, CompilerDataSerializer())
    kryo.register(SourceData::class.java, SourceDataSerializer())
    kryo.register(CidrCompilerSwitches::class.java, CidrCompilerSwitchesSerializer())
    kryo.register(CompilerSettingsKey::class.java, CompilerSettingsKeySerializer())
  }
}
