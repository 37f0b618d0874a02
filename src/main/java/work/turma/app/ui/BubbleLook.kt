package work.turma.app.ui

import androidx.compose.ui.graphics.Color

/** Background, optional accent, label and whether the bubble is boxed. */
internal data class BubbleLook(val bg: Color, val accent: Color?, val label: String, val boxed: Boolean)
