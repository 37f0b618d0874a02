package work.turma.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Base64
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGExternalFileResolver
import java.lang.reflect.Field
import java.util.Collections
import java.util.IdentityHashMap
import work.turma.app.core.SVG_EMBEDDED_MAX_PIXELS
import work.turma.app.core.dataUrlPayload

/**
 * Draws an SVG with guards. Before anything is drawn the cost of its element graph is measured and an SVG above
 * [RENDER_MAX_COST] is refused; while drawing, every `save` and every embedded image counts a step against a step limit
 * and a deadline, and the pixels of embedded images are capped.
 *
 * Registers itself as the global [SVGExternalFileResolver] when first used, so every SVG rendered afterwards resolves
 * its images through [resolveImage].
 */
object SvgRenderGuard : SVGExternalFileResolver() {

    /** Weight of each element drawn inside a clip path. */
    private const val CLIP_WEIGHT = 30L
    /** Above this an SVG is refused. */
    const val RENDER_MAX_COST = 30_000L
    /** Most draw steps one render may take. */
    const val RENDER_MAX_STEPS = 200_000
    /** Put in place of an image's `href`, followed by its index in the side table. */
    private const val SENTINEL = "turma-image:"
    /** Time one render may take, in milliseconds, counted from the instant it begins. */
    internal var renderDeadlineMs = 5_000L
    /** Called at every step with the number of steps taken so far. */
    internal var onStep: ((Int) -> Unit)? = null

    /** The SVG being drawn, and the side table its `href`s were moved to. */
    private class Render(val hrefs: List<String>) {
        var drawn = 0L
        var steps = 0
        val started = System.nanoTime()
        val cache = HashMap<String, Bitmap?>()

        /** Counts one step and refuses the render when it is cancelled, too slow or too long. */
        fun step() {
            // Receives the count before this step, so 0 on the first.
            onStep?.invoke(steps)
            // An interrupt ends the render with its own message, not as a refusal.
            if (Thread.currentThread().isInterrupted) throw IllegalStateException("SVG render cancelled")
            // 5,000 ms is 5,000,000,000 ns of System.nanoTime.
            if (System.nanoTime() - started >= renderDeadlineMs * 1_000_000) refuse("render too slow")
            // The 200,001st step is refused.
            if (++steps > RENDER_MAX_STEPS) refuse("too many steps to draw")
        }
    }

    /**
     * The resolver is one global object, so each thread's render finds its own side table here.
     */
    private val current = ThreadLocal<Render>()
    /**
     * Looked up once, when the object is first used; if one is absent, that first use throws.
     */
    private val rootField = SVG::class.java.getDeclaredField("rootElement").apply { isAccessible = true }
    private val containerClass: Class<*> = Class.forName("com.caverock.androidsvg.SVG\$SvgContainer")
    private val getChildren = containerClass.getMethod("getChildren").apply { isAccessible = true }
    private val imageClass: Class<*> = Class.forName("com.caverock.androidsvg.SVG\$Image")
    private val hrefField = imageClass.getDeclaredField("href").apply { isAccessible = true }
    private val resolveIri = SVG::class.java.getDeclaredMethod("resolveIRI", String::class.java).apply { isAccessible = true }
    private val cssRulesField = field(SVG::class.java, "cssRules")
    private val rulesField = field(Class.forName("com.caverock.androidsvg.CSSParser\$Ruleset"), "rules")
    private val ruleStyleField = field(Class.forName("com.caverock.androidsvg.CSSParser\$Rule"), "style")
    private val elementBaseClass = svgClass("SvgElementBase")
    private val baseStyleField = field(elementBaseClass, "baseStyle")
    private val styleField = field(elementBaseClass, "style")
    private val styleClass = svgClass("Style")
    private val clipPathField = field(styleClass, "clipPath")
    private val maskField = field(styleClass, "mask")
    private val markerFields = listOf("markerStart", "markerMid", "markerEnd").map { field(styleClass, it) }
    private val paintFields = listOf("fill", "stroke").map { field(styleClass, it) }
    private val paintRefClass = svgClass("PaintReference")
    private val paintHrefField = field(paintRefClass, "href")
    private val patternClass = svgClass("Pattern")
    private val clipPathClass = svgClass("ClipPath")
    private val hrefFields = listOf("Use", "TRef", "TextPath", "Pattern").map { field(svgClass(it), "href") }
    private val hrefClasses = hrefFields.map { it.declaringClass }
    private val pathClass = svgClass("Path")
    private val pathDField = field(pathClass, "d")
    private val commandsLengthField = field(svgClass("PathDefinition"), "commandsLength")
    private val polyLineClass = svgClass("PolyLine")
    private val pointsField = field(polyLineClass, "points")
    private val textSequenceClass = svgClass("TextSequence")
    private val textField = field(textSequenceClass, "text")
    private val rootClass = svgClass("Svg")
    private val rootWidthField = field(rootClass, "width")
    private val rootHeightField = field(rootClass, "height")
    private val lengthClass = svgClass("Length")
    private val lengthValueField = field(lengthClass, "value")
    private val lengthUnitField = field(lengthClass, "unit")
    private val lengthToPx = lengthClass.getDeclaredMethod("floatValue", Float::class.javaPrimitiveType!!).apply { isAccessible = true }

