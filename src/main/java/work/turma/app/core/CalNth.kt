package work.turma.app.core

// n-th weekday
data class CalNth(val n: Int, val day: String)
