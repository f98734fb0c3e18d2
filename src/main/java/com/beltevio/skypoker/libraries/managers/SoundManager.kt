/*
 * Loads the .wav and .mp3 assets under sounds and sounds/action into prepared MediaPlayer
 * instances keyed by bare file name, and plays them at a volume taken from the stored options.
 * init must run before playSoundOnce or stopSoundOnce, since both read the maps it fills and the
 * AssetManager it keeps. soundsList holds the live player for each name, and soundsSrcList holds
 * the asset path used to rebuild it. Because keys are bare file names, a file in sounds/action
 * replaces a file with the same name in sounds.
 */
package com.beltevio.skypoker.libraries.managers

import android.content.res.AssetManager
import android.media.MediaPlayer
import com.beltevio.skypoker.App
import com.beltevio.skypoker.libraries.GameHelper

class SoundManager {
    private val soundsList = LinkedHashMap<String, MediaPlayer>()
    private val soundsSrcList = LinkedHashMap<String, String>()
    private var assets: AssetManager? = null
    /**
     * After letOptions this is either VOLUME_ON or VOLUME_OFF, and it is applied to both the left
     * and right channels.
     */
    private var soundVolume = 0F
    
    fun init(assetManager: AssetManager) {
        assets = assetManager
        // Reading the options before the loops makes every player prepared below start with the
        // current volume.
        letOptions()
        // Clearing first means a repeat init rebuilds both maps from an empty state.
        soundsList.clear()
        soundsSrcList.clear()
        assets?.list("sounds")?.let {
            for (file in it) {
                // AssetManager.list also returns subfolder names such as action, and the extension
                // check skips them together with any other files.
                if (!file.endsWith(".wav") && !file.endsWith(".mp3")) continue
                val sound = "sounds/" + file
                val mediaPlayer = MediaPlayer()
                val afd = assets!!.openFd(sound)
                mediaPlayer.setDataSource(
                    afd.fileDescriptor,
                    afd.startOffset,
                    afd.length
                )
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close()
                // prepare is synchronous, so init blocks until every sound is ready to play.
                mediaPlayer.prepare()
                mediaPlayer.setVolume(soundVolume, soundVolume)
                mediaPlayer.isLooping = false
                soundsList[file] = mediaPlayer
                soundsSrcList[file] = sound
            }
        }
        assets?.list("sounds/action")?.let {
            for (file in it) {
                if (!file.endsWith(".wav") && !file.endsWith(".mp3")) continue
                val sound =
                    "sounds/action/" + file
                val mediaPlayer = MediaPlayer()
                val afd = assets!!.openFd(sound)
                mediaPlayer.setDataSource(
                    afd.fileDescriptor,
                    afd.startOffset,
                    afd.length
                )
                afd.close()
                mediaPlayer.prepare()
                mediaPlayer.setVolume(soundVolume, soundVolume)
                mediaPlayer.isLooping = false
                soundsList[file] = mediaPlayer
                soundsSrcList[file] = sound
            }
        }
    }

    fun letOptions() {
        val sv = App.storage.loadOptions(GameHelper.SOUND_VOLUME)
        // With no stored value the volume is VOLUME_ON, and any other stored number gives
        // VOLUME_OFF. A non-numeric stored string makes toFloat throw NumberFormatException.
        if (sv.isNotEmpty() && sv.toFloat() != GameHelper.VOLUME_ON) {
            soundVolume = GameHelper.VOLUME_OFF
        } else {
            soundVolume = GameHelper.VOLUME_ON
        }
    }

    fun playSoundOnce(soundName: String) {
        // An unknown name, or a call made before init, throws NullPointerException here, outside
        // the try.
        var mediaPlayer = soundsList[soundName]!!
        val sound = soundsSrcList[soundName]!!
        try {
            // The old player is released and a fresh one is built from its asset path, so each
            // call restarts the sound from the beginning at the current volume. Errors are printed
            // and swallowed, and the new player is already in the map by then.
            if (mediaPlayer.isPlaying) mediaPlayer.stop()
            mediaPlayer.release()
            mediaPlayer = MediaPlayer()
            soundsList[soundName] = mediaPlayer
            val afd = assets!!.openFd(sound)
            mediaPlayer.setDataSource(
                afd.fileDescriptor,
                afd.startOffset,
                afd.length
            )
            afd.close()
            mediaPlayer.prepare()
            mediaPlayer.setVolume(soundVolume, soundVolume)
            mediaPlayer.isLooping = false
            mediaPlayer.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopSoundOnce(soundName: String) {
        // This only stops the player; the next playSoundOnce replaces it, so no prepare is needed
        // here.
        val mediaPlayer = soundsList[soundName]!!
        if (mediaPlayer.isPlaying) mediaPlayer.stop()
    }


}