    init {
        SVG.registerExternalFileResolver(this)
    }

    private fun svgClass(name: String): Class<*> = Class.forName("com.caverock.androidsvg.SVG\$$name")
    private fun field(c: Class<*>, name: String): Field = c.getDeclaredField(name).apply { isAccessible = true }

    /**
     * The root's size IN PIXELS, or null where it is missing. `em` counts as 16px and `ex` as 8px; a percentage has
     * no size here and gives null; other units go through `Length.floatValue` at the SVG's render DPI.
     */
    fun rootSize(svg: SVG): Pair<Float?, Float?> {
        val root = rootField.get(svg)
        fun px(field: Field): Float? {
            val length = root?.let(field::get) ?: return null
            val value = lengthValueField.getFloat(length)
            return when ((lengthUnitField.get(length) as Enum<*>?)?.name) {
                "percent" -> null
                "em" -> value * 16f
                "ex" -> value * 8f
                else -> lengthToPx(length, svg.renderDPI.toFloat()) as Float
            }
        }
        return px(rootWidthField) to px(rootHeightField)
    }

    /** Draws [svg] into [bitmap], guarded. Refuses an SVG whose cost is above [RENDER_MAX_COST] before drawing. */
    fun render(svg: SVG, bitmap: Bitmap) {
        // Measured before rewrite, so a refused SVG is left unchanged.
        if (Cost(svg).total() > RENDER_MAX_COST) throw IllegalStateException("refused SVG: too costly to draw")
        val hrefs = mutableListOf<String>()
        // Changes the SVG in place: its image hrefs hold sentinels until the render ends.
        rewrite(rootField.get(svg), hrefs)
        val render = Render(hrefs)
        // Removed in finally, so a refusal or interrupt leaves no side table behind on this
        // thread, and the hrefs are put back, so the same SVG can be drawn again.
        current.set(render)
        try {
            svg.renderToCanvas(object : Canvas(bitmap) {
                // Each save is a step, so deep nesting and long element lists reach the step limit
                // and the deadline.
                override fun save(): Int { render.step(); return super.save() }
            })
        } finally { current.remove(); restore(rootField.get(svg), hrefs) }
    }

    /**
     * Recursively move every image's `href` to a side table and put a sentinel in its place, so the renderer
     * resolves images only through [resolveImage].
     */
    private fun rewrite(node: Any?, hrefs: MutableList<String>) {
        if (node == null) return
        // An image without an href is left as it is and takes no index.
        if (imageClass.isInstance(node)) {
            val href = hrefField.get(node) as String?
            if (href != null) { hrefField.set(node, SENTINEL + hrefs.size); hrefs.add(href) }
        }
        if (containerClass.isInstance(node)) {
            for (child in getChildren.invoke(node) as List<*>) rewrite(child, hrefs)
        }
    }

