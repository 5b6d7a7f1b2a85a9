package trackers

import state.ConstraintListener

/**
 * Holds the current value of one constraint and tells its listeners when it changes. Tracking
 * runs while at least one listener is registered.
 */
abstract class ConstraintTracker<T> {
    private val listeners = LinkedHashSet<ConstraintListener<T>>()
    private var value: T? = null

    /** Reads the constraint's value from its source. */
    abstract fun readValue(): T?

    /** Called when the first listener is added. */
    open fun startTracking() {}

    /** Called when the last listener is removed. */
    open fun stopTracking() {}

    fun addListener(listener: ConstraintListener<T>) {
        synchronized(listeners) {
            if (!listeners.add(listener)) return
            if (listeners.size == 1) {
                value = readValue()
                startTracking()
            }
            listener.onChanged(value)
        }
    }

    fun removeListener(listener: ConstraintListener<T>) {
        synchronized(listeners) {
            if (listeners.remove(listener) && listeners.isEmpty()) stopTracking()
        }
    }

    /** Stores a new value and tells every listener when it differs from the last one. */
    protected fun setValue(newValue: T?) {
        synchronized(listeners) {
            if (value == newValue) return
            value = newValue
            listeners.toList().forEach { it.onChanged(newValue) }
        }
    }
}
