package work.turma.app.core

/** The white space JavaScript's `String.prototype.trim` removes (WhiteSpace and LineTerminator). */
private const val JS_SPACE = "\t\n\u000b\u000c\r \u00a0\u1680\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009\u200a\u2028\u2029\u202f\u205f\u3000\ufeff"

/** Trimmed as the hub's JavaScript trims: [JS_SPACE] only, so e.g. U+001F or U+0085 stay. */
fun String.jsTrim(): String = trim { it in JS_SPACE }

/** An agent key without its prefix: "acme:laptop" gives "laptop"; a key with no ':' is kept whole. */
fun String.bareKey(): String = substringAfter(':')