    /** Puts each sentinel's `href` back from the side table that [rewrite] filled. */
    private fun restore(node: Any?, hrefs: List<String>) {
        if (node == null) return
        if (imageClass.isInstance(node)) {
            (hrefField.get(node) as String?)?.let { hrefField.set(node, hrefs[it.removePrefix(SENTINEL).toInt()]) }
        }
        if (containerClass.isInstance(node)) {
            for (child in getChildren.invoke(node) as List<*>) restore(child, hrefs)
        }
    }

    /** Hands the renderer only allowed embedded images; everything else is a null. */
    override fun resolveImage(filename: String?): Bitmap? {
        // Outside render no Render is set on this thread, so an SVG drawn that way gets no images
        // at all.
        val render = current.get() ?: return null
        // A filename not ending in a number gives null.
        val index = filename?.removePrefix(SENTINEL)?.toIntOrNull() ?: return null
        // An index outside the side table gives no image.
        val href = render.hrefs.getOrNull(index) ?: return null
        // Counted outside the cache, so a cached image still costs a step.
        render.step()
        // getOrPut treats a cached null as absent, so an href that fails to decode is decoded
        // again each time it is met.
        val bitmap = render.cache.getOrPut(href) { decode(href, render) } ?: return null
        // Pixels count at every use, cached or not. Against 8,388,608 (8 × 1024 × 1024), a
        // 1024×1024 image may be drawn eight times, and the ninth use is refused.
        render.drawn += bitmap.width.toLong() * bitmap.height
        if (render.drawn > SVG_EMBEDDED_MAX_PIXELS) refuse("embedded images draw too many pixels")
        return bitmap
    }

    private fun decode(href: String, r: Render): Bitmap? {
        val payload = dataUrlPayload(href) ?: return null
        val data = runCatching { Base64.decode(payload, Base64.DEFAULT) }.getOrNull() ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { BitmapFactory.decodeByteArray(data, 0, data.size, bounds) }
        // A failed bounds pass leaves no positive size, so nothing is decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Uses the size from the bounds pass, so an oversized image is refused before its pixels
        // are allocated. drawn itself grows only in resolveImage, once the bitmap is handed out.
        if (r.drawn + bounds.outWidth.toLong() * bounds.outHeight > SVG_EMBEDDED_MAX_PIXELS) refuse("embedded image too large")
        return runCatching { BitmapFactory.decodeByteArray(data, 0, data.size) }.getOrNull()
    }

    private fun refuse(reason: String): Nothing = throw IllegalStateException("refused SVG: $reason")

    /**
     * Draw cost of an SVG's element graph: every element counts, a reference counts what it points at, and each
     * result is memoised per element and context.
     */
    private class Cost(private val svg: SVG) {
        private class Node(val cost: Long, val clips: Boolean)
        // Index 1 = reached inside a clip path. A node can be shared by both contexts, so each context is
        // measured and memoised separately.
        private val memo = Array(2) { IdentityHashMap<Any, Node>() }
        // Nodes in progress per context; a node reached again while in progress is a cycle and costs 0.
        private val walking = Array(2) { Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()) }

        fun total(): Long {
            // Stylesheet rules are not reached by the element walk, so they are checked here.
            cssRulesField.get(svg)?.let { ruleset -> (rulesField.get(ruleset) as List<*>?)?.forEach { rule ->
                ruleStyleField.get(rule)?.let { style -> check(
                    clipPathField.get(style) == null && maskField.get(style) == null &&
                        markerFields.all { it.get(style) == null }
                ) { "refused SVG: a stylesheet sets clip-path, mask or a marker" }
                // Only for the refusal in patternRef: a stylesheet paint's pattern cost is not
                // added to the total.
                paintFields.forEach { patternRef(it.get(style), inClip = false) }
            } } }
            return node(rootField.get(svg), inClip = false).cost
        }

        private fun resolve(iri: String?): Any? = iri?.let { resolveIri.invoke(svg, it) }

        /** Node of the pattern a paint refers to, or null; refused if the pattern clips. */
        private fun patternRef(paint: Any?, inClip: Boolean): Node? {
            if (!paintRefClass.isInstance(paint)) return null
            val pattern = resolve(paintHrefField.get(paint) as String?)
                ?: return null
            if (!patternClass.isInstance(pattern)) return null
            val node = node(pattern, inClip)
            check(!node.clips) { "refused SVG: a clip-path inside a pattern" }
            return node
        }

