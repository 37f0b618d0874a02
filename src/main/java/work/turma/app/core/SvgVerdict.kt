/*
 * Three outcomes that svgVerdict gives a sniffed SVG head, from unrecognized through refused.
 */
package work.turma.app.core

enum class SvgVerdict { NOT_SVG, SAFE, UNSAFE }
