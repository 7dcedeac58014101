/*
 * Reads Xcode's local documentation cache and returns documentation pages as Gson JSON trees. Two
 * SQLite databases in the Xcode documentation resources directory are opened once, when the object
 * is initialized, and their prepared statements are reused by every lookup. A request key (uuid)
 * is found in one of three ways: from a sorted in-memory index, from a topic id, or from a hashed
 * USR. loadJson then fetches the stored bytes, LZFSE-decodes them when they are flagged as
 * compressed, parses them and renames keys and string values through a translation map. All
 * queries run through loadFromDatabase, which turns SQL errors into null results.
 */
package com.jetbrains.cidr.documentation.db

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Base64
import com.intellij.util.SmartList
import com.intellij.util.io.DigestUtil
import com.jetbrains.cidr.documentation.db.json.JSON_PARAMETERS_TRANSLATION_MAP
import com.jetbrains.cidr.documentation.search.LanguageEntityType
import com.jetbrains.cidr.documentation.search.SourceLanguage
import com.jetbrains.cidr.documentation.search.candidates.XcodeDocumentationCandidateBasedSearch.Entry
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.XcodeBase
import java.io.File
import java.io.IOException
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException

object XcodeJsonLoader {

  private val LOG = Logger.getInstance("#com.jetbrains.cidr.documentation.db.XcodeJsonLoader")

  /**
   * If the driver is missing or the connection fails, these stay null, so every statement built on
   * them is null and every lookup through them returns null.
   */
  private val cacheConnection = connect("cache.db")
  private val mapConnection = connect("map.db")

  private val responseData =
    cacheConnection?.prepareStatement("select data_id, data, offset, length, is_compressed from refs, data where data.row_id = refs.data_id and uuid = ?")

  private val requestKeyByTopicId =
    mapConnection?.prepareStatement("select uuid from map where topic_id = ? and source_language = ?")

  /**
   * The query text is chosen once, from the Xcode version seen at initialization.
   */
  private val requestUUIDbyReferencePath = mapConnection?.prepareStatement(requestUUID())

  internal val DOCUMENTATION_CACHE_DIR: File get() =
    Xcode.getApplicationContentsSubFile("SharedFrameworks/DNTDocumentationSupport.framework/Resources/external")

  private fun requestUUID(): String {
    // From Xcode 12 on, the map is matched on reference_path, which findUuidByUsr fills with
    // xcodeHash's result. Before that, the same parameter is matched against uuid.
    return if (Xcode.getVersion().isOrGreaterThan(12)) {
      "select uuid from map where reference_path = ? and source_language = ?"
    } else {
      "select uuid from map where uuid = ? and source_language = ?"
    }
  }

  private fun connect(dataBaseName: String): Connection? {
    try {
      Class.forName("org.sqlite.JDBC")
      val databaseFile = File(DOCUMENTATION_CACHE_DIR, dataBaseName)
      // This only logs an assertion, so a missing file still goes on to getConnection.
      LOG.assertTrue(databaseFile.exists())
      return DriverManager.getConnection("jdbc:sqlite:%s".format(databaseFile))
    }
    catch (e: ClassNotFoundException) {
      LOG.info(e)
    }
    catch (e: SQLException) {
      LOG.info(e)
    }
    return null
  }

  /**
   * Binds the parameters, runs the query and passes the result set to extractData, then closes the
   * result set whether or not that succeeded. Returns null when the statement is null or an
   * SQLException occurs. Some callers ignore the return value and capture their result inside
   * extractData.
   */
  private fun <T> loadFromDatabase(statement: PreparedStatement?,
                                   prepareStatement: (PreparedStatement) -> Unit,
                                   extractData: (ResultSet) -> T?): T? {
    var result: T? = null
    if (statement != null) {
      var rs : ResultSet? = null
      try {
        prepareStatement(statement)
        rs = statement.executeQuery()
        result = extractData(rs)
      }
      catch (e: SQLException) {
        LOG.info(e)
      }
      finally {
        try {
          rs?.close()
        }
        catch (e: SQLException) {
          LOG.info(e)
        }
      }
    }
    return result
  }

  internal fun lookUpJsonsByQuery(languageIndex: Array<Entry>,
                         entityType: LanguageEntityType,
                         query: String) : Sequence<JsonObject> =
    lookUpRequestKeys(languageIndex, entityType, query.replace(".", "")).asSequence().mapNotNull { loadJson(it) }

  fun lookUpJsonByTopicId(language: SourceLanguage, topicId: Int) : JsonObject? =
    lookUpRequestKeyByTopicId(language, topicId)?.let { loadJson(it) }

  /**
   * languageIndex must be sorted consistently with Entry.compareTo. binarySearch lands on any one
   * of the equal entries, so the two loops below walk outward from it until an entry compares
   * unequal. Only keys of entityType are collected, and the result is empty when nothing matches.
   */
  private fun lookUpRequestKeys(languageIndex: Array<Entry>,
                                entityType: LanguageEntityType,
                                query: String): List<String> {
    val result = SmartList<String>()
    val queryEntry = Entry(query, null, "")
    val elementIndex = languageIndex.binarySearch(queryEntry)
    if (elementIndex >= 0) {
      fun addIfMatches(index: Int) : Boolean {
        val entry = languageIndex[index]
        if (entry.compareTo(queryEntry) == 0) {
          if (entry.type == entityType) {
            result.add(entry.requestKey)
          }
          return true
        }
        return false
      }
      var curIndex = elementIndex
      // The downward walk includes the found index, so the upward walk starts one above it to
      // avoid adding it twice.
      while (curIndex >= 0 && addIfMatches(curIndex)) {
        curIndex--
      }
      curIndex = elementIndex + 1
      while (curIndex < languageIndex.size && addIfMatches(curIndex)) {
        curIndex++
      }
    }
    return result
  }

