package work.turma.app.core

// The short modes are "narrow" ones; Work week + Week are the wide ones.
enum class CalMode(val days: Int, val label: String, val wide: Boolean) {
  WORK(5, "Work week", true),
  WEEK(7, "Week", true),
  DAY(1, "Day", false),
  THREE(3, "3 days", false);
  /**
   * Checks WORK and WEEK by name, not the wide flag; for these four entries both pick the same
   * set.
   */
  val weekly get() = this == WORK || this == WEEK
  companion object {
    // Mode matching both name and width; otherwise WORK for wide, DAY for narrow.
    fun of(name: String?, wide: Boolean): CalMode =
      entries.firstOrNull { it.name == name && it.wide == wide } ?: if (wide) WORK else DAY
  }
}
