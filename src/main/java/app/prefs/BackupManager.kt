package app.prefs

import android.content.Intent
import android.widget.Toast
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.Settings
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Backup and restore of the app's database ("data") through the system document pickers that
 * Settings registers (exportLauncher, importLauncher).
 */
object BackupManager {

    private const val MIME = "application/octet-stream"
    private const val FILE_NAME = "history_timeline_backup.db"
    private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

    fun startBackup(act: Settings) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = MIME
        intent.putExtra(Intent.EXTRA_TITLE, FILE_NAME)
        act.exportLauncher.launch(intent)
    }

    fun startRestore(act: Settings) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        act.importLauncher.launch(intent)
    }

    /** Writes the database file to [out] and closes it. */
    fun exportStream(out: OutputStream, act: Settings) {
        val ok = try {
            val db = DbHelper(act)
            // Closing flushes the connection, so the file holds every committed row.
            db.close()
            out.use { File(db.getDbFilePath()!!).inputStream().use { input -> input.copyTo(it) } }
            db.open()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        if (!ok) Toast.makeText(act, act.getString(R.string.backup_error), Toast.LENGTH_LONG).show()
    }

    /** Replaces the database with the SQLite file read from [input] (the caller closes it). */
    fun importStream(input: InputStream, act: Settings) {
        val ok = try {
            val bytes = input.readBytes()
            if (bytes.size < SQLITE_HEADER.size || !bytes.copyOfRange(0, SQLITE_HEADER.size).contentEquals(SQLITE_HEADER)) {
                false
            } else {
                val db = DbHelper(act)
                db.close()
                val path = db.getDbFilePath()!!
                File("$path-journal").delete()
                FileOutputStream(path).use { it.write(bytes) }
                db.open()
                TimelineLabels.loadLists(db)
                Settings.settingsChanged = true
                true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        if (!ok) Toast.makeText(act, act.getString(R.string.backup_error), Toast.LENGTH_LONG).show()
    }
}