  private fun lookUpRequestKeyByTopicId(language: SourceLanguage, topicId: Int): String? {
    var result: String? = null
    loadFromDatabase(requestKeyByTopicId, {
      it.setString(1, topicId.toString())
      it.setString(2, language.id.toString())
    }, {
      // Only the first matching row is used.
      if (it.next()) {
        result = it.getString(1)
      }
    })
    return result
  }

  fun findUuidByUsr(usr: String, language: SourceLanguage): String? {
    val usrHash = xcodeHash(usr, language) ?: return null
    var result: String? = null
    loadFromDatabase(requestUUIDbyReferencePath, {
      it.setString(1, usrHash)
      it.setString(2, language.id.toString())
    }, {
      if (it.next()) {
        result = it.getString(1)
      }
    })
    return result
  }

  /**
   * Takes the first 6 bytes of the SHA-1 of usr (default charset) and Base64-encodes them to 8
   * characters with no padding, using '_' and '-' in place of '/' and '+'. With the prefix, the
   * result is always 10 characters. JS returns null, so findUuidByUsr finds nothing for it.
   */
  fun xcodeHash(usr: String, language: SourceLanguage): String? {
    val prefix = when (language) {
      SourceLanguage.OBJC -> "hc"
      SourceLanguage.SWIFT -> "hs"
      SourceLanguage.JS -> return null
    }
    val digest = DigestUtil.sha1()
    val hash = digest.digest(usr.toByteArray()).take(6).toByteArray()
    val result = prefix + Base64.encode(hash).replace('/', '_').replace("+", "-")
    // The result is lowercased only for Xcode 12 and later, matching the reference_path query used
    // there.
    return if (XcodeBase.getVersion().isOrGreaterThan(12)) result.lowercase()
    else result
  }

  fun loadJson(requestKey: String): JsonObject? {
    val info = loadData(requestKey) ?: return null

    val s = decompress(info) ?: return null
    return Gson().fromJson(s, JsonObject::class.java).renameJson() as? JsonObject
  }

  private fun loadData(requestKey: String): DataInfo? {
    return loadFromDatabase(responseData, {
      it.setString(1, requestKey)
    }, {
      // On Xcode 9 and later, the bytes are stored inline, or in the file fs/<data_id> under the
      // cache directory when the data column is null. An unreadable file gives null. On older
      // versions the response_data column is read and always treated as compressed, starting at
      // offset 0.
      if (Xcode.getVersion().isOrGreaterThan(9)) {
        if (it.next()) {
          val data = it.getBytes("data") ?: try {
            DOCUMENTATION_CACHE_DIR.resolve("fs/" + it.getInt("data_id")).readBytes()
          }
          catch (e: IOException) {
            null
          }
          if (data != null) {
            return@loadFromDatabase DataInfo(data,
                                             it.getInt("offset"),
                                             it.getInt("length"),
                                             it.getBoolean("is_compressed"))
          }
        }
        return@loadFromDatabase null
      }
      val compressedBuffer = if (it.next()) {
        Pair(it.getBytes("response_data"), it.getInt("uncompressed_size"))
      }
      else {
        null
      }
      return@loadFromDatabase compressedBuffer?.let { pair ->
        pair.first?.let { bytes -> DataInfo(bytes, 0, pair.second, true) }
      }
    })
  }

  private class DataInfo(val data: ByteArray, val offset: Int, val length: Int, val compressed: Boolean)

  private fun decompress(dataInfo: DataInfo): String? {
    val dst = if (dataInfo.compressed) {
      // The decoded output must fill offset + length bytes exactly, or the result is null. For
      // example, offset 100 and length 50 give a 150-byte buffer, of which bytes 100..149 are
      // kept.
      val dst = ByteArray(dataInfo.offset + dataInfo.length)
      // 2049 is the LZFSE algorithm id of libcompression
      val resSize = libcompression.compression_decode_buffer(dst, dst.size, dataInfo.data, dataInfo.data.size, null, 2049)
      if (resSize < dst.size) return null
      dst
    }
    else {
      dataInfo.data
    }

    /**
     * The slice is decoded with the platform default charset.
     */
    return String(dst.sliceArray(dataInfo.offset..dataInfo.offset + dataInfo.length - 1))
  }


  /**
   * Rebuilds the tree recursively. Object keys and string primitives go through convert. Numbers,
   * booleans and JsonNull are returned as they are.
   */
  private fun JsonElement.renameJson(): JsonElement {
    return when(this) {
      is JsonPrimitive -> if (this.isString) JsonPrimitive(convert(this.asString)) else this
      is JsonObject -> JsonObject().also { body->
        entrySet().forEach { body.add(convert(it.key), it.value.renameJson()) }
      }
      is JsonArray -> JsonArray().also { array->
        forEach { array.add(it.renameJson()) }
      }
      else -> this
    }
  }

  private fun convert(s: String): String = JSON_PARAMETERS_TRANSLATION_MAP[s] ?: s

  /**
   * This only checks that a map row exists and does not load or decode the data.
   */
  fun isDocumentationExists(language: SourceLanguage, topicId: Int): Boolean = lookUpRequestKeyByTopicId(
    language, topicId) != null
}
