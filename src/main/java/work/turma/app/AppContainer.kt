package work.turma.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import work.turma.app.core.EventEditor
import work.turma.app.data.Config
import work.turma.app.data.OrgFilter
import work.turma.app.data.SessionDrafts
import work.turma.app.net.AccountRepository
import work.turma.app.net.FleetPoller
import work.turma.app.net.HubClient
import work.turma.app.net.OidcSignIn
import work.turma.app.net.Updater

/** The app's long-lived parts, made once by [TurmaApplication] and shared by every screen. */
class AppContainer(app: Application) {
    /** Outlives every screen; one failed job does not cancel the others. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val config = Config(app)
    val client = HubClient(config)
    val fleet = FleetPoller(client, config, appScope)
    val org = OrgFilter(app)
    val account = AccountRepository(client, config, appScope)
    val updater = Updater(client, config, appScope)
    val oidc = OidcSignIn(app, client, config)
    val drafts = SessionDrafts()
    /** The calendar's open event editor, kept here so it outlives the screen that opened it. */
    val calendarEditor = MutableStateFlow<EventEditor?>(null)
}
