package state

/** Told by a [trackers.ConstraintTracker] each time its value changes. */
interface ConstraintListener<T> {
    fun onChanged(value: T?)
}
