/*
 * Defines the three tones a review-log entry can carry: neutral, good or bad.
 */
package work.turma.app.core

enum class ReviewTone { NEUTRAL, GOOD, BAD }
