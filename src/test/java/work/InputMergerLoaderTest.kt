package work

import androidx.work.OverwritingInputMerger
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputMergerLoaderTest {
    @Test
    fun buildsTheNamedMergerOrNull() {
        assertTrue(InputMergerLoader.fromClassName(OverwritingInputMerger::class.java.name) is OverwritingInputMerger)
        assertNull(InputMergerLoader.fromClassName("work.NoSuchMerger"))
    }
}
