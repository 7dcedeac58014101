/*
 * Builds a bare project and a data source reporting the Mongo dbms. It then checks that the grid
 * helper's filter document holds the given filter text and that the filter language is Mongo JS.
 */
package com.intellij.database.dialects.mongo

import com.intellij.database.Dbms
import com.intellij.database.dialects.DatabaseDialectEx
import com.intellij.database.psi.DbDataSource
import com.intellij.database.script.MongoJSLanguage
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MongoGridHelperTest {
  @Test
  fun `the filter is edited as Mongo JS in a document holding the filter text`(@TempDir dir: Path) {
    // The project is created directly from the directory and the loaded plugins, without being
    // opened.
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val dataSource = object : DbDataSource {
      override fun getDbms() = Dbms("MONGO")
      override fun getDatabaseDialect() = object : DatabaseDialectEx {}
    }
    val helper = MongoGridHelper(Dbms("MONGO"))
    val document = helper.createFilterDocument(project, "{name: 'a'}", null, dataSource, null)
    assertEquals(MongoJSLanguage, helper.getFilterLanguage())
    // createFilterDocument's result is nullable, hence the !! here.
    assertEquals("{name: 'a'}", document!!.text)
  }
}
