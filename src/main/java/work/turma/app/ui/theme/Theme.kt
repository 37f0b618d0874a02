/*
 * Sets the app's look: fixed status colours, two font families, a dark colour scheme and a
 * typography, all brought together by TurmaTheme. TurmaTheme passes the scheme and typography to
 * MaterialTheme, so screens read them through MaterialTheme.colorScheme and
 * MaterialTheme.typography. TurmaColors is read directly and does not depend on the active theme.
 * The scheme's error colour is TurmaColors.critical, so both paths share one value.
 */
package work.turma.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import work.turma.app.R

/** The app's status colours, read directly by the screens (pills, warnings, org tints). */
object TurmaColors {
    /**
     * Pairs with criticalText, as waiting does with waitingText: a fill colour and a separate text
     * colour for the same status.
     */
    val critical = Color(0xFFE5484D)
    val criticalText = Color(0xFFFF9592)
    val good = Color(0xFF30A46C)
    val waiting = Color(0xFFF5A524)
    val waitingText = Color(0xFFFFCA62)
    val warning = Color(0xFFF76B15)

    /** Series palette for orgs and charts; callers wrap their index onto it. */
    fun series(): List<Color> = listOf(
        Color(0xFF6E9BFF), Color(0xFF3DD68C), Color(0xFFFFB224), Color(0xFFE879F9), Color(0xFF4CC9F0),
    )
}

/** Inter for running text, Space Grotesk for headings (the fonts under res/font). */
private val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)
/**
 * Lists no Normal weight, so any grotesk style keeping the base Normal weight is drawn with a
 * nearby listed weight chosen by Compose's font matching.
 */
private val SpaceGrotesk = FontFamily(
    Font(R.font.space_grotesk_medium, FontWeight.Medium),
    Font(R.font.space_grotesk_semibold, FontWeight.SemiBold),
    Font(R.font.space_grotesk_bold, FontWeight.Bold),
)

/**
 * Sets only these roles; every other role keeps the darkColorScheme default.
 */
private val TurmaScheme = darkColorScheme(
    primary = Color(0xFF6E9BFF),
    onPrimary = Color(0xFF0F1117),
    background = Color(0xFF0F1117),
    surface = Color(0xFF0F1117),
    surfaceVariant = Color(0xFF1B1F2A),
    onSurfaceVariant = Color(0xFF9BA1B0),
    surfaceContainer = Color(0xFF161A23),
    outlineVariant = Color(0xFF2A2F3C),
    error = TurmaColors.critical,
)

/**
 * Built once; only fontFamily is swapped, so sizes, weights and spacing stay those of the default
 * Typography, with titleLarge and larger in Space Grotesk and the rest in Inter.
 */
private val TurmaTypography: Typography = run {
    val base = Typography()
    fun TextStyle.inter() = copy(fontFamily = Inter)
    fun TextStyle.grotesk() = copy(fontFamily = SpaceGrotesk)
    base.copy(
        displayLarge = base.displayLarge.grotesk(), displayMedium = base.displayMedium.grotesk(),
        displaySmall = base.displaySmall.grotesk(), headlineLarge = base.headlineLarge.grotesk(),
        headlineMedium = base.headlineMedium.grotesk(), headlineSmall = base.headlineSmall.grotesk(),
        titleLarge = base.titleLarge.grotesk(), titleMedium = base.titleMedium.inter(),
        titleSmall = base.titleSmall.inter(), bodyLarge = base.bodyLarge.inter(),
        bodyMedium = base.bodyMedium.inter(), bodySmall = base.bodySmall.inter(),
        labelLarge = base.labelLarge.inter(), labelMedium = base.labelMedium.inter(),
        labelSmall = base.labelSmall.inter(),
    )
}

/** The app theme: dark scheme on the window colour `turma_bg`, with the app's fonts. */
@Composable
fun TurmaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TurmaScheme, typography = TurmaTypography, content = content)
}
