package work.turma.app.vm

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Listens for upcoming-marking pushes and refetches once after a short delay. While a
 * pending refetch is still active, further pushes start no new one.
 */
class SoonCollector(
    private val soon: kotlin.jvm.internal.Ref.ObjectRef<kotlinx.coroutines.Job?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: CalendarViewModel,
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A null job (first push) and a finished or cancelled job both count as not active, so
        // either starts a new refetch.
        if (soon.element?.isActive != true) {
            soon.element =
                scope.launch {
                    // The pushed value is ignored; pushes arriving during this second share the
                    // single refetch.
                    delay(1_000)
                    viewModel.refetch()
                }
        }
    }
}
