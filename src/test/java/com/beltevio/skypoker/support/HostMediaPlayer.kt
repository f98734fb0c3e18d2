package com.beltevio.skypoker.support

import android.media.MediaPlayer
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The host's part of Robolectric's MediaPlayer: every sound the app opens gets a short MediaInfo, so that
 * App.onCreate can prepare the sounds before any test code runs.
 */
@Implements(MediaPlayer::class)
class HostMediaPlayer : ShadowMediaPlayer() {
    override fun doSetDataSource(dataSource: DataSource) {
        setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        super.doSetDataSource(dataSource)
    }
}
