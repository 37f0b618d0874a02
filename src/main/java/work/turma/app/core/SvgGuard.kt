package work.turma.app.core

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * SVG safety sniffing, natural size, and bitmap size policy.
 *
 * [svgVerdict] walks to the root element through comments, the XML
 * prolog (only the encodings in [SAFE_ENCODINGS] pass), whitespace and
 * any UTF-8 BOM. A DOCTYPE or ENTITY anywhere in the head is refused.
 *
 * [svgNaturalSize] takes a positive root `width`/`height`, otherwise the
 * viewBox ratio at a reference scale, otherwise 300x150.
 *
 * [svgBitmapSize] caps the decoded bitmap at [SVG_BITMAP_MAX_PIXELS].
 */

private const val ROOT_NOT_MARKUP = -2 // head opens on non-markup
/**
 * Both markers are negative, so callers can test root < 0 for either failure.
 */
private const val ROOT_UNSAFE = -1 // refuse: unreadable or unsupported markup

const val SVG_PROLOG_MAX = 262_144

/** True when [head], after ASCII whitespace and UTF-8 BOMs, opens with `<`. */
internal fun opensMarkup(head: ByteArray): Boolean {
    // Latin-1 maps each byte to one char, so string indices match byte indices in head.
    val root = skipBlank(String(head, Charsets.ISO_8859_1), 0)
    return root < head.size && head[root] == '<'.code.toByte()
}

/** True when [head] holds only ASCII whitespace and UTF-8 BOMs so far,
 * possibly ending in an incomplete BOM. */
internal fun blankSoFar(head: ByteArray): Boolean {
    val text = String(head, Charsets.ISO_8859_1)
    val root = skipBlank(text, 0)
    if (root >= text.length) return true
    // A head ending in the first one or two BOM bytes still counts as blank.
    return "\u00EF\u00BB\u00BF".startsWith(text.substring(root))
}

/** SVG identity sniff. A head that neither opens on markup nor is
 * declared SVG is [SvgVerdict.NOT_SVG]; a DOCTYPE or ENTITY makes it
 * [SvgVerdict.UNSAFE]. A declared SVG whose root is not `<svg>` is
 * UNSAFE, an undeclared one NOT_SVG. */
internal fun svgVerdict(head: ByteArray, declaredSvg: Boolean): SvgVerdict {
    val s = String(head, Charsets.ISO_8859_1)
    val start = skipBlank(s, 0)
    // An undeclared head must open on markup; a declared SVG is inspected even when it does not.
    if (!(start < s.length && s[start] == '<') && !declaredSvg) {
        return SvgVerdict.NOT_SVG
    }
    // Searched through the whole head, case-insensitively, not only before the root.
    if (s.contains("<!DOCTYPE", ignoreCase = true) ||
        s.contains("<!ENTITY", ignoreCase = true)) {
        return SvgVerdict.UNSAFE
    }
    // Used when no svg root is found: declared content is refused, undeclared content is simply
    // not SVG.
    var verdict = if (declaredSvg) SvgVerdict.UNSAFE else SvgVerdict.NOT_SVG
    when (val root = svgRootAt(s)) {
        ROOT_NOT_MARKUP -> Unit
        ROOT_UNSAFE -> verdict = SvgVerdict.UNSAFE
        else -> if (isSvgName(svgRootName(s, root))) verdict = SvgVerdict.SAFE
    }
    return verdict
}

/** True when the root `<svg>`'s own `width` or `height` attribute has a
 * leading length of 0. Only the root element's attribute list is parsed,
 * so `width="0"` elsewhere in the packet does not count. */
