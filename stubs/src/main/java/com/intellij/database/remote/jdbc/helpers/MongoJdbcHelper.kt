// Stand-in for the host database tool's MongoJdbcHelper: the wrapper of Mongo driver values.
package com.intellij.database.remote.jdbc.helpers

class MongoJdbcHelper {
  interface MongoValueWrapper {
    fun unwrap(): Any?
    fun className(): String
    fun typeName(): String
  }
}
