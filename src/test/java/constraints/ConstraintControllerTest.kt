package constraints

import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import state.ConstraintState
import trackers.ConstraintTracker

@RunWith(RobolectricTestRunner::class)
class ConstraintControllerTest {
    /** A network tracker whose value the test sets. */
    class NetworkTracker : ConstraintTracker<Boolean>() {
        var source = false
        var tracking = false
        override fun readValue() = source
        override fun startTracking() { tracking = true }
        override fun stopTracking() { tracking = false }
        fun change(connected: Boolean) { source = connected; setValue(connected) }
    }

    class NetworkController(tracker: NetworkTracker) : ConstraintController<Boolean>(tracker) {
        override fun matchesWorkSpec(workSpec: WorkSpec) = workSpec.workerClassName.endsWith("SyncWorker")
        override fun isConstrained(value: Boolean?) = value != true
        override fun getTrackerValue() = 7
    }

    @Test
    fun isCandidateNeedsAMatchingSpecAndAConstrainedValue() {
        val tracker = NetworkTracker()
        val controller = NetworkController(tracker)
        val sync = WorkSpec("1", "Helpers.SyncWorker")
        assertTrue(controller.isCandidate(sync))
        assertFalse(controller.isCandidate(WorkSpec("2", "OtherWorker")))
        tracker.source = true
        assertFalse(controller.isCandidate(sync))
    }

    @Test
    fun constraintsFlowFollowsTheTrackerAndUnregistersOnCancel() {
        val tracker = NetworkTracker()
        val states = mutableListOf<ConstraintState>()
        runBlocking {
            val job = launch(Dispatchers.Unconfined) { NetworkController(tracker).constraintsFlow().take(3).toList(states) }
            assertTrue(tracker.tracking)
            tracker.change(true)
            tracker.change(true)
            tracker.change(false)
            job.join()
        }
        assertEquals(listOf(ConstraintState.Constrained(7), ConstraintState.Unconstrained, ConstraintState.Constrained(7)), states)
        assertFalse(tracker.tracking)
    }
}
