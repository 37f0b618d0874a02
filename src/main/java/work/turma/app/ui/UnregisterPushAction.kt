/*
 * Unregisters push for this container, always passing the application context rather than the
 * given one.
 */
package work.turma.app.ui

import android.content.Context

import work.turma.app.AppContainer
import work.turma.app.push.PushRegistrar

internal class UnregisterPushAction(private val ctx: Context, private val container: AppContainer)  {
  suspend operator fun invoke() {
    PushRegistrar.unregister(ctx.applicationContext, container)
  }
}
