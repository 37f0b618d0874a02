package work.turma.app.ui

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each top minute a flow emits to [onTopMin]. */
internal fun topMinCollector(onTopMin: (Double) -> Unit): FlowCollector<Double> =
    FlowCollector { onTopMin(it) }
