/*
 * Two banners read the updater held in the application's container and draw only while it reports
 * something. One offers a newer release and opens its download link when tapped. The other warns
 * that this build is older than the hub supports. Each collects a state flow with lifecycle
 * awareness, so a banner appears or vanishes as the updater's values change.
 */
package work.turma.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.turma.app.BuildConfig
import work.turma.app.TurmaApplication

// A newer release than this build: a tap opens its download.
@Composable
fun UpdateBanner() {
    // The updater is reached through the application context, so both banners read the same
    // updater from the app container.
    val updater = (LocalContext.current.applicationContext as TurmaApplication).container.updater
    // A null value means no newer release is known, and the banner then draws nothing. Collection
    // pauses while the lifecycle is below STARTED.
    val update by updater.available.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    // The whole Surface sits inside let, so with no update the banner takes no space in the
    // layout.
    update?.let { u ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .clickable { uriHandler.openUri(u.downloadUrl) },
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Text(
                text = "Turma ${u.version} is available — tap to download it.",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// This build is older than the hub still serves.
@Composable
fun OldAppBanner() {
    val updater = (LocalContext.current.applicationContext as TurmaApplication).container.updater
    val tooOld by updater.tooOld.collectAsStateWithLifecycle()
    // While tooOld is false, nothing is drawn and no space is used.
    if (tooOld) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ) {
            // VERSION_NAME is this build's own version, shown so the user can tell which version
            // needs updating.
            Text(
                text = "This app (${BuildConfig.VERSION_NAME}) is older than the hub supports: " +
                    "some screens may fail until you update it.",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
