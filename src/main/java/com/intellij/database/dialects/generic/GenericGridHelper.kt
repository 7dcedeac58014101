/*
 * A grid helper that only reports the DBMS it was constructed with.
 */
package com.intellij.database.dialects.generic

import com.intellij.database.Dbms
import com.intellij.database.datagrid.GridHelper

class GenericGridHelper(dbms: Dbms) : GridHelper {
  override val dbms: Dbms = dbms

}