internal fun svgZeroArea(head: ByteArray): Boolean {
    val s = String(head, Charsets.ISO_8859_1)
    val root = svgRootAt(s)
    if (root < 0) return false // not markup we recognize, or unsafe; leave it to the guard
    val name = svgRootName(s, root)
    if (!isSvgName(name)) return false
    val m = ATTR_RE.toPattern().matcher(s)
    // The scan starts just past the root name; ATTR_RE needs leading whitespace, so it stops at
    // `>` or `/>`.
    var at = root + 1 + name.length
    while (at < s.length) {
        m.region(at, s.length)
        if (!m.lookingAt()) break
        when (m.group(1).lowercase()) {
            "width", "height" -> {
                // Double-quoted, single-quoted, then unquoted value; a bare attribute yields "".
                val value = m.group(2) ?: m.group(3) ?: m.group(4) ?: ""
                // Only the leading number is read: "0px" and "0.0" count as zero, while "-0" and
                // "" do not match.
                if (LENGTH_RE.find(value)?.groupValues?.get(1)?.toFloatOrNull() == 0f) return true
            }
        }
        at = m.end()
    }
    return false
}

/** Index of the root element's `<`, or [ROOT_UNSAFE] / [ROOT_NOT_MARKUP]. */
private fun svgRootAt(text: String): Int {
    var at = skipBlank(text, 0)
    while (at < text.length && text[at] == '<') {
        when {
            text.startsWith("<?", at) -> {
                // An unterminated processing instruction is refused. Any PI, not only the XML
                // declaration, has its encoding checked; one without an encoding passes.
                val end = after(text, "?>", at + 2) ?: return ROOT_UNSAFE
                val xml = PROLOG_RE.find(text.substring(at, end))
                val encoding = xml?.groupValues?.get(1)?.lowercase()
                if (encoding != null && encoding !in SAFE_ENCODINGS) return ROOT_UNSAFE
                at = skipBlank(text, end)
            }
            text.startsWith("<!--", at) -> at = skipBlank(text, after(text, "-->", at + 4) ?: return ROOT_UNSAFE)
            // CDATA and any other `<!` construct before the root are refused.
            text.startsWith("<!", at) -> return ROOT_UNSAFE
            else -> return at
        }
    }
    // A head that ends before any root is unsafe; a non-`<` character means not markup.
    return if (at >= text.length) ROOT_UNSAFE else ROOT_NOT_MARKUP
}

private fun svgRootName(text: String, root: Int): String {
    var end = root + 1
    while (end < text.length && text[end].isXmlNameChar()) end++
    return text.substring(root + 1, end)
}
private fun isSvgName(name: String): Boolean =
    name.isNotEmpty() && name.substringAfterLast(':').equals("svg", ignoreCase = true)
private fun after(s: String, end: String, from: Int): Int? =
    s.indexOf(end, from).takeIf { it >= 0 }?.plus(end.length)
/** Skips ASCII whitespace and UTF-8 BOMs (as Latin-1 decoded bytes). */
private fun skipBlank(s: String, from: Int): Int {
    var at = from
    while (at < s.length) {
        val ch = s[at]
        if (ch == '\t' || ch == '\n' || ch == '\u000C' || ch == '\r' || ch == ' ') {
            at++
        } else if (s.startsWith("\u00EF\u00BB\u00BF", at)) {
            at += 3
        } else {
            break
        }
    }
    return at
}
private fun Char.isXmlNameChar() = isLetterOrDigit() || this == ':' || this == '_' || this == '-' || this == '.'

