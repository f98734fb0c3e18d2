/*
 * Gathers app-wide helpers: background music players held in one shared list, a started countdown
 * timer, lookups into the game-action JSON kept in App.bag, avatar reading, and the seat rotation
 * that GameBot uses. playMusic creates, sets up and starts each looping player on its own thread
 * and adds it to musicList. volumeMusic, pauseMusic, resumeMusic and stopMusic then act on every
 * listed player from the caller's thread. stopMusic releases the players and empties the list, so
 * music is heard again only after a later playMusic.
 */
package com.beltevio.skypoker.libraries

import android.content.Context
import android.media.MediaPlayer
import android.os.CountDownTimer
import com.beltevio.skypoker.App
import com.beltevio.skypoker.AppKeys
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.helpers.AppHelper
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object GameHelper
{
    val VOLUME_OFF              = 0f
    val VOLUME_ON               = 1f

    val MUSIC_VOLUME            = "music_volume"
    val SOUND_VOLUME            = "sound_volume"

    //---------------------------------------------------------------------------------------------
    // Players join from playMusic's setup thread while the UI thread walks the list
    internal val musicList = CopyOnWriteArrayList<MediaPlayer>()
    //---------------------------------------------------------------------------------------------
    fun volumeMusic()
    {
        // Reapplies the volume rule to each player in the list, so a changed setting reaches music
        // already playing; e.g. a stored "0" gives 0f, while a stored "1" or nothing stored gives
        // 0.5f, and a non-numeric value makes toFloat throw NumberFormatException.
        for (music in GameHelper.musicList)
        {
            // Music plays at half volume unless a stored setting other than "on" turns it off
            val volume = if (App.storage.loadOptions(MUSIC_VOLUME).run { isNotEmpty() && toFloat() != VOLUME_ON }) VOLUME_OFF else VOLUME_ON / 2
            music.setVolume(volume, volume)
        }
    }
    //---------------------------------------------------------------------------------------------
    fun stopMusic()
    {
        // Iteration walks a snapshot taken when the loop starts, so changes to the list during the
        // loop don't disturb it.
        for (music in GameHelper.musicList)
        {
            if (music.isPlaying)
            {
                // Re-prepares after stop; failures are only logged. The player is released below.
                music.stop()

                try
                {
                    music.prepare()
                }
                catch (e: IllegalStateException)
                {
                    e.printStackTrace()
                }
                catch (e: IOException)
                {
                    e.printStackTrace()
                }
            }

            // Every listed player, playing or not, is rewound and released, after which it can't
            // be used again.
            music.seekTo(0)
            music.release()
        }

        // With the list empty, volume, pause and resume calls find no players until playMusic adds
        // new ones.
        GameHelper.musicList.clear()
    }
    //---------------------------------------------------------------------------------------------
    fun pauseMusic()
    {
        for (music in GameHelper.musicList)
            // Pauses every listed player; each keeps its position for resumeMusic.
            music.pause()
    }
    //---------------------------------------------------------------------------------------------
    fun resumeMusic()
    {
        for (music in GameHelper.musicList)
            // Starts every listed player, continuing paused ones from where they stopped.
            music.start()
    }
    //---------------------------------------------------------------------------------------------
    fun playMusic(context: Context, soundFileName: String)
    {
        // Each call starts a new thread and a new looping player, so two calls without stopMusic
        // between them play two tracks at once.
        object : Thread()
        {
            override fun run()
            {
                val music       = MediaPlayer()
                try
                {
                    val filePath    = "sounds/$soundFileName"

                    // Added before setup, so stopMusic reaches it; a player whose setup throws is
                    // taken out and released.
                    GameHelper.musicList.add(music)

                    // openFd reads from the app's assets and throws for an asset stored
                    // compressed; the catch below then removes and releases the player.
                    val descriptor = context.assets.openFd(filePath)

                    music.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)

                    // setDataSource lets the caller close the descriptor once it returns, so
                    // closing it here does not cut off playback.
                    descriptor.close()
                    music.prepare()
                    // Same volume rule as volumeMusic.
                    val volume = if (App.storage.loadOptions(MUSIC_VOLUME).run { isNotEmpty() && toFloat() != VOLUME_ON }) VOLUME_OFF else VOLUME_ON / 2
                    music.setVolume(volume, volume)
                    music.isLooping = true
                    music.start()
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                    GameHelper.musicList.remove(music)
                    music.release()
                }
            }
        }.start()
    }
    //---------------------------------------------------------------------------------------------
    fun setTimeout(tick: OnFireEventListener? = null, finish: OnFireEventListener? = null, delayMillis: Long = 500L, args: Any? = null) : CountDownTimer
    {
        // The timer is returned already started, and finish fires once about delayMillis after the
        // call unless cancel() is called on the result first; tick and finish both receive args.
        return object : CountDownTimer(delayMillis, 1000)
        {
            override fun onTick(millisUntilFinished: Long)
            {
                tick?.onFire(null, args)
            }

            override fun onFinish()
            {
                finish?.onFire(null, args)
            }

        }.start()
    }
    //---------------------------------------------------------------------------------------------
    fun get_action_id(name: String) : Int
    {
        // The App.bag entry under k_game_action must be a JSONObject or the cast throws; getInt
        // throws JSONException when name is absent or not a number.
        return (App.bag.getData(AppKeys.k_game_action) as JSONObject).getInt(name)
    }
    //---------------------------------------------------------------------------------------------
    fun get_option_value(name: String) : String
    {
        // Reads the same k_game_action object but returns the value as text; getString throws
        // JSONException when name is absent.
        return (App.bag.getData(AppKeys.k_game_action) as JSONObject).getString(name)
    }
    //---------------------------------------------------------------------------------------------
    fun getAvatarNameOfPlayer(gplayer : JSONObject) : String
    {
        // customdata holds JSON text inside the player object; getString throws if the key is
        // missing, and malformed text makes the JSONObject constructor throw.
        val customdata = AppHelper.toStr(gplayer.getString("customdata"))
        val gplayer_customdata = if (AppHelper.isEmpty(customdata)) JSONObject() else JSONObject(customdata)

        // With no avatar key, optString returns its default, which is passed through
        // AppHelper.toStr.
        return AppHelper.toStr(gplayer_customdata.optString("avatar"))
    }
    //---------------------------------------------------------------------------------------------
    fun getCurrentIndexAsVisibleIndex(centerIndex : Int, currIndex: Int, capacity: Int ) : Int
    {
        // Shifts seat numbers so centerIndex becomes 0 and wraps negatives by capacity: center 3,
        // current 1 and capacity 6 give -2 + 6 = 4, and current 5 gives 2. A negative centerIndex
        // returns currIndex unchanged. The result stays within 0 until capacity only when both
        // indexes do.
        val visibleIndex = currIndex - centerIndex
        return if (centerIndex >= 0) {
            if (visibleIndex < 0) {
                visibleIndex + capacity
            } else {
                visibleIndex
            }
        } else {
            currIndex
        }
    }
    //---------------------------------------------------------------------------------------------

}
