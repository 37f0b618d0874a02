/*
 * Pairs a card's display label with the tone used to style it.
 */
package work.turma.app.ui

data class CardState(val label: String, val tone: CardTone)
