package constraints

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import androidx.work.impl.model.WorkSpec
import state.ConstraintListener
import state.ConstraintState
import trackers.ConstraintTracker

/**
 * Base class for constraint controllers that map constraint tracker values to
 * constraint states.
 */
abstract class ConstraintController<T>(private val tracker: ConstraintTracker<T>) {

    /** Returns true if the work spec matches this controller's constraint type. */
    abstract fun matchesWorkSpec(workSpec: WorkSpec): Boolean

    /** Returns true if the given tracker value means the constraint is constrained. */
    abstract fun isConstrained(value: T?): Boolean

    /** Returns the value reported with a [ConstraintState.Constrained] state. */
    abstract fun getTrackerValue(): Int
    /**
     * Returns true if the given [workSpec] matches this controller's constraint type and
     * the tracker's current value is constrained.
     */
    fun isCandidate(workSpec: WorkSpec): Boolean {
        // The tracker is read at call time, and only for matching work specs.
        return matchesWorkSpec(workSpec) && isConstrained(tracker.readValue())
    }

    /**
     * Returns a [Flow] that emits [ConstraintState] updates whenever the tracker reports a change.
     */
    fun constraintsFlow(): Flow<ConstraintState> = callbackFlow {
        val listener = object : ConstraintListener<T> {
            override fun onChanged(value: T?) {
                val state = if (isConstrained(value)) {
                    ConstraintState.Constrained(getTrackerValue())
                } else {
                    ConstraintState.Unconstrained
                }
                // trySend never suspends. If the channel is closed or its buffer is full, this
                // update is dropped.
                channel.trySend(state)
            }
        }
        tracker.addListener(listener)
        // Keeps the flow open until the collector cancels, then unregisters the listener.
        awaitClose { tracker.removeListener(listener) }
    }
}
