/*
 * Builds a registry of C++ standard library types from a block of C++ declarations held in a
 * private raw string, parsed once on first use. The text covers string and string_view templates
 * and their typedefs, sequence, associative and unordered containers, container adaptors, span,
 * iterator templates, unique_ptr, the SI ratio aliases and chrono durations, clocks' time points
 * and zoned_time. Most templates list their default arguments, and each pmr alias is written as
 * the base container with std::pmr::polymorphic_allocator substituted. map and unordered_map also
 * carry nested aliases that name std::__tree and std::__hash_table helper types in terms of the
 * public container. The chrono duration aliases give their representation as a #{ long | long long
 * }# form instead of a single type, and createStdTypeRegistry decides how to read it.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

// Declarations of C++ standard library types from which the std type registry is built.
private val stdDeclText = """
template<
    class CharT,
    class Traits = std::char_traits<CharT>,
    class Allocator = std::allocator<CharT>
> class basic_string;

namespace pmr {
    template <class CharT, class Traits = std::char_traits<CharT> >
    using basic_string = std::basic_string< CharT, Traits,
                                            std::pmr::polymorphic_allocator<CharT> >;
}

typedef std::basic_string<char>      string ;
typedef std::basic_string<wchar_t>   wstring ;
typedef std::basic_string<char8_t>   u8string ;
typedef std::basic_string<char16_t>  u16string ;
typedef std::basic_string<char32_t>  u32string ;

namespace pmr {
    typedef std::pmr::basic_string<char>      string ;
    typedef std::pmr::basic_string<wchar_t>   wstring ;
    typedef std::pmr::basic_string<char8_t>   u8string ;
    typedef std::pmr::basic_string<char16_t>  u16string ;
    typedef std::pmr::basic_string<char32_t>  u32string ;
}

template<
    class CharT,
    class Traits = std::char_traits<CharT>
> class basic_string_view;

typedef std::basic_string_view<char>      string_view ;
typedef std::basic_string_view<wchar_t>   wstring_view ;
typedef std::basic_string_view<char8_t>   u8string_view ;
typedef std::basic_string_view<char16_t>  u16string_view ;
typedef std::basic_string_view<char32_t>  u32string_view ;


template<
    class T,
    std::size_t N
> struct array;

template<
    class T,
    class Allocator = std::allocator<T>
> class vector;

namespace pmr {
    template <class T>
    using vector = std::vector<T, std::pmr::polymorphic_allocator<T> >;
}

template<
    class T,
    class Allocator = std::allocator<T>
> class deque;

namespace pmr {
    template <class T>
    using deque = std::deque<T, std::pmr::polymorphic_allocator<T> >;
}

template<
    class T,
    class Allocator = std::allocator<T>
> class forward_list;

namespace pmr {
    template <class T>
    using forward_list = std::forward_list<T, std::pmr::polymorphic_allocator<T> >;
}

template<
    class T,
    class Allocator = std::allocator<T>
> class list;

namespace pmr {
    template <class T>
    using list = std::list<T, std::pmr::polymorphic_allocator<T> >;
}


template<
    class Key,
    class Compare = std::less<Key>,
    class Allocator = std::allocator<Key>
> class set;

namespace pmr {
    template <class Key, class Compare = std::less<Key> >
    using set = std::set<Key, Compare, std::pmr::polymorphic_allocator<Key> >;
}

template<
    class Key,
    class T,
    class Compare = std::less<Key>,
    class Allocator = std::allocator<std::pair<const Key, T> >
> class map {
    using __vc = std::__map_value_compare<Key, std::__value_type<Key, T>, Compare, true>;
    using __vc = std::__map_value_compare<Key, std::__value_type<Key, T>, Compare, false>;

    class __base {
        using __node = std::__tree_node<std::__value_type<Key, T>, void *>;
        using __node_holder = std::unique_ptr<std::map<Key, T>::__base::__node, 
                                              std::__tree_node_destructor<std::allocator<std::map<Key, T>::__base::__node> > >;

        using iterator = std::__tree_iterator<std::__value_type<Key, T>, std::map<Key, T>::__base::__node *, long>;
        using const_iterator = std::__tree_const_iterator<std::__value_type<Key, T>, std::map<Key, T>::__base::__node *, long>;
    }
    using __base = std::__tree<std::__value_type<Key, T>, std::map<Key, T>::__vc, std::allocator<std::__value_type<Key, T> > >;

    using reverse_iterator = std::reverse_iterator<std::map<Key, T>::iterator>;
    using const_reverse_iterator = std::reverse_iterator<std::map<Key, T>::const_iterator>;

    using iterator = std::__map_iterator<std::map<Key, T>::__base::iterator>;
    using const_iterator = std::__map_const_iterator<std::map<Key, T>::__base::const_iterator>;
}

namespace pmr {
    template <class Key, class T, class Compare = std::less<Key> >
    using map = std::map<Key, T, Compare,
                         std::pmr::polymorphic_allocator<std::pair<const Key,T> > >;
}

template<
    class Key,
    class Compare = std::less<Key>,
    class Allocator = std::allocator<Key>
> class multiset;

namespace pmr {
    template <class Key, class Compare = std::less<Key> >
    using multiset = std::multiset<Key, Compare,
                                   std::pmr::polymorphic_allocator<Key> >;
}

template<
    class Key,
    class T,
    class Compare = std::less<Key>,
    class Allocator = std::allocator<std::pair<const Key, T> >
> class multimap;

namespace pmr {
    template <class Key, class T, class Compare = std::less<Key> >
    using multimap = std::multimap<Key, T, Compare,
                                  std::pmr::polymorphic_allocator<std::pair<const Key,T> > >;
}


template<
    class Key,
    class Hash = std::hash<Key>,
    class KeyEqual = std::equal_to<Key>,
    class Allocator = std::allocator<Key>
> class unordered_set;

namespace pmr {
    template <class Key,
              class Hash = std::hash<Key>,
              class Pred = std::equal_to<Key> >
    using unordered_set = std::unordered_set<Key, Hash, Pred,
                                             std::pmr::polymorphic_allocator<Key> >;
}

template<
    class Key,
    class T,
    class Hash = std::hash<Key>,
    class KeyEqual = std::equal_to<Key>,
    class Allocator = std::allocator< std::pair<const Key, T> >
> class unordered_map {
    using __key_equal = std::__unordered_map_equal<Key, std::__hash_value_type<Key, T>, KeyEqual, Hash, true>;
    using __key_equal = std::__unordered_map_equal<Key, std::__hash_value_type<Key, T>, KeyEqual, Hash, false>;

    using __hasher = std::__unordered_map_hasher<Key, std::__hash_value_type<Key, T>, Hash, KeyEqual, true>;
    using __hasher = std::__unordered_map_hasher<Key, std::__hash_value_type<Key, T>, Hash, KeyEqual, false>;

    class __table {
        using __node = std::__hash_node<std::__hash_value_type<Key, T>, void *>;
        using __node_base_pointer = std::__hash_node_base<std::unordered_map<Key, T>::__table::__node *> *;

        using __bucket_list = std::unique_ptr<std::unordered_map<Key, T>::__table::__node_base_pointer[],
          std::__bucket_list_deallocator<std::allocator<std::unordered_map<Key, T>::__table::__node_base_pointer> > >;

        using iterator = std::__hash_iterator<std::unordered_map<Key, T>::__table::__node *>;
        using const_iterator = std::__hash_const_iterator<std::unordered_map<Key, T>::__table::__node *>;
        using local_iterator = std::__hash_local_iterator<std::unordered_map<Key, T>::__table::__node *>;
        using const_local_iterator = std::__hash_const_local_iterator<std::unordered_map<Key, T>::__table::__node *>;
    }
    using __table = std::__hash_table<std::__hash_value_type<Key, T>, std::unordered_map<Key, T>::__hasher, std::unordered_map<Key, T>::__key_equal, std::allocator<std::__hash_value_type<Key, T> > >; 

    using iterator = std::__hash_map_iterator<std::unordered_map<Key, T>::__table::iterator>;
    using const_iterator = std::__hash_map_const_iterator<std::unordered_map<Key, T>::__table::const_iterator>;
    using local_iterator = std::__hash_map_iterator<std::unordered_map<Key, T>::__table::local_iterator>;
    using const_local_iterator = std::__hash_map_const_iterator<std::unordered_map<Key, T>::__table::const_local_iterator>;
}

namespace pmr {
    template <class Key,
              class T,
              class Hash = std::hash<Key>,
              class Pred = std::equal_to<Key> >
    using unordered_map = std::unordered_map<Key, T, Hash, Pred,
                              std::pmr::polymorphic_allocator<std::pair<const Key,T> > >;
}

template<
    class Key,
    class Hash = std::hash<Key>,
    class KeyEqual = std::equal_to<Key>,
    class Allocator = std::allocator<Key>
> class unordered_multiset;

namespace pmr {
    template <class Key,
              class Hash = std::hash<Key>,
              class Pred = std::equal_to<Key> >
    using unordered_multiset = std::unordered_multiset<Key, Hash, Pred,
                                   std::pmr::polymorphic_allocator<Key> >;
}

template<
    class Key,
    class T,
    class Hash = std::hash<Key>,
    class KeyEqual = std::equal_to<Key>,
    class Allocator = std::allocator< std::pair<const Key, T> >
> class unordered_multimap;

namespace pmr {
    template <class Key, class T,
              class Hash = std::hash<Key>,
              class Pred = std::equal_to<Key> >
    using unordered_multimap = std::unordered_multimap<Key, T, Hash, Pred,
                                   std::pmr::polymorphic_allocator<std::pair<const Key,T> > >;
}


template<
    class T,
    class Container = std::deque<T>
> class stack;

template<
    class T,
    class Container = std::deque<T>
> class queue;

template<
    class T,
    class Container = std::vector<T>,
    class Compare = std::less<typename Container::value_type>
> class priority_queue;

template<class T>
using priority_queue = std::priority_queue<T, std::vector<T>, std::less<T> >;

template<
    class T,
    std::size_t Extent = std::dynamic_extent
> class span;


template<
    class Category,
    class T,
    class Distance = std::ptrdiff_t,
    class Pointer = T*,
    class Reference = T&
> struct iterator;

template< class T,
          class CharT = char,
          class Traits = std::char_traits<CharT>,
          class Distance = std::ptrdiff_t >
class istream_iterator;

template< class T,
          class CharT = char,
          class Traits = std::char_traits<CharT> >
class ostream_iterator;

template< class CharT, class Traits = std::char_traits<CharT> >
class istreambuf_iterator;

template< class CharT, class Traits = std::char_traits<CharT> >
class ostreambuf_iterator;

template<
    class T,
    class Deleter = std::default_delete<T>
> class unique_ptr;


template<
    std::intmax_t Num,
    std::intmax_t Denom = 1
> class ratio;

using atto  = std::ratio<1, 1000000000000000000>;
using femto = std::ratio<1,    1000000000000000>;
using pico  = std::ratio<1,       1000000000000>;
using nano  = std::ratio<1,          1000000000>;
using micro = std::ratio<1,             1000000>;
using milli = std::ratio<1,                1000>;
using centi = std::ratio<1,                 100>;
using deci  = std::ratio<1,                  10>;
using deca  = std::ratio<10,                  1>;
using hecto = std::ratio<100,                 1>;
using kilo  = std::ratio<1000,                1>;
using mega  = std::ratio<1000000,             1>;
using giga  = std::ratio<1000000000,          1>;
using tera  = std::ratio<1000000000000,       1>;
using peta  = std::ratio<1000000000000000,    1>;
using exa   = std::ratio<1000000000000000000, 1>;

namespace chrono {
    template<
        class Rep,
        class Period = std::ratio<1>
    > class duration;

    using nanoseconds	  = std::chrono::duration<#{ long | long long }#, std::nano>;
    using microseconds	= std::chrono::duration<#{ long | long long }#, std::micro>;
    using milliseconds	= std::chrono::duration<#{ long | long long }#, std::milli>;
    using seconds	      = std::chrono::duration<#{ long | long long }#>;
    using minutes	      = std::chrono::duration<#{ long | long long }#, std::ratio<60> >;
    using hours		      = std::chrono::duration<#{ long | long long }#, std::ratio<3600> >;
    using days		      = std::chrono::duration<#{ long | long long }#, std::ratio<86400> >;
    using weeks		      = std::chrono::duration<#{ long | long long }#, std::ratio<604800> >;
    using months	      = std::chrono::duration<#{ long | long long }#, std::ratio<2629746> >;
    using years		      = std::chrono::duration<#{ long | long long }#, std::ratio<31556952> >;

    template<
        class Clock,
        class Duration = typename Clock::duration
    > class time_point;

    template<class Duration>
    using sys_time = std::chrono::time_point<std::chrono::system_clock, Duration>;
    using sys_seconds = std::chrono::sys_time<std::chrono::seconds>;
    using sys_days = std::chrono::sys_time<std::chrono::days>;

    template<typename Duration>
    using utc_time = std::chrono::time_point<std::chrono::utc_clock, Duration>;
    using utc_seconds = std::chrono::utc_time<std::chrono::seconds>;

    template<typename Duration>
    using tai_time = std::chrono::time_point<std::chrono::tai_clock, Duration>;
    using tai_seconds = std::chrono::tai_time<std::chrono::seconds>;

    template<typename Duration>
    using gps_time = std::chrono::time_point<std::chrono::gps_clock, Duration>;
    using gps_seconds = std::chrono::gps_time<std::chrono::seconds>;

    template<typename Duration>
    using local_time = std::chrono::time_point<std::chrono::local_t, Duration>;
    using local_seconds = std::chrono::local_time<std::chrono::seconds>;
    using local_days = std::chrono::local_time<std::chrono::days>;

    template<
        class Duration,
        class TimeZonePtr = const std::chrono::time_zone*
    > class zoned_time;
    using zoned_seconds = std::chrono::zoned_time<std::chrono::seconds>;

}""".trimIndent()

/**
 * The registry is built on the first read of this property and then reused, so the declaration
 * text is parsed at most once after a successful build. Kotlin's default lazy mode is
 * synchronized, so concurrent first reads still run createStdTypeRegistry a single time. If that
 * call throws, nothing is cached and the exception reaches the caller, so the next read tries the
 * build again. The trimIndent call on stdDeclText removes only the indentation common to all its
 * lines, so the nesting inside the namespace and class bodies is kept.
 */
val cxxNameStdTypeRegistry: TypeRegistry by lazy { createStdTypeRegistry(stdDeclText) }
