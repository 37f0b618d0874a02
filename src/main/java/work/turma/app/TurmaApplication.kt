package work.turma.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import okhttp3.OkHttpClient
import work.turma.app.net.Updater
import work.turma.app.push.Notifications
import work.turma.app.push.PushRegistrar

/**
 * Application root. Owns the [AppContainer] and a singleton Coil [ImageLoader]
 * that knows about SVG.
 */
class TurmaApplication : Application(), ImageLoaderFactory {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before the calls below, which read it. Each of those runs in runCatching, so
        // one failing neither crashes startup nor skips the rest.
        container = AppContainer(this)
        // Best-effort: create the notification channels so they exist (and can be
        // configured in system settings) even before a push has ever arrived.
        runCatching { Notifications.createChannels(this) }
        // Best-effort: (re-)register for push.
        runCatching { PushRegistrar.register(this, container) }
        // Best-effort: check for a newer release in the background.
        runCatching { container.updater.check() }
    }

    /**
     * A shared loader with the app's image components and a disk cache, so
     * re-composition does not re-download.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient {
            OkHttpClient.Builder()
                .addInterceptor(ServedContentType)
                .build()
        }
        .diskCache {
            // Drop the old cache directory; entries now live in a new one.
            cacheDir.resolve("image_cache").deleteRecursively()
            // Kotlin's deleteRecursively does not throw when the old directory is already gone, so
            // it can run on every start.
            DiskCache.Builder().directory(cacheDir.resolve("image_cache_served_type")).build()
        }
        .components(turmaImageComponents())
        .crossfade(true)
        .build()
}
