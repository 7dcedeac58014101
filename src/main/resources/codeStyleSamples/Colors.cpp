<ifdef>#ifdef UNDEFINED_FLAG
int disabled;
#endif</ifdef>

/**
 * <cd_comment_tag>@param</cd_comment_tag> <cd_comment_tag_val>A</cd_comment_tag_val> the first value
 */
using namespace <ns>std</ns>;

template <typename <generic>T</generic>>
concept <concept>Number</concept> = sizeof(<generic>T</generic>) > 0;

struct <struct>Point</struct> {
    int <sfield>x</sfield>;
    <struct>Point</struct> <op>operator</op>+(const <struct>Point</struct>& <par>other</par>) const;
};

enum Color { <enum>RED</enum> };
typedef int <def>Index</def>;
extern int <evar>counter</evar>;
int <gvar>total</gvar> = 0;

int <fun_decl>main</fun_decl>() {
    int <lvar>value</lvar> = 42;
    <label>start</label>:
    printf("<fmt>%d</fmt>\n", <lvar>value</lvar>);
    <fun_call>main</fun_call>();
    return <enum>RED</enum>;
}
{$SEMANTIC_DEMO}
