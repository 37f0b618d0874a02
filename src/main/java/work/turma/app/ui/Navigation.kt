package work.turma.app.ui

import android.net.Uri
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.lucide.CalendarDays
import com.composables.icons.lucide.ChartColumn
import com.composables.icons.lucide.Kanban
import com.composables.icons.lucide.LayoutDashboard
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessagesSquare
import work.turma.app.model.Me

/** The top-level tabs, in bottom-bar order. */
enum class TopDest(val route: String, val label: String, val icon: ImageVector) {
    DASHBOARD("dashboard", "Dashboard", Lucide.LayoutDashboard),
    SESSIONS("sessions", "Sessions", Lucide.MessagesSquare),
    BOARD("board", "Board", Lucide.Kanban),
    MEETINGS("meetings", "Meetings", Lucide.CalendarDays),
    USAGE("usage", "Usage", Lucide.ChartColumn),
}

/** The screens pushed over the tabs: a route pattern for the NavHost and a builder for each. */
object Routes {
    const val CHAT = "chat/{host}/{session}"
    const val ENDED = "ended/{host}/{tid}"
    const val TERMINAL = "terminal/{host}/{session}"
    const val TRAJECTORY = "trajectory/{host}/{tid}"

    fun chat(host: String, session: String) = "chat/${Uri.encode(host)}/${Uri.encode(session)}"
    fun ended(host: String, tid: String) = "ended/${Uri.encode(host)}/${Uri.encode(tid)}"
    fun terminal(host: String, session: String) = "terminal/${Uri.encode(host)}/${Uri.encode(session)}"
    fun trajectory(host: String, tid: String) = "trajectory/${Uri.encode(host)}/${Uri.encode(tid)}"
}

/** Signs out and returns to the login screen; provided by MainActivity. */
val LocalSignOut = staticCompositionLocalOf<() -> Unit> { {} }

/** The signed-in account, or null while it is unknown. */
val LocalAccount = staticCompositionLocalOf<Me?> { null }
