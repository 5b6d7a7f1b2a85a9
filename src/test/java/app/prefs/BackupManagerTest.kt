/*
 * Checks a full backup round trip. The test stores one bookmarked row, exports the database to
 * memory, then renames that row and adds another. Importing the export must bring back only the
 * exported row and its bookmark and raise the settings-changed flag. A later import of bytes that
 * are no database must leave the restored rows unchanged.
 */
package app.prefs

import app.timeline.HistoryEvent
import com.selnevik.historytimeline.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private fun titles(db: DbHelper) = db.loadItems("eng").map { it.title }

    @Test
    fun backupThenRestoreGivesBackTheSameRows() {
        DbHelper.prepare()
        val act = Robolectric.buildActivity(Settings::class.java).get()
        val db = DbHelper(act)
        val item = HistoryEvent()
        item.title = "Battle of Hastings"
        item.category = "War#Europe"
        db.insertItem(item, false)
        db.addBookmarkToList(item, "Middle Ages")
        // The flag is cleared first, so the check at the end shows that the import itself set it.
        Settings.settingsChanged = false

        val backup = ByteArrayOutputStream()
        BackupManager.exportStream(backup, act)
        item.title = "changed after the backup"
        db.updateItem(item)
        db.insertItem(HistoryEvent().also { it.title = "Magna Carta" }, false)

        BackupManager.importStream(ByteArrayInputStream(backup.toByteArray()), act)

        // New helpers are opened after the import, so the checks read the restored rows.
        assertEquals(listOf("Battle of Hastings"), titles(DbHelper(act)))
        assertEquals(1, DbHelper(act).countBookmarks(item))
        assertTrue(Settings.settingsChanged)

        // A file that is no SQLite database leaves the rows as they are.
        BackupManager.importStream(ByteArrayInputStream("not a database".toByteArray()), act)
        assertEquals(listOf("Battle of Hastings"), titles(DbHelper(act)))
    }
}
