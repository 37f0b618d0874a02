package work.turma.app.core

/** One hosts-pane row: a paired host. `key` is the stable host id; `name` the display
 *  label; `online` whether the host is currently online. */
data class HostOption(val key: String, val name: String, val online: Boolean)