        private fun node(n: Any?, inClip: Boolean): Node {
            if (n == null) return Node(0, false)
            val context = if (inClip) 1 else 0
            // Reached again while in progress, so a cycle: it adds nothing.
            if (n in walking[context]) return Node(0, false)
            memo[context][n]?.let { return it }
            walking[context].add(n)
            // A group of 10 elements costs 10, or 300 inside a clip path.
            val own = if (inClip) CLIP_WEIGHT else 1L
            var sum = own
            var clips = false
            fun add(child: Node, mult: Long = 1L) {
                sum = sum.satAdd(child.cost.satTimes(mult))
                clips = clips || child.clips
            }

            // A shape's own work: a path's commandsLength, a polyline's coordinate pairs.
            var ownPoints = 0L
            if (pathClass.isInstance(n)) ownPoints = pathDField.get(n)?.let { commandsLengthField.getInt(it).toLong() } ?: 0L
            else if (polyLineClass.isInstance(n)) ownPoints = ((pointsField.get(n) as FloatArray?)?.size ?: 0) / 2L
            // Inside a clip path the points weigh more.
            fun addPoints(own: Long, rasters: Boolean, ownPoints: Long) {
                var added = ownPoints
                // Inside a clip path a shape's points cost the larger of weight times count and a
                // quarter of the count squared. 100 points give max(3000, 2500) = 3000, while 400
                // points give 40,000, which alone passes RENDER_MAX_COST.
                if (rasters) added = kotlin.math.max(own * ownPoints, ownPoints.satTimes(ownPoints) / 4)
                sum = sum.satAdd(added)
            }
            addPoints(own, inClip, ownPoints)
            // Text costs per character.
            if (textSequenceClass.isInstance(n))
                // Ten characters cost 10, or 300 inside a clip path.
                sum += own * ((textField.get(n) as String?)?.length ?: 0)
            // A reference adds the cost of what it points at.
            for (i in hrefClasses.indices) if (hrefClasses[i].isInstance(n))
                // Memoising spares walking a target again, not its cost: every referrer adds it in
                // full, so 100 `use` elements of a group costing 100 add 10,000.
                add(node(resolve(hrefFields[i].get(n) as String?), inClip))
            if (elementBaseClass.isInstance(n)) for (style in listOf(baseStyleField.get(n), styleField.get(n))) {
                if (style == null) continue
                // A clip path is measured in the clip context and marks this node as clipping.
                (resolve(clipPathField.get(style) as String?))?.let {
                    // Always measured in the clip context, wherever this node sits.
                    add(node(it, inClip = true)); clips = true
                }
                // For the markers below, a marker body costing 50 on a path with commandsLength 20
                // adds 50 × 20 = 1000.
                add(node(resolve(maskField.get(style) as String?), inClip))
                // Each marker is drawn AT a vertex: scale its body by the shape's vertex count.
                for (f in markerFields) add(node(resolve(f.get(style) as String?), inClip), kotlin.math.max(1L, ownPoints))
                // A pattern that clips is refused here too.
                for (f in paintFields) patternRef(f.get(style), inClip)?.let(::add)
            }
            if (containerClass.isInstance(n)) for (child in getChildren.invoke(n) as List<*>) add(node(child, inClip))
            // A ClipPath element counts as clipping itself, so a pattern containing one is
            // refused.
            if (clipPathClass.isInstance(n)) clips = true
            // Leaves the in-progress set before memoising, so later referrers get the memo and not
            // a cycle's 0.
            walking[context].remove(n)
            return Node(sum, clips).also { memo[context][n] = it }
        }

        // Saturates at Long.MAX_VALUE instead of wrapping; holds only for a non-negative other, as
        // every cost here is.
        private fun Long.satAdd(other: Long): Long =
            if (this <= Long.MAX_VALUE - other) this + other else Long.MAX_VALUE

        // Saturates at Long.MAX_VALUE for non-negative factors.
        private fun Long.satTimes(other: Long): Long =
            if (this != 0L && other > Long.MAX_VALUE / this) Long.MAX_VALUE else this * other
    }
}
