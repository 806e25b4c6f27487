/*
 * Records microphone audio to an AAC file in the app cache between a start and a stop call, and
 * reports outcomes as Result values instead of throwing. start fully builds and starts a new
 * recorder before storing it, the output file and the start time in the fields. stop reads those
 * fields, releases the recorder and returns the file with its elapsed duration, so stop only
 * succeeds after a successful start.
 */
package com.talvaren.securedutypro

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

@Suppress("DEPRECATION")
class NativePttRecorder(private val context: Context) {
    /**
     * Non-null only between a successful start and the next stop; stop uses it to tell whether
     * recording is active.
     */
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt: Long = 0L

    fun start(): Result<Unit> {
        var nextRecorder: MediaRecorder? = null
        return try {
            val output = File(context.cacheDir, "sdp_ptt_${System.currentTimeMillis()}.m4a")
            // From Android 12 the recorder is built with the context; older versions use the
            // no-argument constructor.
            nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }
            nextRecorder.apply {
                // MediaRecorder requires source, format, encoder and output file to be set before
                // prepare, and prepare before start, or it throws.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64_000)
                setAudioSamplingRate(44_100)
                setOutputFile(output.absolutePath)
                prepare()
                start()
            }
            recorder = nextRecorder
            file = output
            startedAt = System.currentTimeMillis()
            Result.success(Unit)
        } catch (e: Exception) {
            try {
                // The half-built recorder, not the field, which is set only after start succeeds.
                nextRecorder?.release()
            } catch (_: Exception) {
            }
            recorder = null
            Result.failure(e)
        }
    }

    fun stop(): Result<Pair<File, Long>> {
        return try {
            val active = recorder ?: return Result.failure(Exception("Radio recorder is not active."))
            // stop can throw, for example when no audio was captured; finally still resets,
            // releases and clears the field before the outer catch reports the failure.
            try {
                active.stop()
            } finally {
                active.reset()
                active.release()
                recorder = null
            }
            val output = file ?: return Result.failure(Exception("Radio audio file was not created."))
            // A floor of 250 ms applies, so a release after 100 ms still reports 250.
            val durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(250L)
            Result.success(output to durationMs)
        } catch (e: Exception) {
            try {
                recorder?.release()
            } catch (_: Exception) {
            }
            recorder = null
            Result.failure(e)
        }
    }
}
