package work.turma.app.vm

import work.turma.app.model.CreateProject
import work.turma.app.model.CreateType

/** Where the create fields of an org (its projects) or of one project (its issue types) stand. */
sealed interface MetaState {
    data object Loading : MetaState
    data class Projects(val projects: List<CreateProject>) : MetaState
    data class Types(val types: List<CreateType>) : MetaState
    data class Error(val message: String) : MetaState
}
