/*
 * Checks that standard library type names, as a debugger reports them with inline namespaces and
 * default template arguments, are shortened to the aliases a programmer writes, and that other
 * text is left alone. The last case builds its own registry from declarations and calls
 * cxxNameSugarize directly, showing what each option turns off.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CxxNameSugarizeTest {
  private fun shorten(type: String) = ValueRendererUtils.shortenTemplateType(type)

  @Test
  fun standardLibraryTypesAreShownByTheirAliases() {
    // A string type spelled in full with the __1 inline namespace, reused below as a vector
    // element.
    val string = "std::__1::basic_string<char, std::__1::char_traits<char>, std::__1::allocator<char> >"
    assertEquals("std::string", shorten("std::__cxx11::basic_string<char, std::char_traits<char>, std::allocator<char> >"))
    // The inline namespaces go, the element shortens to std::string and the default allocator is
    // hidden, while the const and the reference stay around it.
    assertEquals("const std::vector<std::string> &", shorten("const std::__1::vector<$string, std::__1::allocator<$string > > &"))
    // A polymorphic allocator is not hidden but selects the std::pmr alias.
    assertEquals("std::pmr::string", shorten("std::basic_string<char, std::char_traits<char>, std::pmr::polymorphic_allocator<char> >"))
    // Both the default comparator and the default allocator are dropped.
    assertEquals("std::map<int, Item *>", shorten("std::map<int, Item *, std::less<int>, std::allocator<std::pair<const int, Item *> > >"))
    // An internal tree iterator is rewritten as the map's nested iterator name.
    assertEquals("std::map<int, int>::iterator", shorten(
      "std::__1::__map_iterator<std::__1::__tree_iterator<std::__1::__value_type<int, int>, " +
      "std::__1::__tree_node<std::__1::__value_type<int, int>, void *> *, long> >"))
    // The internal hash iterator becomes the unordered map's const_iterator.
    assertEquals("std::unordered_map<int, int>::const_iterator", shorten("std::__1::__hash_map_const_iterator<" +
      "std::__1::__hash_const_iterator<std::__1::__hash_node<std::__1::__hash_value_type<int, int>, void *> *> >"))
    // the duration's representation is declared as long or long long
    assertEquals("std::chrono::milliseconds", shorten("std::chrono::duration<long long, std::ratio<1, 1000> >"))
    // A ratio of 1 to 1 gives seconds, and the pointer after the type is kept.
    assertEquals("std::chrono::seconds *", shorten("std::chrono::duration<long, std::ratio<1, 1> > *"))
  }

  @Test
  fun otherNamesAndTextStayAsTheyAre() {
    // A name with no known alias stays as written, including the non-type argument 3.
    assertEquals("ns::Box<int, 3>", shorten("ns::Box<int, 3>"))
    // A custom allocator is not the default argument, so it stays.
    assertEquals("std::vector<int, MyAllocator<int> >", shorten("std::vector<int, MyAllocator<int> >"))
    // Text that does not parse as a type is returned unchanged.
    assertEquals("not a <type", shorten("not a <type"))
  }

  @Test
  fun optionsChooseWhatIsRewritten() {
    // The registry knows one template whose second parameter defaults to std::alloc<T>, and a
    // typedef of it for int.
    val registry = createStdTypeRegistry("""
      template<class T, class A = std::alloc<T> > class vec;
      typedef std::vec<int> ints;
    """.trimIndent())
    fun sugarize(type: String, options: CxxNameSugarizeOptions): String {
      val node = cxxNameSugarize(parseTypeId(type)!!, registry, options)
      return AppendableWithLookbehind().also { Renderer(it).visit(node) }.toString()
    }
    // With the default options the default argument is hidden, the result matches the typedef and
    // the alias name is written.
    assertEquals("std::ints", sugarize("std::vec<int, std::alloc<int> >", CxxNameSugarizeOptions()))
    // With aliases turned off, only the default argument is hidden.
    assertEquals("std::vec<int>", sugarize("std::vec<int, std::alloc<int> >", CxxNameSugarizeOptions(useTypeAliases = false)))
    // There is no typedef for long, and with the hiding turned off the name is written in full.
    assertEquals("std::vec<long, std::alloc<long> >", sugarize("std::vec<long, std::alloc<long> >", CxxNameSugarizeOptions(hideDefaultTemplateArguments = false)))
  }

  private class Renderer(public override val result: AppendableWithLookbehind) : CxxNameRendererBase() {
    override fun defaultVisit(node: CxxNameNode) = Unit
  }
}
