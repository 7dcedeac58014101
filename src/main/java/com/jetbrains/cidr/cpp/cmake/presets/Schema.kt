/*
 * Reads CMakePresets.json and then CMakeUserPresets.json from the project base directory into
 * configure and build presets. load first collects each file's raw preset objects by name.
 * resolveConfigure then merges every configure preset with the presets it inherits from. Build
 * presets keep the resolved configure map and look up their configure preset only when asked. The
 * constructor binds every preset back to this schema, whose projectPath their macro expansion
 * reads.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The presets of a project read from CMakePresets.json and CMakeUserPresets.json (the user file's
 * presets come after, and may inherit from, the project file's). [timestamps] are the files'
 * modification times when read, so a cached schema can be checked against the files.
 */
class Schema(val timestamps: Map<Path, Long>,
             val configurePresetsMap: Map<String, ConfigurePreset>,
             val buildPresetsMap: Map<String, BuildPreset>,
             val projectPath: Path) {
  /**
   * This must run before any macro is expanded, because Preset.schema is lateinit and reading it
   * unset throws.
   */
  init {
    (configurePresetsMap.values + buildPresetsMap.values).forEach { it.schema = this }
  }

  companion object {
    const val PRESETS_FILE_NAME: String = "CMakePresets.json"
    const val USER_PRESETS_FILE_NAME: String = "CMakeUserPresets.json"

    private fun presetFiles(project: Project): List<Path> {
      val basePath = project.basePath ?: return emptyList()
      val dir = Paths.get(basePath)
      // Only regular files count, and the project file always comes before the user file; with no
      // base path the list is empty.
      return listOf(dir.resolve(PRESETS_FILE_NAME), dir.resolve(USER_PRESETS_FILE_NAME)).filter { Files.isRegularFile(it) }
    }

    @JvmStatic
    fun getProjectPresetFilesTimestamps(project: Project): Map<Path, Long> =
      presetFiles(project).associateWith { Files.getLastModifiedTime(it).toMillis() }

    @JvmStatic
    fun loadForProject(project: Project): Schema {
      val files = presetFiles(project)
      // With neither file present the load fails instead of returning an empty schema.
      if (files.isEmpty()) throw NoPresetFilesException()
      val timestamps = files.associateWith { Files.getLastModifiedTime(it).toMillis() }
      return load(files, timestamps)
    }

    /** Reads the given presets files in order; a file that is not a JSON object fails with [FileParsingException]. */
    @JvmStatic
    fun load(files: List<Path>, timestamps: Map<Path, Long> = emptyMap()): Schema {
      // Keyed by preset name across all files. A later object with the same name replaces the
      // earlier one but keeps its first position.
      val configureJson = LinkedHashMap<String, Pair<Path, JsonObject>>()
      val buildJson = LinkedHashMap<String, Pair<Path, JsonObject>>()
      for (file in files) {
        val root = try {
          // A read error, a parse error, or a root that is not an object is wrapped together with
          // the file's path.
          JsonParser.parseString(String(Files.readAllBytes(file), Charsets.UTF_8)).asJsonObject
        }
        catch (e: Exception) {
          throw FileParsingException(file, e)
        }
        root.getAsJsonArray("configurePresets")?.forEach { element ->
          val obj = element.asJsonObject
          // This runs outside the try, so an object with no name fails with a plain exception, not
          // FileParsingException.
          configureJson[obj.get("name").asString] = file to obj
        }
        root.getAsJsonArray("buildPresets")?.forEach { element ->
          val obj = element.asJsonObject
          buildJson[obj.get("name").asString] = file to obj
        }
      }
      val configurePresets = LinkedHashMap<String, ConfigurePreset>()
      // resolved doubles as a cache, so a parent shared by several presets is built once; visiting
      // tracks the names on the current inheritance chain.
      configureJson.keys.forEach { resolveConfigure(it, configureJson, configurePresets, mutableSetOf()) }
      // Build presets get no inheritance merge; their configure preset name is only checked when
      // configurePreset is read.
      val buildPresets = buildJson.mapValues { (name, entry) ->
        val (file, obj) = entry
        BuildPreset(name, obj.bool("hidden"), file, obj.string("configurePreset"), obj.string("configuration"), configurePresets)
      }
      // The project path is the parent of the first existing file, which is the project file
      // whenever it exists.
      return Schema(timestamps, configurePresets, buildPresets, files.first().toAbsolutePath().parent)
    }

    /** A configure preset with the fields it does not set taken from the presets it inherits, first parent first. */
    private fun resolveConfigure(name: String,
                                 json: Map<String, Pair<Path, JsonObject>>,
                                 resolved: MutableMap<String, ConfigurePreset>,
                                 visiting: MutableSet<String>): ConfigurePreset? {
      resolved[name]?.let { return it }
      // An unknown parent name gives null and mapNotNull drops it, so that parent is skipped.
      val (file, obj) = json[name] ?: return null
      // This catches cycles. If A inherits B and B inherits A, resolving A adds A, then B adds B,
      // and B's parent A fails to add.
      if (!visiting.add(name)) throw InvalidPresetException(name, file, "Preset '$name' inherits from itself")
      val parents = when (val inherits = obj.get("inherits")) {
        null -> emptyList()
        else -> if (inherits.isJsonArray) inherits.asJsonArray.map { it.asString } else listOf(inherits.asString)
      }.mapNotNull { resolveConfigure(it, json, resolved, visiting) }
      val cacheVariables = LinkedHashMap<String, ParsedCacheVariable>()
      val environment = LinkedHashMap<String, String>()
      // Parents apply last to first, so with inherits [P1, P2] both setting X, P1's X wins; the
      // preset's own entries below override all of them.
      parents.reversed().forEach { cacheVariables.putAll(it.cacheVariables); environment.putAll(it.environment) }
      obj.getAsJsonObject("cacheVariables")?.entrySet()?.forEach { (key, value) ->
        when {
          // A JSON null removes an inherited variable; an object form that has no value member
          // leaves the variable as inherited.
          value.isJsonNull -> cacheVariables.remove(key)
          value.isJsonObject -> value.asJsonObject.get("value")?.let { cacheVariables[key] = parsedValue(it, value.asJsonObject.string("type")) }
          else -> cacheVariables[key] = parsedValue(value, null)
        }
      }
      obj.getAsJsonObject("environment")?.entrySet()?.forEach { (key, value) ->
        if (value.isJsonNull) environment.remove(key) else environment[key] = value.asString
      }
      val preset = ConfigurePreset(name = name,
                                   hidden = obj.bool("hidden"),
                                   file = file,
                                   displayName = obj.string("displayName"),
                                   generator = obj.string("generator") ?: parents.firstNotNullOfOrNull { it.generator },
                                   binaryDir = obj.string("binaryDir") ?: parents.firstNotNullOfOrNull { it.binaryDir },
                                   cacheVariables = cacheVariables,
                                   environment = environment)
      // Cached only after the merge succeeds, so a failed preset is not stored.
      resolved[name] = preset
      return preset
    }

    /** A boolean stays a boolean (CMake reads it as TRUE or FALSE); anything else is a string with macros. */
    private fun parsedValue(value: JsonElement, type: String?): ParsedCacheVariable =
      ParsedCacheVariable(if (value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) value.asBoolean else value.asString, type)

    /**
     * A missing key and an explicit JSON null both give null.
     */
    private fun JsonObject.string(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeUnless { it.isJsonNull }?.asBoolean
  }
}
