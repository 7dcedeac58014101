/*
 * Looks up Xcode's bundled documentation in two SQLite databases and returns pages as Gson JSON
 * objects. A request key is found in one of three ways: through a sorted in-memory language index,
 * by topic id in map.db, or by hashing a USR and matching it in map.db. loadJson then fetches the
 * blob for that key from cache.db, decompresses it when flagged, slices out the UTF-8 text and
 * parses it. Both connections and the three prepared statements are created once, when the object
 * initializes, and every call shares them; if a connection fails, its statements stay null and
 * lookups return null or nothing.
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
import com.jetbrains.cidr.documentation.search.LanguageEntityType
import com.jetbrains.cidr.documentation.search.SourceLanguage
import com.jetbrains.cidr.documentation.search.candidates.XcodeDocumentationCandidateBasedSearch
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.XcodeBase
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import kotlin.sequences.Sequence

object XcodeJsonLoader {
  private val LOG = Logger.getInstance("#com.jetbrains.cidr.documentation.db.XcodeJsonLoader")

  internal val DOCUMENTATION_CACHE_DIR: File
    get() = Xcode.getApplicationContentsSubFile("SharedFrameworks/DNTDocumentationSupport.framework/Resources/external")

  /**
   * Null when the driver or the database cannot be opened, which makes the statements built on it
   * null as well.
   */
  private val cacheConnection: Connection? = connect("cache.db")

  private val mapConnection: Connection? = connect("map.db")
  /**
   * Joins refs to data so that one uuid yields the stored blob plus the offset, length and
   * compression flag of its page inside that blob; loadData reads these columns by position.
   */
  private val responseData: PreparedStatement? = cacheConnection?.prepareStatement("select data_id, data, offset, length, is_compressed from refs, data where data.row_id = refs.data_id and uuid = ?")
  private val requestKeyByTopicId: PreparedStatement? = mapConnection?.prepareStatement("select uuid from map where topic_id = ? and source_language = ?")
  private val requestUUIDbyReferencePath: PreparedStatement? = mapConnection?.prepareStatement(requestUUID())

  /**
   * The query text is chosen only once, at initialization: on Xcode 12 or later the key from
   * xcodeHash is matched against reference_path, otherwise against the uuid column.
   */
  private fun requestUUID(): String =
    if (Xcode.getVersion().isOrGreaterThan(12))
      "select uuid from map where reference_path = ? and source_language = ?"
    else
      "select uuid from map where uuid = ? and source_language = ?"

  /**
   * Loads the SQLite JDBC driver by name, then opens the file inside DOCUMENTATION_CACHE_DIR; a
   * missing file is only reported through assertTrue before connecting, and driver or SQL failures
   * are logged and give null.
   */
  private fun connect(dataBaseName: String): Connection? {
    try {
      Class.forName("org.sqlite.JDBC")
      val databaseFile = File(DOCUMENTATION_CACHE_DIR, dataBaseName)
      LOG.assertTrue(databaseFile.exists())
      return "jdbc:sqlite:%s".format(databaseFile).let { DriverManager.getConnection(it) }
    }
    catch (e: ClassNotFoundException) {
      LOG.info(e)
    }
    catch (e: SQLException) {
      LOG.info(e)
    }
    return null
  }

  private class DataInfo(val data: ByteArray, val offset: Int, val length: Int, val compressed: Boolean)

  /**
   * Binds parameters, runs the query and maps the ResultSet with extractData; a null statement or
   * an SQLException gives null, and the result set is always closed while the statement stays open
   * for reuse.
   */
  private fun <T> loadFromDatabase(statement: PreparedStatement?, prepareStatement: PreparedStatement.() -> Unit, extractData: ResultSet.() -> T?): T? {
    var result: T? = null
    if (statement != null) {
      var rs: ResultSet? = null
      try {
        statement.prepareStatement()
        rs = statement.executeQuery()
        result = rs.extractData()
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

  fun lookUpJsonsByQuery(languageIndex: Array<XcodeDocumentationCandidateBasedSearch.Entry>, entityType: LanguageEntityType, query: String): Sequence<JsonObject> =
    lookUpRequestKeys(languageIndex, entityType, query.replace(".", "")).asSequence().mapNotNull(::loadJson)

  fun lookUpJsonByTopicId(language: SourceLanguage, topicId: Int): JsonObject? = lookUpRequestKeyByTopicId(language, topicId)?.let { loadJson(it) }

  private fun lookUpRequestKeys(languageIndex: Array<XcodeDocumentationCandidateBasedSearch.Entry>, entityType: LanguageEntityType, query: String): List<String> {
    val result = SmartList<String>()
    val queryEntry = XcodeDocumentationCandidateBasedSearch.Entry(query, null, "")
    // binarySearch needs languageIndex sorted by Entry ordering and may land on any one of several
    // equal entries, so the scan below goes both ways.
    val elementIndex = languageIndex.binarySearch(queryEntry)
    if (elementIndex >= 0) {
      // Returns false once the entry at the index no longer matches the query
      fun addIfMatches(index: Int): Boolean {
        val entry = languageIndex[index]
        if (entry.compareTo(queryEntry) != 0) return false
        // An equal entry of another entity type keeps the scan going; it is only left out of the
        // result.
        if (entry.type == entityType) result.add(entry.uuid)
        return true
      }

      // Walks down from the hit, then up from the next index; with equal entries at 3..5 and a hit
      // at 4, indices 4, 3 and 5 are taken, stopping at 2 and 6.
      var curIndex = elementIndex
      while (curIndex >= 0 && addIfMatches(curIndex)) curIndex--
      curIndex = elementIndex + 1
      while (curIndex < languageIndex.size && addIfMatches(curIndex)) curIndex++
    }
    return result
  }

  private fun lookUpRequestKeyByTopicId(language: SourceLanguage, topicId: Int): String? {
    var result: String? = null
    loadFromDatabase(requestKeyByTopicId, {
      setInt(1, topicId)
      // The SourceLanguage ordinal is bound as the language value, so the enum's order decides
      // which rows match.
      setInt(2, language.ordinal)
    }, {
      // Only the first matching row is used.
      if (next()) result = getString(1)
    })
    return result
  }

  fun findUuidByUsr(usr: String, language: SourceLanguage): String? {
    // JS has no hash, so its lookups return null without a query.
    val usrHash = xcodeHash(usr, language) ?: return null
    var result: String? = null
    loadFromDatabase(requestUUIDbyReferencePath, {
      setString(1, usrHash)
      setInt(2, language.ordinal)
    }, {
      if (next()) result = getString(1)
    })
    return result
  }

  fun xcodeHash(usr: String, language: SourceLanguage): String? {
    val prefix = when (language) {
      SourceLanguage.SWIFT -> "hs"
      SourceLanguage.OBJC -> "hc"
      SourceLanguage.JS -> return null
    }
    val digest = DigestUtil.sha1()
    // Keeps only the first six bytes of the SHA-1 of the UTF-8 USR; six bytes encode to eight
    // Base64 characters with no padding, so the key is the two-letter prefix plus eight
    // characters.
    val sha1 = digest.digest(usr.toByteArray()).take(6).toByteArray()
    val result = prefix + Base64.encode(sha1).replace('/', '_').replace("+", "-")
    // Xcode 12 and later get the key lowercased.
    return if (XcodeBase.getVersion().isOrGreaterThan(12)) result.toLowerCase() else result
  }

  fun loadJson(requestKey: String): JsonObject? {
    val info = loadData(requestKey) ?: return null
    val s = decompress(info) ?: return null
    return (renameJson(Gson().fromJson(s, JsonObject::class.java)) as? JsonObject)
  }

  private fun loadData(requestKey: String): DataInfo? =
      loadFromDatabase(responseData, {
        setString(1, requestKey)
      }, {
        if (next()) {
          val data = getBytes(2)
          val offset = getInt(3)
          val length = getInt(4)
          val compressed = getBoolean(5)
          // The labelled return hands the row's values out of the lambda; with no row the lambda
          // yields null.
          return@loadFromDatabase DataInfo(data, offset, length, compressed)
        }
        null
      })

  private fun decompress(dataInfo: DataInfo): String? {
    val result = if (dataInfo.compressed) {
      // The decoded output must fill offset + length bytes, which covers the slice taken below; a
      // shorter decode gives null.
      val result = ByteArray(dataInfo.offset + dataInfo.length)
      // 2049 is COMPRESSION_LZFSE
      val resSize = libcompression.compression_decode_buffer(result, result.size, dataInfo.data, dataInfo.data.size, null, 2049)
      if (resSize < result.size) {
        return null
      }
      result
    }
    else {
      dataInfo.data
    }
    // The inclusive range takes exactly length bytes; for example, offset 10 and length 4 give
    // bytes 10 to 13, which are decoded as UTF-8.
    return with(dataInfo) { result.sliceArray(offset .. offset + length - 1) }.toString(Charsets.UTF_8)
  }

  private fun renameJson(jsonElement: JsonElement): JsonElement {
    fun convertJsonName(name: String): String = name

    // Rebuilds the tree recursively, passing every object key and string value through
    // convertJsonName; numbers, booleans and null are reused as they are.
    return when (jsonElement) {
      is JsonPrimitive -> if (jsonElement.isString) JsonPrimitive(convertJsonName(jsonElement.asString)) else jsonElement
      is JsonObject -> JsonObject().apply { for ((k, v) in jsonElement.entrySet()) add(convertJsonName(k), renameJson(v)) }
      is JsonArray -> JsonArray().apply { jsonElement.forEach { add(renameJson(it)) } }
      else -> jsonElement
    }
  }

  /**
   * Only checks map.db for a key; the JSON itself is not loaded.
   */
  fun isDocumentationExists(language: SourceLanguage, topicId: Int): Boolean = lookUpRequestKeyByTopicId(language, topicId) != null

}
