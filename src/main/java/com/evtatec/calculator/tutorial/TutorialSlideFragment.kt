/*
 * Shows one tutorial step as a title, a body text and a looping video from a raw resource, with a
 * progress bar under the video. newInstance stores the step index in the fragment arguments, and
 * onCreateView uses it to pick an entry of PAGES_DATA. Playback is built only once the TextureView
 * surface exists. The MediaPlayer prepares asynchronously, then startVideo uncovers the video
 * after a delay and starts a Timer whose ticks update the bar on the UI thread. onStart and onStop
 * resume and pause the player, and destroying the surface stops the timer and releases the player
 * and Surface.
 */
package com.evtatec.calculator.tutorial

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evtatec.calculator.IMediaPlayerConfigurer
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class TutorialSlideFragment : Fragment(), TextureView.SurfaceTextureListener {

    /**
     * Stays null until the surface is available and is reset to null on a load error; startVideo
     * compares against it to spot a player that has since been replaced.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null

    private var progressBar: ProgressBar? = null
    private var videoView: TextureView? = null
    private var videoViewMask: View? = null
    private var videoErrorMessage: View? = null

    /**
     * The synchronized setter pairs with the synchronized read in startProgressTask, so the
     * configurer can be assigned from another thread.
     */
    @set:Synchronized
    var mediaPlayerConfigurer: IMediaPlayerConfigurer? = null

    /**
     * Holds the current progress Timer; startProgressTask replaces it each time it runs.
     */
    private var timer: Timer? = null

    private lateinit var data: TutorialData

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the arguments were not set through newInstance, and throws for an index
        // outside PAGES_DATA (0 to 4).
        val stepIndex = arguments!!.getInt(STEP_INDEX_KEY)
        data = PAGES_DATA[stepIndex]

        return inflater.inflate(R.layout.tutorial_slide_fragment, container, false)?.apply {
            progressBar = findViewById(R.id.tutorial_video_progress)
            videoView = findViewById(R.id.tutorial_video)
            videoViewMask = findViewById(R.id.tutorial_video_mask)
            videoErrorMessage = findViewById(R.id.tutorial_video_error_message)

            val title = findViewById<TextView>(R.id.tutorial_title)
            title.setText(data.titleStringRes)
            val body = findViewById<TextView>(R.id.tutorial_body)
            body.setText(data.bodyStringRes)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here means onSurfaceTextureAvailable builds the player;
        // onSurfaceTextureDestroyed unregisters it again.
        videoView?.surfaceTextureListener = this

        // Resumes a player that was paused in onStop; an IllegalStateException from a player in
        // the wrong state is ignored.
        mediaPlayer?.let {
            try {
                if (!it.isPlaying) {
                    it.start()
                }
            } catch (_: IllegalStateException) { /* no-op */ }
        }
    }

    override fun onStop() {
        mediaPlayer?.let {
            try {
                if (it.isPlaying) {
                    it.pause()
                }
            } catch (_: IllegalStateException) { /* no-op */ }
        }
        super.onStop()
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.let {
            // Detaches startVideo before release so it is not called for this player; the field
            // itself is not cleared here.
            it.setOnPreparedListener(null)
            it.release()
        }
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Release the previous surface and mediaPlayer before recreating them
        releaseMediaPlayer()
        surface?.release()

        videoErrorMessage?.visibility = View.GONE

        // If the raw video cannot be opened, the error message is shown and no player is created.
        val descriptor = try {
            resources.openRawResourceFd(data.video)
        } catch (e: Exception) {
            handleVideoLoadingError(e)
            return
        }
        // use closes the descriptor when the block ends, whether setup succeeds or fails.
        descriptor.use { assetFileDescriptor ->
            // Video playback
            surface = Surface(surfaceTexture)
            mediaPlayer = try {
                MediaPlayer().apply {
                    setDataSource(
                        assetFileDescriptor.fileDescriptor,
                        assetFileDescriptor.startOffset,
                        assetFileDescriptor.length
                    )
                    setSurface(surface)
                    isLooping = true
                    prepareAsync()
                    // startVideo runs once asynchronous preparation completes.
                    setOnPreparedListener { mp -> startVideo(mp) }
                }
            } catch (e: Exception) {
                handleVideoLoadingError(e)
                return
            }
        }
    }

    /**
     * Logs the failure with the step title, drops the player reference and shows the error view.
     */
    private fun handleVideoLoadingError(e: Exception) {
        Log.e(
            TAG,
            "Error during initialization of MediaPlayer for tutorial step '${getString(data.titleStringRes)}'",
            e
        )
        mediaPlayer = null
        videoErrorMessage?.visibility = View.VISIBLE
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        // Nothing to do
    }

    /**
     * Returning true tells the TextureView it may release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        stopProgressTask()
        // Resets the bar so the step starts empty the next time a surface appears.
        progressBar?.progress = 0
        try {
            mediaPlayer?.stop()
        } catch (_: IllegalStateException) { /* no-op */ }

        releaseMediaPlayer()
        videoView?.surfaceTextureListener = null
        surface?.release()
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // Nothing to do
    }

    private fun startVideo(player: MediaPlayer) {
        // Duration and currentPosition are both in milliseconds, so a 12000 ms video fills the bar
        // when the position reaches 12000.
        progressBar?.max = player.duration

        // Waits 500 ms before hiding the mask and starting. If the surface was recreated in that
        // time, mediaPlayer is a different instance and the stale player is not started. The
        // progress task still starts.
        view?.postDelayed( {
            try {
                videoViewMask?.visibility = View.GONE
                if (mediaPlayer == player) {
                    player.start()
                }
                // If mediaPlayerConfigurer is unset, the IllegalStateException thrown here is
                // caught below, so the video plays but the bar never moves.
                startProgressTask()
            } catch (_: IllegalStateException) { /* no-op */ }
        }, 500)
    }

    /**
     * Seeking to 0 restarts playback without preparing the player again.
     */
    fun restartVideo() {
        try {
            mediaPlayer?.seekTo(0)
        } catch (_: IllegalStateException) { /* no-op */ }
    }

    private fun updateProgress() {
        // Timer ticks can still arrive after the fragment is detached, so they are ignored then.
        if (isAdded) {
            mediaPlayer?.let { player ->
                try {
                    if (player.isPlaying) {
                        progressBar?.progress = player.currentPosition
                    }
                } catch (_: IllegalStateException) { /* no-op */ }
            }
        }
    }

    private fun startProgressTask() {
        // The weak reference keeps the timer thread from holding the fragment alive after it is
        // gone.
        val fragment = WeakReference(this)
        val tickDuration =
            synchronized(this) {
                mediaPlayerConfigurer?.getProgressAnimationTick()
                    ?: throw IllegalStateException("MediaPlayerConfigurer required")
            }
        // A timer already ticking is cancelled first, so only one ever runs.
        stopProgressTask()
        // Uses a daemon thread and starts at once, then repeats every tickDuration ms; a tick of
        // 50 gives 20 updates per second.
        timer = Timer(("TutorialProgress"), true)
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                val current = fragment.get()
                if (current != null && current.isAdded) {
                    current.activity?.runOnUiThread { current.updateProgress() }
                }
            }
        }, 0, tickDuration)
    }

    private fun stopProgressTask() {
        // Cancelling ends the timer thread; the field keeps the cancelled Timer until the next
        // start replaces it.
        timer?.cancel()
    }

    companion object {

        /**
         * Valid step indexes are 0 to 4.
         */
        val PAGES_DATA = arrayOf(
            TutorialData(
                video = R.raw.tutorial_calculate_video,
                titleStringRes = R.string.tutorial_calculate_title,
                bodyStringRes = R.string.tutorial_calculate_body
            ),
            TutorialData(
                video = R.raw.tutorial_edit_video,
                titleStringRes = R.string.tutorial_edit_title,
                bodyStringRes = R.string.tutorial_edit_body
            ),
            TutorialData(
                video = R.raw.tutorial_solve_video,
                titleStringRes = R.string.tutorial_solve_title,
                bodyStringRes = R.string.tutorial_solve_body
            ),
            TutorialData(
                video = R.raw.tutorial_extend_video,
                titleStringRes = R.string.tutorial_extend_title,
                bodyStringRes = R.string.tutorial_extend_body
            ),
            TutorialData(
                video = R.raw.tutorial_mix_video,
                titleStringRes = R.string.tutorial_mix_title,
                bodyStringRes = R.string.tutorial_mix_body
            )
        )

        private const val TAG = "TutorialFragmentTag"

        private const val STEP_INDEX_KEY = "STEP_INDEX_KEY"

        @JvmStatic
        fun newInstance(stepIndex: Int): TutorialSlideFragment {
            return TutorialSlideFragment().apply {
                arguments = Bundle().apply {
                    putInt(STEP_INDEX_KEY, stepIndex)
                }
            }
        }
    }
}
