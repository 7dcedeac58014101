/*
 * Resolves documentation from a list of USR candidates, trying each in list order and stopping at
 * the first whose USR maps to a UUID with a loadable document.
 */
package com.jetbrains.cidr.documentation.search.usrs

import com.jetbrains.cidr.documentation.db.XcodeJsonLoader
import com.jetbrains.cidr.documentation.search.SearchResult

class XcodeDocumentationUsrBasedSearch {
  fun search(usrList: List<XcodeDocumentationUsrInfo>): SearchResult? {
    for (usrInfo in usrList) {
      val language = usrInfo.language
      val uuid = XcodeJsonLoader.findUuidByUsr(usrInfo.usr, language)
      if (uuid != null) {
        val doc = XcodeJsonLoader.loadJson(uuid)
        if (doc != null) {
          return SearchResult(doc, null, language)
        }
      }
    }
    // Reached when the list is empty or no candidate resolves.
    return null
  }
}
