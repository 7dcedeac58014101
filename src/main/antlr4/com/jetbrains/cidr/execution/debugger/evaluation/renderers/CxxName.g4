// C++ type and declaration names as debuggers print them (types of values, symbol names, declarations of known
// types). The rule contexts and labels are those the builders in CxxNameParser.kt read.
grammar CxxName;

// ---- entry points

parseTypeId : typeId EOF ;

parseNamingDeclaration : namingDeclaration EOF ;

parseNamingDeclarator : namingDeclaratorOrId EOF ;

parseNamingDeclarationOrDeclarator : namingDeclarationOrDeclarator EOF ;

parseNestedName : nestedName EOF ;

parseNameDecls : nameDecl* EOF ;

// ---- types and declarations

typeId : cvQualifiedTypeSpecifier abstractDeclarator? ;

namingDeclaration : cvQualifiedTypeSpecifier namingDeclaratorOrId ;

namingDeclarationOrDeclarator
  : namingDeclaratorOrId
  | cvQualifiedTypeSpecifier namingDeclarationOrDeclarator
  ;

conversionTypeId : cvQualifiedTypeSpecifier conversionDeclarator? ;

cvQualifiedTypeSpecifier : cv+=cvQualifier* typeSpecifierOrWildcard cv+=cvQualifier* ;

cvQualifier : CONST | VOLATILE ;

typeSpecifierOrWildcard
  : exactValue=typeSpecifier                                                  # exactTypeSpecifier
  ;

typeSpecifier
  : elaborateKeyword=(CLASS | STRUCT | UNION | ENUM | TYPENAME)? name=nestedName
  | decltype=DECLTYPE
  | fundamentalTypeSpecifiers+=fundamentalTypeSpecifier+
  ;

fundamentalTypeSpecifier
  : UNSIGNED | SIGNED | CHAR | CHAR8_T | CHAR16_T | CHAR32_T | WCHAR_T | SHORT | INT | LONG | INT128
  | FLOAT | DOUBLE | BOOL | VOID | AUTO
  ;

// ---- declarators: prefixes wrap an inner declarator, postfixes follow a name or a parenthesized declarator

namingDeclaratorOrId
  : declarator=namingDeclarator
  | qualifiedId
  ;

namingDeclarator
  : prefix+=declaratorPrefix+ (declarator=namingDeclarator | qualifiedId)
  | '(' kw=CALLING_CONVENTION? namingDeclaratorOrId ')' postfix+=declaratorPostfix*
  | qualifiedId postfix+=declaratorPostfix+
  ;

abstractDeclarator
  : prefix+=declaratorPrefix+ declarator=abstractDeclarator?
  | '(' kw=CALLING_CONVENTION? declarator=abstractDeclarator ')' postfix+=declaratorPostfix*
  | postfix+=declaratorPostfix+
  ;

conversionDeclarator : prefix+=declaratorPrefix+ declarator=conversionDeclarator? ;

declaratorPrefix
  : nestedNameSpecifierOptional '*' cv+=cvQualifier*                          # ptrDeclaratorPrefix
  | refToken=('&' | '&&')                                                     # refDeclaratorPrefix
  ;

declaratorPostfix
  : function=functionDeclaratorPostfix
  | array=arrayDeclaratorPostfix
  ;

functionDeclaratorPostfix : '(' functionParameters ')' cv+=cvQualifier* ;

arrayDeclaratorPostfix : '[' size=NUMBER? ']' ;

functionParameters : (value+=functionParameter (',' value+=functionParameter)*)? ;

functionParameter : type=typeId ;

// ---- names

nestedNameSpecifierOptional : globalNamespaceToken='::'? (nameFragments+=nameFragment '::')* ;

// A fragment that is a function (a scope local to a function body) has no simple name of its own.
nameFragment
  : simpleNameId
  | functionScope
  ;

functionScope : simpleNameId '(' functionParameters ')' cvQualifier* ;

nestedName : ns=nestedNameSpecifierOptional name=simpleNameId ;

simpleNameId : name=identifierEx templateArguments? ;

qualifiedId : ns=nestedNameSpecifierOptional name=unqualifiedId ;

unqualifiedId : name=memberNameId abiTags+=symbolAbiTag* templateArgs=templateArguments? ctorTemplateArgs=templateArguments? ;

memberNameId
  : name=identifierEx                                                         # unqualifiedName
  | '~' name=identifierEx                                                     # destructor
  | OPERATOR op=overloadableOperator                                          # simpleOperator
  | OPERATOR type=conversionTypeId                                            # conversionOperator
  ;

