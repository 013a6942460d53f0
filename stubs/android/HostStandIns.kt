package xyz.landator.babyradio

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/*
 * Stand-ins for the device, which Robolectric leaves out. robolectric.properties installs the
 * speaker and the microphone for every test and for StartApp; the gallery is set up where it is used.
 */

/** The speaker: keeps the playback speed the app sets and, as a device's player does, a speed above zero starts a paused player. */
@Implements(MediaPlayer::class)
class Speaker : ShadowMediaPlayer() {
    private var params = PlaybackParams().setSpeed(1f)
    @Implementation protected fun getPlaybackParams(): PlaybackParams = params
    @Implementation protected fun setPlaybackParams(p: PlaybackParams) { params = p; if (p.speed > 0f && state == State.PAUSED) start() }
}

/** The microphone: when a recording stops, its file holds a few KB of silence. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(ByteArray(4096)) }
}

/** The device's media store, as far as the app uses it: add an entry, write its file, update it, read it back. */
class Gallery : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()
    private fun file(id: Long) = File(File(context!!.cacheDir, "gallery").apply { mkdirs() }, "$id")
    private fun ids(uri: Uri) = uri.lastPathSegment?.toLongOrNull()?.let { listOf(it) } ?: (1L..rows.size).toList()

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows.add(ContentValues(values)); return ContentUris.withAppendedId(uri, rows.size.toLong())
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        ids(uri).forEach { rows[it.toInt() - 1].putAll(values) }; return ids(uri).size
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            for (id in ids(uri)) addRow(projection!!.map { if (it == MediaStore.MediaColumns.SIZE) file(id).length() else rows[id.toInt() - 1].get(it) })
        }
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
