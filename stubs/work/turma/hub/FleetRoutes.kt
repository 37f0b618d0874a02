// A stand-in for the Turma hub server (see StandInHub.kt): the fleet read, and the fleet the hub
// starts with: three hosts of two orgs, their repos and sessions.
package work.turma.hub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

val fleetRoutes = listOf(
    get("api/agents") { json(state.agents()) },
)

internal fun startingHubWide(): JsonObject = Json.parseToJsonElement(
    """{"orgColors": {"acme": 0, "globex": 3}, "pushEnabled": true}""",
).jsonObject

internal fun startingHosts(): MutableList<JsonObject> = Json.parseToJsonElement(startingHostsJson(System.currentTimeMillis()))
    .jsonArray.map { it.jsonObject }.toMutableList()

// Times are minutes before the hub started, so ages read as they would on a live fleet.
private fun startingHostsJson(now: Long): String {
    fun ms(minutesAgo: Int) = now - minutesAgo * 60_000L
    fun iso(minutesAgo: Int) = Instant.ofEpochMilli(ms(minutesAgo)).toString()
    fun day(daysAgo: Int) = LocalDate.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).minusDays(daysAgo.toLong())
    return """
[
  {
    "key": "acme:build-01", "device": "build-01", "org": "acme", "online": true, "terminalOnline": true,
    "hostOs": "linux", "agentVersion": "3.0.37", "claudeVersion": "2.0.14 (Claude Code)",
    "codingAgent": {"name": "", "version": "2.0.14"},
    "startedAt": "${iso(130)}", "lastSeen": ${ms(0)},
    "jira": {"configured": true},
    "capture": {"available": true, "transcribe": true},
    "capacity": {"maxSessions": 4, "running": 2, "queued": 1, "free": 2},
    "repos": [
      {"name": "", "root": true},
      {"name": "api", "resumable": [
        {"id": "c-17", "transcriptId": "t-0417", "repo": "api", "name": "fix-token-refresh", "status": "stopped",
         "endedAt": "${iso(900)}", "cwd": "/srv/repos/api"}
      ]},
      {"name": "web"}
    ],
    "sessions": [
      {"id": "s-101", "repo": "api", "status": "running", "branch": "feat/rate-limits", "label": "Rate limits",
       "agentType": "claude", "model": "claude-sonnet-4-20250514", "createdAt": "${iso(115)}",
       "worktreePath": "/srv/repos/api/.worktrees/feat-rate-limits",
       "usage": {"today": {"total": 182000, "output": 21000}, "week": {"total": 640000, "output": 70000},
                 "totals": {"total": 1250000, "output": 133000}, "models": [{"model": "claude-sonnet-4-20250514", "total": 1250000}]}},
      {"id": "s-102", "repo": "web", "status": "running", "branch": "fix/login-redirect", "agentType": "claude",
       "createdAt": "${iso(64)}", "worktreePath": "/srv/repos/web/.worktrees/fix-login-redirect",
       "attention": {"state": "needs-you:question", "since": ${ms(12)}, "why": "asks about the redirect"},
       "session": {"question": "Keep the old redirect for signed-out users?", "paneBusy": false}},
      {"id": "s-103", "repo": "web", "status": "queued", "branch": "chore/deps", "queuedAt": "${iso(6)}",
       "queuedReason": "capacity"},
      {"id": "s-099", "repo": "api", "status": "stopped", "branch": "docs/readme", "createdAt": "${iso(1140)}",
       "stoppedAt": "${iso(1030)}", "prNumber": 212, "prs": [{"number": 212, "url": "https://git.example/acme/api/pull/212", "state": "open"}]}
    ],
    "usage": {"today": {"total": 182000, "output": 21000}, "week": {"total": 910000, "output": 98000},
              "totals": {"total": 4100000, "output": 420000, "cacheRead": 2600000}, "models": [{"model": "claude-sonnet-4-20250514", "total": 4100000}],
              "days": {"${day(0)}": {"total": 182000}, "${day(1)}": {"total": 410000}, "${day(2)}": {"total": 318000}},
              "subagent": {"today": {"total": 40000}, "totals": {"total": 900000}}},
    "repoUsage": [
      {"repo": "api", "today": {"total": 182000}, "totals": {"total": 3300000, "cacheRead": 2100000},
       "days": {"${day(0)}": {"total": 182000}, "${day(1)}": {"total": 260000}, "${day(2)}": {"total": 318000}}},
      {"repo": "web", "totals": {"total": 800000, "cacheRead": 500000}, "days": {"${day(1)}": {"total": 150000}}}
    ],
    "limits": {"fiveHour": {"usedPct": 42.0, "resetsAt": ${ms(-95)}}, "sevenDay": {"usedPct": 18.5, "resetsAt": ${ms(-4000)}},
               "capturedAt": ${ms(3)}, "source": "build-01"}
  },
  {
    "key": "acme:laptop-ana", "device": "laptop-ana", "org": "acme", "online": false, "hostOs": "darwin",
    "agentVersion": "3.0.35", "lastSeen": ${ms(1500)},
    "repos": [{"name": "web"}],
    "sessions": []
  },
  {
    "key": "globex:gpu-02", "device": "gpu-02", "org": "globex", "online": true, "terminalOnline": true,
    "jira": {"configured": true},
    "hostOs": "linux", "agentVersion": "3.0.37", "claudeVersion": "2.0.14 (Claude Code)",
    "capacity": {"maxSessions": 2, "running": 1, "queued": 0, "free": 1},
    "repos": [{"name": "models"}],
    "sessions": [
      {"id": "s-201", "repo": "models", "status": "running", "branch": "exp/tokenizer", "agentType": "claude",
       "createdAt": "${iso(190)}", "worktreePath": "/srv/repos/models/.worktrees/exp-tokenizer",
       "usage": {"today": {"total": 54000, "output": 6000}, "week": {"total": 210000, "output": 25000},
                 "totals": {"total": 380000, "output": 41000}}}
    ],
    "usage": {"today": {"total": 54000, "output": 6000}, "week": {"total": 210000, "output": 25000},
              "totals": {"total": 380000, "output": 41000}, "days": {"${day(0)}": {"total": 54000}, "${day(1)}": {"total": 96000}}},
    "repoUsage": [{"repo": "models", "today": {"total": 54000}, "totals": {"total": 380000},
                   "days": {"${day(0)}": {"total": 54000}, "${day(1)}": {"total": 96000}}}]
  }
]
"""
}