overloadableOperator
  : NEW '[' ']' | DELETE '[' ']' | NEW | DELETE
  | '(' ')' | '[' ']'
  | '-' '>' '*' | '-' '>' | '-' '-' | '+' '+'
  | '<' '=' '>' | '<' '<' '=' | '>' '>' '=' | '<' '<' | '>' '>' | '<' '=' | '>' '=' | '=' '=' | '!' '='
  | '&&' | '|' '|' | '+' '=' | '-' '=' | '*' '=' | '/' '=' | '%' '=' | '^' '=' | '&' '=' | '|' '='
  | '+' | '-' | '*' | '/' | '%' | '^' | '&' | '|' | '~' | '!' | '=' | '<' | '>' | ','
  ;

symbolAbiTag : '[' ABI ':' identifierEx ']' ;

identifierEx
  : IDENTIFIER
  | LAMBDA_HASH
  | ABI
  | ANONYMOUS_NAMESPACE
  | lambda
  ;

// {lambda(int)#1} (GCC), <lambda_1a2b3c> (MSVC), (lambda at file.cpp:3:5) (Clang)
lambda
  : '{' LAMBDA '(' functionParameters ')' '#' number=NUMBER '}'
  | '<' lambdaHash=LAMBDA_HASH '>'
  | LAMBDA_AT
  ;

templateArguments : '<' (value+=templateArgumentOrPack (',' value+=templateArgumentOrPack)*)? '>' ;

templateArgumentOrPack
  : argument=templateArgument
  | pack=templateArguments
  ;

templateArgument
  : type=typeId
  | ('(' castType=typeId ')')? verbatim=templateExpression
  ;

templateExpression : ('-' | '+' | '&' | '!' | '~')* (NUMBER | CHAR_LITERAL | nestedName) ;

// ---- declarations of types, as lists of known names are written

nameDecl
  : templateDecl? (CLASS | STRUCT) name=IDENTIFIER ('{' nameDecl* '}' ';'? | ';')   # classDecl
  | templateDecl? USING name=IDENTIFIER '=' value=typeId ';'                      # aliasDecl
  | TYPEDEF value=typeId name=IDENTIFIER ';'                                      # typedefDecl
  | NAMESPACE name=IDENTIFIER '{' nameDecl* '}'                                  # namespaceDecl
  ;

templateDecl : TEMPLATE '<' templateParameters '>' ;

templateParameters : (parameters+=templateParameter (',' parameters+=templateParameter)*)? ;

templateParameter : (TYPENAME | CLASS | type=nestedName) typeParameterName=IDENTIFIER ('=' defaultValue=templateArgument)? ;

// ---- tokens

CONST : 'const' ;
VOLATILE : 'volatile' ;
CLASS : 'class' ;
STRUCT : 'struct' ;
UNION : 'union' ;
ENUM : 'enum' ;
TYPENAME : 'typename' ;
UNSIGNED : 'unsigned' ;
SIGNED : 'signed' ;
CHAR : 'char' ;
CHAR8_T : 'char8_t' ;
CHAR16_T : 'char16_t' ;
CHAR32_T : 'char32_t' ;
WCHAR_T : 'wchar_t' ;
SHORT : 'short' ;
INT : 'int' ;
LONG : 'long' ;
INT128 : '__int128' ;
FLOAT : 'float' ;
DOUBLE : 'double' ;
BOOL : 'bool' ;
VOID : 'void' ;
AUTO : 'auto' ;
OPERATOR : 'operator' ;
NEW : 'new' ;
DELETE : 'delete' ;
TEMPLATE : 'template' ;
USING : 'using' ;
TYPEDEF : 'typedef' ;
NAMESPACE : 'namespace' ;
ABI : 'abi' ;
LAMBDA : 'lambda' ;

CALLING_CONVENTION : '__cdecl' | '__stdcall' | '__fastcall' | '__thiscall' | '__vectorcall' | '__clrcall' ;

DECLTYPE : 'decltype' [ \t]* PARENS ;
fragment PARENS : '(' (~[()] | PARENS)* ')' ;

ANONYMOUS_NAMESPACE : '(anonymous namespace)' | '`anonymous namespace\'' ;
LAMBDA_AT : '(lambda at ' ~[)]* ')' ;
LAMBDA_HASH : 'lambda_' [0-9a-zA-Z_]+ ('...')? ;

IDENTIFIER : [a-zA-Z_$] [a-zA-Z0-9_$]* ;
NUMBER : [0-9] [0-9a-zA-Z_.']* ;
CHAR_LITERAL : '\'' (~['\\] | '\\' .)+ '\'' ;

WS : [ \t\r\n]+ -> skip ;
