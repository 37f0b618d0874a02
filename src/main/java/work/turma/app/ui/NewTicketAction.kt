package work.turma.app.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TicketPlus

/** Header action: opens the form that files a new ticket on one of the fleet's sites. */
@Composable
fun NewTicketAction() {
    var open by remember { mutableStateOf(false) }
    HeaderIconButton({ open = true }) {
        Icon(Lucide.TicketPlus, contentDescription = "New ticket")
    }
    if (open) NewTicketDialog(onDismiss = { open = false })
}
