/*
 * Runs the new-ticket form as a cascade driven by NewTicketViewModel. The dialog collects four
 * flows from it: sites, projects, types and the filing result. It keeps the picked site, project
 * and type and the typed fields as its own state. Picking a site clears project and type and asks
 * the view model for that site's projects; picking a project clears type and asks for that
 * project's types. MetaChoice shows each of those fetches as loading, an error with Retry, or a
 * picker. Create sends the trimmed fields, and the result flow then drives the status line and the
 * buttons.
 */
package work.turma.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import work.turma.app.core.CreateMetaFetch
import work.turma.app.core.CreateResultFetch
import work.turma.app.model.CreateTicketRequest
import work.turma.app.ui.theme.TurmaColors
import work.turma.app.vm.NewTicketViewModel

/**
 * The new-ticket form: site, project and work type as the hub offers them, then summary,
 * description and comma-separated labels. Once filed it shows the ticket's key (a tap opens it)
 * and any warning, or the hub's error.
 */
@Composable
fun NewTicketDialog(onDismiss: () -> Unit, vm: NewTicketViewModel = viewModel()) {
    // Sites are plain strings, used as both value and text; projects, types and result are
    // nullable fetch states that the view model updates as requests finish.
    val sites by vm.sites.collectAsStateWithLifecycle()
    val projects by vm.projects.collectAsStateWithLifecycle()
    val types by vm.types.collectAsStateWithLifecycle()
    val result by vm.result.collectAsStateWithLifecycle()
    // An empty string means nothing is picked yet; the cascade and ready test for emptiness.
    var site by remember { mutableStateOf("") }
    var project by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("") }
    var summary by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var labels by remember { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current

    // Project and type belong to the previous site, so they are cleared here. Otherwise a project
    // key from one site could be sent with another.
    fun pickSite(s: String) {
        site = s
        project = ""
        type = ""
        vm.pickSite(s)
    }
    // With a single site there is nothing to pick.
    LaunchedEffect(sites) { if (site.isEmpty() && sites.size == 1) pickSite(sites.single()) }

    // Non-null only once the hub reports Created; it switches the confirm button to Another and
    // the dismiss label to Close.
    val created = result as? CreateResultFetch.Created
    // Summary uses isNotBlank, so a summary of spaces alone keeps Create disabled. The picked
    // values come only from pickers and need only be non-empty.
    val ready = site.isNotEmpty() && project.isNotEmpty() && type.isNotEmpty() && summary.isNotBlank()
    AlertDialog(
        onDismissRequest = {
            vm.clearResult()
            onDismiss()
        },
        title = { Text("New ticket") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Whenever the sites list is empty, this text replaces the site picker.
                if (sites.isEmpty()) Text("No site of the fleet has Jira set up.")
                else Labeled("Site") {
                    Picker(site.ifEmpty { "Pick a site" }, sites.map { it to it }, ::pickSite)
                }
                // The project row appears once a site is picked. Its Retry asks for the same
                // site's projects again with retry set.
                if (site.isNotEmpty()) Labeled("Project") {
                    MetaChoice(projects, { vm.pickSite(site, retry = true) }) { fetch ->
                        val listed = (fetch as? CreateMetaFetch.Projects)?.projects.orEmpty()
                        // Formats a project key for display, for example key WEB with name Web
                        // gives "Web (WEB)", and a nameless one gives "WEB". A key missing from
                        // the current list falls back to the bare key.
                        val name = { key: String -> listed.firstOrNull { it.key == key }?.let { if (it.name.isNotEmpty()) "${it.name} (${it.key})" else it.key } ?: key }
                        // Picking a project clears the type and requests that project's types, so
                        // a type id from another project is never kept.
                        Picker(if (project.isEmpty()) "Pick a project" else name(project), listed.map { it.key to name(it.key) }, {
                            project = it
                            type = ""
                            vm.pickProject(site, it)
                        })
                    }
                }
                if (project.isNotEmpty()) Labeled("Type") {
                    MetaChoice(types, { vm.pickProject(site, project, retry = true) }) { fetch ->
                        val listed = (fetch as? CreateMetaFetch.Types)?.types.orEmpty()
                        // A type's value is its id and its text is its name. The label shows the
                        // picked id's name, or the prompt if that id is not in the list.
                        Picker(listed.firstOrNull { it.id == type }?.name ?: "Pick a type", listed.map { it.id to it.name }, { type = it })
                    }
                }
                OutlinedTextField(summary, { summary = it }, Modifier.fillMaxWidth(), label = { Text("Summary") }, singleLine = true)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") }, minLines = 3)
                // Labels known from the projects fetch are shown only as a placeholder hint;
                // nothing checks typed labels against them.
                val known = (projects as? CreateMetaFetch.Projects)?.labels.orEmpty()
                OutlinedTextField(
                    labels, { labels = it }, Modifier.fillMaxWidth(),
                    label = { Text("Labels") },
                    placeholder = { Text(known.joinToString(", ").ifEmpty { "comma-separated" }) },
                    singleLine = true,
                )
                // A null result means nothing has been sent since the last clearResult, so no
                // status line is shown.
                when (val r = result) {
                    null -> Unit
                    CreateResultFetch.Pending -> Text("Creating…", style = MaterialTheme.typography.bodyMedium)
                    is CreateResultFetch.Created -> {
                        // The key is tappable only when the hub returned a non-empty URL.
                        Text(
                            "Created ${r.key}",
                            modifier = Modifier.clickable(enabled = r.url.isNotEmpty()) { uriHandler.openUri(r.url) },
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (r.warning.isNotEmpty()) Text(r.warning, color = TurmaColors.waitingText, style = MaterialTheme.typography.bodySmall)
                    }
                    is CreateResultFetch.Error -> Text(r.message, color = TurmaColors.critical, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            if (created != null) {
                // Filed: the form starts over for another ticket.
                TextButton({
                    // Another keeps site, project and type, so the next ticket goes to the same
                    // place. Only the typed fields and the result are cleared.
                    summary = ""
                    description = ""
                    labels = ""
                    // Clearing the result makes created null again, which brings back the Create
                    // button.
                    vm.clearResult()
                }) { Text("Another") }
            } else {
                // Disabled while a filing is pending, so a second tap cannot send a duplicate
                // request.
                TextButton(
                    {
                        // Labels are split on commas, trimmed and emptied entries dropped, for
                        // example " a, ,b " gives ["a", "b"].
                        vm.create(site, CreateTicketRequest(
                            project = project,
                            issueType = type,
                            summary = summary.trim(),
                            description = description.trim(),
                            labels = labels.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                        ))
                    },
                    enabled = ready && result != CreateResultFetch.Pending,
                ) { Text("Create") }
            }
        },
        dismissButton = {
            TextButton({
                // Every way out clears the result first, so a later opening does not start by
                // showing the last ticket or error.
                vm.clearResult()
                onDismiss()
            }) { Text(if (created != null) "Close" else "Cancel") }
        },
    )
}

/** A caption beside one of the form's pickers. */
@Composable
private fun Labeled(caption: String, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(caption, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        content()
    }
}

/** A project or type list: loading, its error with Retry, or [listed] drawn by the caller. */
@Composable
private fun MetaChoice(fetch: CreateMetaFetch?, onRetry: () -> Unit, listed: @Composable (CreateMetaFetch) -> Unit) {
    // Null and Pending both read as loading. Only a fetch that is neither of these nor an Error
    // reaches the caller's listed content.
    when (fetch) {
        null, CreateMetaFetch.Pending -> Text("… loading", style = MaterialTheme.typography.bodyMedium)
        is CreateMetaFetch.Error -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The weight lets a long message wrap while Retry stays visible at the end of the row.
            Text(fetch.message, color = TurmaColors.critical, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            GhostButton("Retry", onRetry)
        }
        else -> listed(fetch)
    }
}
