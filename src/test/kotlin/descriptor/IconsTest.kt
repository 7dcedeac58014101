package descriptor

import com.intellij.ui.IconManager
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.lang.reflect.Modifier
import javax.swing.Icon

/** Every icon that the icon classes load has an image at its path. */
class IconsTest {
  @Test
  fun everyIconFieldFindsItsImage() {
    // The icons package folder is found through the location of AppcodeIcons.class; this only
    // works when the classes lie in a folder, since a jar URI cannot become a File.
    val dir = File(IconManager::class.java.classLoader.getResource("icons/AppcodeIcons.class")!!.toURI()).parentFile
    // Every class file in that folder is loaded by its name under the icons package, nested
    // classes included.
    val classes = dir.listFiles()!!.filter { it.name.endsWith(".class") }.map { Class.forName("icons." + it.name.removeSuffix(".class")) }
    val missing = mutableListOf<String>()
    var count = 0
    for (c in classes) {
      for (field in c.declaredFields) {
        // Only static fields of type Icon are counted; anything else in the class is ignored.
        if (!Modifier.isStatic(field.modifiers) || field.type != Icon::class.java) continue
        // A null URL means no image was found at the icon's path.
        val icon = field.get(null) as IconManager.ResourceIcon
        count++
        if (icon.url == null) missing += "${c.name}.${field.name}: ${icon.path}"
      }
    }
    // Requiring more than 100 icons guards against a scan that finds almost no classes and so
    // passes trivially.
    assertTrue(count > 100, "only $count icons found")
    assertTrue(missing.isEmpty(), missing.joinToString("\n"))
  }
}
