/*
 * Lists the six activity tones a card can take.
 */
package work.turma.app.ui

enum class CardTone { WORKING, WAITING, HOLDING, IDLE, REVIEW, STALLED }
