/*
 * Robolectric tests for two app-wide hooks. The first checks that Glide starts with the app's
 * configuration by reading its decode format through a non-public getter. The second checks that
 * the interstitial helper's receiver keeps the paused audio item only while its waitingForPause
 * flag is set. That test drives SoundboardService with PLAY and PAUSE start intents through
 * AppHost, and the receiver reacts to the state broadcasts the service sends. The helper's fields
 * are static, so resetStatics clears them after each test.
 */
package com.ellelor.funnyringtonesbabysound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.content.Intent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideAndAdsTest
{
    /**
     * Action and extra names written out in full, as the service is started with them.
     */
    private static final String PLAY = "com.ellelor.funnyringtonesbabysound.soundboard.action.PLAY";
    private static final String PAUSE = "com.ellelor.funnyringtonesbabysound.soundboard.action.PAUSE";
    private static final String TRACK_INDEX = "com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX";

    /**
     * Runs after each test so a test that sets the static pausedItem or waitingForPause does not
     * leave them set for the next one.
     */
    @After
    public void resetStatics()
    {
        InterstitialHelperBase.pausedItem = null;
        InterstitialHelperBase.waitingForPause = false;
    }

    @Test
    public void glideStartsWithTheAppsModuleFromTheManifest() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Without the module Glide 3 decodes as PREFER_RGB_565
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The getter is looked up as a declared method and made accessible so invoke does not fail
        // on access checks.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void theAdReceiverKeepsThePausedItemOnlyWhileWaitingForAPause()
    {
        // Every media source reports a 1000 ms duration with no preparation delay, so the shadow
        // player can play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppHost host = new AppHost();
        Playlist playlist = new Playlist.PlaylistBuilder("Audio236991", "Baby Laughs")
                .fromResources(host.app, R.array.Audio236991_track_files, R.array.Audio236991_track_titles,
                        R.array.Audio236991_track_descriptions, R.array.Audio236991_track_types)
                .build();
        // The service gets the Baby Laughs list directly, so indexes 0, 1 and 2 in playThenPause
        // are its first three tracks.
        host.service(SoundboardService.class).setPlaylist(playlist);
        // Registered before any play so the receiver sees every broadcast; the finally block
        // unregisters it even when an assertion fails.
        InterstitialHelperBase.registerAudioReceiver(host.app);
        try
        {
            // With waitingForPause false the pause is not captured and pausedItem stays null.
            playThenPause(host, 0);
            assertNull(InterstitialHelperBase.pausedItem);

            // Setting the flag arms the receiver: the next Paused broadcast stores that item, here
            // the second track baby_laugh_2.wav, and clears the flag.
            InterstitialHelperBase.waitingForPause = true;
            playThenPause(host, 1);
            assertEquals("baby_laugh_2.wav", InterstitialHelperBase.pausedItem.uri);
            assertFalse(InterstitialHelperBase.waitingForPause);

            // The flag is false again, so pausing the third track leaves the stored second track
            // in place.
            playThenPause(host, 2);
            assertEquals("baby_laugh_2.wav", InterstitialHelperBase.pausedItem.uri);
        }
        finally
        {
            InterstitialHelperBase.unregisterAudioReceiver(host.app);
        }
    }

    // The player service plays the track, broadcasting Playing, then pauses it, broadcasting Paused
    private static void playThenPause(AppHost host, int index)
    {
        // Both start intents are queued before host.run, so the service handles PLAY and then
        // PAUSE in that order.
        host.app.startService(new Intent(PLAY, null, host.app, SoundboardService.class).putExtra(TRACK_INDEX, index));
        host.app.startService(new Intent(PAUSE, null, host.app, SoundboardService.class));
        host.run();
        // Each call checks that the pause took effect, so a missing capture can be told apart from
        // a pause that never happened.
        assertTrue(host.service(SoundboardService.class).isPaused());
    }
}
