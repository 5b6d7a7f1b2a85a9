package state

/** What a constraints.ConstraintController reports for its constraint. */
sealed class ConstraintState {
    /** The constraint holds back the work; [value] is the controller's tracker value. */
    data class Constrained(val value: Int) : ConstraintState()

    object Unconstrained : ConstraintState()
}
