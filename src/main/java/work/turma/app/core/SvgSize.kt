package work.turma.app.core

/** Display size for an SVG, see [svgNaturalSize]. */
data class SvgSize(val w: Float, val h: Float, val fill: Boolean = false)
