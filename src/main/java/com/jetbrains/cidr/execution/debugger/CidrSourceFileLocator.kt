/*
 * Resolves source paths reported by the debugger, optionally with a content hash, to local files,
 * and keeps user-forced mappings in step with the debugger backend. locate tries the exact path,
 * then the hash, forced and prefix mappings, then a filename index search across the project, and
 * records a prefix mapping when that search succeeds. Each mapping is also posted to the backend
 * at an index within one combined list: hash mappings first, then forced mappings, then prefix
 * mappings, so local insert positions must match those indexes. A set of file names already
 * searched without success lets later lookups skip the index.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ModalityUiUtil
import com.intellij.util.PathUtil
import com.intellij.util.SlowOperations
import com.intellij.util.io.DigestUtil
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.backend.DebuggerSourceFileHash
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLineBreakpointType
import org.jetbrains.annotations.Nls

import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

open class CidrSourceFileLocator(private val process: CidrDebugProcess) {
  private val hashMappingList = mutableListOf<Pair<DebuggerSourceFileHash, String>>() // hash -> path
  private val forcedMappingList = mutableListOf<Pair<String, String>>() // path -> path

  /**
   * Kept in descending order of source prefix length, so the longest and most specific prefix is
   * tried first.
   */
  private val pathMappingList = mutableListOf<Pair<String, String>>() // path prefix -> path prefix

  /**
   * Only ever added to here, so once a name misses a full search it stays a miss for this locator.
   */
  private val notFoundFilesSet = hashSetOf<String>()

  /**
   * With a hash, the file contents are checked; without one, only the file names are compared,
   * ignoring case on case-insensitive file systems. On a mismatch, a confirmation dialog is
   * scheduled and this returns at once, so the mapping is applied later, if at all.
   */
  fun forceFileMapping(path: String, hash: DebuggerSourceFileHash?, file: VirtualFile, askUser: Boolean) {
    if (askUser) {
      if (hash != null) {
        if (!isHashMatched(file, hash)) {
          askUserAndDoForceFileMapping(
            CidrDebuggerBundle.message("debug.force.file.mapping.title"),
            CidrDebuggerBundle.message("debug.force.file.mapping.invalid.hash"),
            path, hash, file)
          return
        }
      }
      else {
        if (!PathUtil.getFileName(path).equals(file.name, !SystemInfo.isFileSystemCaseSensitive)) {
          askUserAndDoForceFileMapping(
            CidrDebuggerBundle.message("debug.force.file.mapping.title"),
            CidrDebuggerBundle.message("debug.force.file.mapping.invalid.name", file.name, PathUtil.getFileName(path)),
            path, null, file)
          return
        }
      }
    }

    doForceFileMapping(path, hash, file)
  }

  private fun askUserAndDoForceFileMapping(title: @Nls String, message: @Nls String, path: String, hash: DebuggerSourceFileHash?, file: VirtualFile) {
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
      val yesNo = MessageDialogBuilder.yesNo(title, message)
        .icon(Messages.getWarningIcon())
      if (yesNo.ask(process.project)) {
        doForceFileMapping(path, hash, file)
      }
    }
  }

  private fun doForceFileMapping(path: String, hash: DebuggerSourceFileHash?, file: VirtualFile) {
    val toPath = file.path
    // Backend index: a new hash mapping takes slot 0, and a forced mapping goes right after all
    // hash mappings. This matches the add(0, ...) inserts below.
    val index: Int
    if (hash != null) {
      index = 0
      val pair = Pair.create(hash, toPath)
      // A duplicate returns before any backend command, prefix mapping or refresh is done.
      if (hashMappingList.contains(pair)) {
        return
      }
      hashMappingList.add(0, pair)
    }
    else {
      index = hashMappingList.size
      val pair = Pair.create(path, toPath)
      if (forcedMappingList.contains(pair)) {
        return
      }
      forcedMappingList.add(0, pair)
    }
    process.postCommand { it.addForcedFileMapping(index, path, hash, toPath) }
    // Also derives a prefix mapping, so other files under the same remapped directory resolve
    // without being forced one by one.
    addPathMapping(path, toPath)

    // refresh breakpoints set in the remapped file
    val breakpointManager = XDebuggerManager.getInstance(process.project).breakpointManager
    for (bp in breakpointManager.getBreakpoints(CidrLineBreakpointType::class.java)) {
      if (VfsUtilCore.urlToPath(bp.fileUrl) == toPath) {
        (bp as? XBreakpointBase<*, *, *>)?.fireBreakpointChanged()
      }
    }

    // refresh the top frames of the suspended stacks
    process.session?.suspendContext?.executionStacks?.forEach {
      if (it is CidrExecutionStack) {
        // Re-resolves the top frame so it picks up the new source location.
        it.renewTopFrame()
      }
    }
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
      process.session.rebuildViews()
      process.session.showExecutionPoint()
    }
  }

  /**
   * Cheapest checks come first, and the index search runs last. A hash, when given, must match at
   * every stage.
   */
  open fun locate(path: String, hash: DebuggerSourceFileHash?): VirtualFile? {
    // check if can find file at original path with valid hash
    var file = locateFileByPath(path, hash)
    if (file != null) {
      return file
    }

    // check mappings, hash first
    file = locateFileByPathMappings(path, hash)
    if (file != null) {
      return file
    }

    // check if can find file in project with valid hash
    file = SlowOperations.allowSlowOperations(ThrowableComputable {
      locateFileByName(path, hash)
    })

    if (file != null) {
      addPathMapping(path, file.path)
      return file
    }

    return null
  }

  protected fun locateFileByPath(path: String, hash: DebuggerSourceFileHash?): VirtualFile? {
    val file = LocalFileSystem.getInstance().findFileByPath(path)
    // A null hash accepts any file that exists at the path.
    return if (file != null && (hash == null || isHashMatched(file, hash))) file else null
  }

  /** Returns a file found through the hash, forced or path prefix mappings, or null */
  protected fun locateFileByPathMappings(path: String, hash: DebuggerSourceFileHash?): VirtualFile? {
    if (hash != null) {
      for (mapping in hashMappingList) {
        if (hash == mapping.first) {
          val file = LocalFileSystem.getInstance().findFileByPath(mapping.second)
          if (file != null) return file
        }
      }
    }

    for (mapping in forcedMappingList) {
      if (path == mapping.first) {
        val file = LocalFileSystem.getInstance().findFileByPath(mapping.second)
        if (file != null) return file
      }
    }

    // For example, the mapping "/build/" to "/home/u/" turns "/build/x/a.c" into "/home/u/x/a.c",
    // which is then checked for existence and hash.
    for (mapping in pathMappingList) {
      if (isMappingApplicable(path, mapping.first)) {
        val toPrefix = mapping.second
        val fromRest = path.substring(mapping.first.length)
        val file = locateFileByPath(toPrefix + fromRest, hash)
        if (file != null) return file
      }
    }

    return null
  }

  /**
   * With a hash, the first indexed file whose contents match wins. Without one, the winner is the
   * file sharing the longest whole-component path suffix. For "/x/lib/util.c", "/p/lib/util.c"
   * scores 10 and beats "/p/other/util.c", which scores 6.
   */
  private fun locateFileByName(path: String, hash: DebuggerSourceFileHash?): VirtualFile? {
    val name = PathUtil.getFileName(path)

    if (notFoundFilesSet.contains(name)) {
      return null
    }

    val bestFile = Ref<VirtualFile>()
    // Starting at -1 means the first candidate wins even with a shared suffix of 0.
    val bestSuffixLen = intArrayOf(-1)

    try {
      FilenameIndex.processFilesByName(
        name, SystemInfo.isFileSystemCaseSensitive, GlobalSearchScope.allScope(process.project)
      ) { currFile ->
        if (!currFile.isValid) return@processFilesByName true
        if (currFile.isDirectory) return@processFilesByName true

        if (hash == null) {
          val currPath = currFile.path
          val suffixLen = getCommonValidPathSuffixLength(path, currPath)
          if (suffixLen > bestSuffixLen[0]) {
            bestFile.set(currFile)
            bestSuffixLen[0] = suffixLen
          }
        }
        else {
          if (isHashMatched(currFile, hash)) {
            bestFile.set(currFile)
            return@processFilesByName false
          }
        }

        return@processFilesByName true
      }
    }
    catch (ignore: IndexNotReadyException) {
      // The index is not ready, so the search is incomplete: the best file so far is returned, and
      // a miss is not cached.
      return bestFile.get()
    }

    // The search completed, so a null result here is a real miss.
    val file = bestFile.get()
    if (file == null) {
      notFoundFilesSet.add(name)
    }
    return file
  }

  /**
   * Strips the shared whole-component suffix and maps the remaining prefixes. For example,
   * "/build/src/a.c" and "/home/u/src/a.c" share "src/a.c" (7), which gives "/build/" to
   * "/home/u/".
   */
  protected fun addPathMapping(from: String, to: String) {
    val suffixLen = getCommonValidPathSuffixLength(from, to)

    val fromSubstrLen = from.length - suffixLen
    var i = 0
    while (i < pathMappingList.size) {
      // Finds the insert position that keeps the list in descending prefix-length order. Equal
      // lengths go before existing entries.
      if (pathMappingList[i].first.length > fromSubstrLen) {
        i++
      }
      else {
        break
      }
    }
    val index = i

    val fromCut = from.substring(0, fromSubstrLen)
    val toCut = to.substring(0, to.length - suffixLen)
    // Identical prefixes need no mapping.
    if (fromCut.equals(toCut, !SystemInfo.isFileSystemCaseSensitive)) return

    val pair = Pair.create(fromCut, toCut)
    if (pathMappingList.contains(pair) || forcedMappingList.contains(pair)) return
    pathMappingList.add(index, pair)

    process.postCommand {
      // Offset past the hash and forced entries, which come first in the backend's combined list.
      it.addPathMapping(hashMappingList.size + forcedMappingList.size + index, fromCut, toCut)
    }
  }

  private fun isHashMatched(file: VirtualFile, hash: DebuggerSourceFileHash): Boolean {
    // Lets a cancelled progress stop the search before the file is read and hashed.
    ProgressManager.checkCanceled()

    val type = hash.type
    val digest = getDigest(type)
    try {
      digest.update(file.contentsToByteArray())
    }
    catch (ignored: IOException) {
      // An unreadable file counts as a mismatch.
      return false
    }

    return DigestUtil.digestToHash(digest).equals(hash.hash, ignoreCase = true)
  }

  private fun getDigest(type: DebuggerSourceFileHash.Type): MessageDigest {
    return when (type) {
      DebuggerSourceFileHash.Type.MD5 -> DigestUtil.md5()
      DebuggerSourceFileHash.Type.SHA1 -> DigestUtil.sha1()
      DebuggerSourceFileHash.Type.SHA256 -> DigestUtil.sha256()
      else -> throw UnsupportedOperationException()
    }
  }

  /**
   * A prefix matches only at a separator boundary. For example, "/src" matches "/src" and
   * "/src/a.c" but not "/srcx/a.c".
   */
  private fun isMappingApplicable(path: String, mapping: String): Boolean {
    if (!path.startsWith(mapping)) return false
    if (mapping.length == path.length) return true
    if (mapping.endsWith("\\") || mapping.endsWith("/")) {
      return true
    }
    else {
      val suffix = path.substring(mapping.length)
      return suffix.startsWith("\\") || suffix.startsWith("/")
    }
  }

  private fun getCommonValidPathSuffixLength(from: String, to: String): Int {
    val fromNormalized: String
    val toNormalized: String
    if (!SystemInfo.isFileSystemCaseSensitive) {
      fromNormalized = from.lowercase(Locale.getDefault())
      toNormalized = to.lowercase(Locale.getDefault())
    }
    else {
      fromNormalized = from
      toNormalized = to
    }
    var suffixLen = StringUtil.commonSuffixLength(fromNormalized, toNormalized)

    // shrink the suffix until it starts right after a path separator
    while (suffixLen > 0) {
      val cutChar = fromNormalized[fromNormalized.length - suffixLen]
      suffixLen--
      if (cutChar == '\\' || cutChar == '/') {
        break
      }
    }

    return suffixLen
  }
}