private val ATTR_RE = Regex(
    """\s+([^\s=/>]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+)))?"""
)
private val PROLOG_RE = Regex("""encoding\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE)
private val LENGTH_RE = Regex("""^\s*([+]?(?:\d+\.?\d*|\.\d+)(?:[eE][+-]?\d+)?)""")
private val SAFE_ENCODINGS = setOf("utf-8", "utf8", "us-ascii", "ascii", "iso-8859-1", "latin1")


/** Display size of an SVG from its root size and viewBox:
 *   - both w/h positive → exactly those;
 *   - w only → that w, h = w / aspect (150 without a viewBox);
 *   - h only → w = h * aspect (300 without a viewBox);
 *   - only a viewBox ratio → 300 wide for ratios >= 2, otherwise
 *     150 tall, with `fill` true;
 *   - nothing → 300×150, `fill` false.
 * Non-positive dimensions behave as absent. */
fun svgNaturalSize(
    width: Float?,
    height: Float?,
    viewBoxW: Float?,
    viewBoxH: Float?,
): SvgSize {
    val dw = width?.takeIf { it > 0 }
    val dh = height?.takeIf { it > 0 }
    val aspect = if (viewBoxW != null && viewBoxH != null && viewBoxW > 0 && viewBoxH > 0) {
        viewBoxW / viewBoxH
    } else {
        null
    }
    return when {
        dw != null && dh != null -> SvgSize(dw, dh)
        // Width 200 with a 100x50 viewBox (aspect 2) gives 200x100.
        dw != null -> SvgSize(dw, aspect?.let { dw / it } ?: 150f)
        dh != null -> SvgSize(aspect?.let { dh * it } ?: 300f, dh)
        aspect != null ->
            // Wide ratios are bounded by width, the rest by height.
            if (aspect >= 2f) SvgSize(300f, 300f / aspect, fill = true)
            else SvgSize(150f * aspect, 150f, fill = true)
        else -> SvgSize(300f, 150f)
    }
}

/** Scales a `fill` size to the destination width in dp ([dstW] pixels
 * over [density]), keeping its ratio. Other sizes, or a missing or
 * non-positive width or density, pass through untouched. */
fun svgFilledSize(
    size: SvgSize,
    dstW: Int?,
    density: Float,
): SvgSize {
    if (!size.fill || dstW == null || dstW <= 0 || density <= 0f) return size
    // A dstW of 600 at density 2 gives 300 dp, so a 150x150 fill size becomes 300x300.
    val w = dstW / density
    return SvgSize(w, size.h * w / size.w, fill = true)
}

/** Upper bound on the pixels of a decoded SVG bitmap. */
const val SVG_BITMAP_MAX_PIXELS = 4_194_304L

/** Twice [SVG_BITMAP_MAX_PIXELS]. */
const val SVG_EMBEDDED_MAX_PIXELS = SVG_BITMAP_MAX_PIXELS * 2

/** Bitmap size for [w]×[h] at [density], limited to [dstW] pixels wide
 * when given, then scaled down to at most [SVG_BITMAP_MAX_PIXELS]. */
fun svgBitmapSize(
    w: Float,
    h: Float,
    dstW: Int?,
    density: Float,
): Pair<Int, Int> {
    // Pixels per unit: the density, unless that would make the bitmap wider than dstW.
    val fitted = if (dstW != null) minOf(density, dstW / w) else density
    // A Float product, so large sizes do not overflow Int.
    val out = w * fitted * (h * fitted)
    val scale = if (out > SVG_BITMAP_MAX_PIXELS) {
        // The square root shrinks both sides equally. 1000x1000 at density 3 is 9,000,000 px; a
        // scale of about 2.048 gives 2048x2048 = 4,194,304.
        fitted * sqrt(SVG_BITMAP_MAX_PIXELS / out)
    } else {
        fitted
    }
    // Each side is at least 1 px, even for tiny sizes.
    val ow = max(1, (w * scale).roundToInt())
    val oh = max(1, (h * scale).roundToInt())
    return ow to oh
}

/** Payload slice of a `;base64` `data:` URL, or null. */
fun dataUrlPayload(href: String): String? {
    // "data:;base64,X" is the shortest accepted form: 14 characters, with its comma at index 12.
    if (!href.startsWith("data:") || href.length < 14) return null
    val comma = href.indexOf(',')
    if (comma < 12) return null
    // The seven characters before the first comma must be exactly ";base64", case-sensitive.
    val head = href.substring(comma - 7, comma)
    if (head != ";base64") return null
    return href.substring(comma + 1)
}
