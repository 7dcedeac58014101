/*
 * Gson-bound model of an llvm-cov JSON export: a type, a version, and a list of mappings of files,
 * each with segments and an optional summary. Segments arrive as positional JSON arrays, so a
 * custom adapter decodes them. fromFile reads the whole file and throws InvalidModelException on
 * malformed or empty JSON or a wrong type. A version whose major number is not 2 only produces a
 * warning.
 */
package com.jetbrains.cidr.execution.coverage.llvm

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.openapi.util.Version
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import java.io.File
import java.lang.reflect.Type
import java.nio.file.Path

@Suppress("unused")
data class LLVMCoverageModel(
  val type: String,
  val version: String,
  @SerializedName("data")
  val mappings: List<CoverageMapping>
) {

  data class CoverageMapping(
    @SerializedName("files")
    val fileMappings: List<FileMapping>
  )

  data class FileMapping(
    @SerializedName("filename")
    val name: String,
    val segments: List<Segment>,
    val summary: Summary?
  )

  data class Summary(
    val lines: Count?,
    val branches: Count?
  )

  data class Count(
    val count: Int,
    val covered: Int
  )

  @JsonAdapter(Segment.Adapter::class)
  data class Segment(
    val beginLine: Int,
    val beginColumn: Int,
    val count: Long,
    val hasCount: Boolean,
    val isRegionEntry: Boolean
  ) {

    class Adapter : JsonDeserializer<Segment> {
      override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Segment {
        return try {
          // Positions are 0 line, 1 column, 2 count, 3 has-count flag and 4 region-entry flag.
          // Extra elements are ignored, while a missing element or wrong value type throws and is
          // wrapped below.
          json.asJsonArray.let { array ->
            Segment(
              array[0].asInt,
              array[1].asInt,
              array[2].asLong,
              array[3].isTrue(),
              array[4].isTrue()
            )
          }
        }
        catch (e: Exception) {
          throw InvalidModelException("Invalid segment data: $json", e)
        }
      }

      /**
       * Only numeric 1 or boolean true count as set; any other value reads as false.
       */
      private fun JsonElement.isTrue() = this == JsonPrimitive(1) || this == JsonPrimitive(true)
    }
  }

  class InvalidModelException : Exception {
    constructor(message: String) : super(message)

    constructor(message: String, cause: Exception) : super(message, cause)
  }

  companion object {
    /**
     * Delegates to the File overload.
     */
    fun fromFile(path: Path, reporter: CoverageLoadErrorReporter): LLVMCoverageModel = fromFile(path.toFile())

    fun fromFile(file: File): LLVMCoverageModel {
      // Kotlin's File.reader reads as UTF-8, and use closes the reader even when parsing fails.
      val rawDataReader = file.reader()
      val gson = GsonBuilder().create()
      val model = try {
        rawDataReader.use { gson.fromJson(it, LLVMCoverageModel::class.java) }
      }
      catch (e: JsonParseException) {
        throw InvalidModelException("Malformed model", e)
      } ?: throw InvalidModelException("Model is null")
      // Any export whose type field differs from this exact string is rejected.
      if (model.type != "llvm.coverage.json.export") {
        throw InvalidModelException("Invalid type: ${model.type}")
      }
      val version = Version.parseVersion(model.version)
      // An unparseable version or a different major version is only logged, and the model is still
      // returned.
      if (version == null || version.major != 2) {
        cidrCoverageLog.warn("Possibly incompatible llvm-cov output version: ${model.version}")
      }
      return model
    }
  }
}
