// Stand-in for the VAP player's animation view, a renderer that no registry serves. It draws
// nothing: startPlay reports a file that can't be read as a failure, and otherwise start and
// completion, on a thread of its own.
package com.tencent.qgame.animplayer

import android.content.Context
import android.view.View
import java.io.File

class AnimView(context: Context) : View(context) {
    interface AnimListener {
        fun onVideoStart()
        fun onVideoComplete()
        fun onFailed(errorType: Int, errorMsg: String?)
    }

    @Volatile private var listener: AnimListener? = null
    @Volatile private var player: Thread? = null

    fun setAnimListener(listener: AnimListener?) { this.listener = listener }

    fun startPlay(file: File) {
        if (!file.canRead()) {
            listener?.onFailed(ERROR_FILE_UNREADABLE, "can't read ${file.path}")
            return
        }
        val thread = Thread({
            listener?.onVideoStart()
            // A stopPlay() meanwhile drops the completion.
            if (player === Thread.currentThread()) listener?.onVideoComplete()
        }, "AnimView-play")
        player = thread
        thread.start()
    }

    fun stopPlay() { player = null }

    companion object {
        const val ERROR_FILE_UNREADABLE = 1
    }
}
