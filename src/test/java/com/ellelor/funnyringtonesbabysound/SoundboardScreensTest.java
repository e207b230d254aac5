/*
 * Drives each soundboard screen end to end under Robolectric, once per parameter row. Each run
 * taps its row on the home list, builds whatever activity that tap starts, then exercises
 * playback, repeat modes, ringtone permissions, sharing, rotation, track info and the download
 * cache. All tests share the setup in openFromHome, which gives every media source a 500 ms
 * length. Most actions are followed by settle so the host and the main looper catch up before the
 * assertions. Playback state is read back from the service the host hands out, not from the
 * screen.
 */
package com.ellelor.funnyringtonesbabysound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each soundboard's jobs, started from the home screen as a user would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SoundboardScreensTest
{
    /**
     * Each row pairs a position in the home list with the resource prefix of the screen it opens,
     * and the runner names each run after the prefix.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens()
    {
        // Positions 0 to 4 must match the order of the home list, since open() clicks by position
        // alone.
        return Arrays.asList(new Object[][] {
                {0, "Audio236991"}, {1, "Audio236994"}, {2, "Audio236996"}, {3, "Audio236998"}, {4, "Audio236999"}
        });
    }

    /**
     * Position in the home list that open() clicks to reach the screen under test.
     */
    private final int homePosition;
    /**
     * Prefix of this screen's resource names, used by array() and for the title string lookup.
     */
    private final String name;
    /**
     * Built fresh before each test; it exposes the services and the media rows that the assertions
     * read.
     */
    private AppHost host;
    /**
     * Kept so a test can recreate the screen or drive it through pause, stop and destroy.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Must be reassigned after recreate() or open(), since both produce a new activity instance.
     */
    private AppCompatActivity screen;
    /**
     * Titles in list order; index i matches row(i) and the titles the player reports.
     */
    private String[] titles;
    private String[] descriptions;

    public SoundboardScreensTest(int homePosition, String name)
    {
        this.homePosition = homePosition;
        this.name = name;
    }

    @Before
    public void openFromHome() throws Exception
    {
        // Every source reports a 500 ms duration and no preparation delay, so a sound ends once
        // the main looper clock passes 500 ms; the tests idle 600 ms to reach the end of a sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        host = new AppHost();
        open();
        Resources resources = screen.getResources();
        // Read after open() because array() needs the screen's resources and package name.
        titles = resources.getStringArray(array("titles"));
        descriptions = resources.getStringArray(array("descriptions"));
    }

    private void open() throws Exception
    {
        // setup() takes the home activity through create, start and resume, so its list is laid
        // out and can be clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The list is taken as the first child of the content frame, which is where the home
        // activity's own view sits.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(homePosition);
        // The click starts nothing for real; Robolectric only records the intent, which is then
        // built by hand below.
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The class comes from the intent's component, so the test follows whichever activity home
        // chose for this position and hands it the same intent, extras included.
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screen = (AppCompatActivity) controller.get();
        settle();
    }

    /**
     * Resolves an array id by name, for example prefix + "_track_titles" for kind "titles";
     * getIdentifier gives 0 when no such array exists, and getStringArray then throws.
     */
    private int array(String kind)
    {
        return screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName());
    }

    private void settle()
    {
        // Host work runs first, then the clock moves 50 ms, well under the 500 ms sound length, so
        // one settle alone does not end a playing sound.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private View row(int position)
    {
        // findViewByPosition returns null for a row that is not laid out, so the tests rely on the
        // screen height set on the class leaving room for the rows they read.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int viewId)
    {
        screen.findViewById(viewId).performClick();
        settle();
    }

    private AudioService player()
    {
        // Fetched from the host on each call rather than kept in a field.
        return host.service(SoundboardService.class);
    }

    private MenuItem contextItem(int group, int position)
    {
        // A bare item whose item id is the row position and whose group id picks the action; tests
        // pass it straight to onContextItemSelected and skip the real context menu.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private String sharedText()
    {
        // Each call consumes one started intent and fails unless it is a plain-text send.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // Answers a permission request as the system does
    private void answer(ShadowActivity.PermissionsRequest request, int result)
    {
        // The results array holds a single entry, so this answers correctly only a request for one
        // permission.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // The method is not public, so it is reached by reflection; the activity unpacks the two
        // extras above before calling its permission result handler.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    private String playing()
    {
        // Compared against titles[] to learn which sound is current.
        return player().getCurrentItem().title;
    }

    @Test
    public void showsItsTitleAndItsSounds()
    {
        // The expected title is looked up by name as prefix + "_activity_title".
        String title = screen.getString(screen.getResources().getIdentifier(
                name + "_activity_title", "string", screen.getPackageName()));
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
        // The count must equal the number of titles, so the adapter shows every sound and no more.
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
            assertEquals(descriptions[i],
                    ((TextView) row(i).findViewById(R.id.description_text)).getText().toString());
        }
    }

    @Test
    public void playsATappedSoundMarksItsRowAndGoesOnAtItsEnd()
    {
        // Tapping row 1 rather than row 0 shows that playback starts at the tapped sound.
        row(1).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals(titles[1], playing());
        assertTrue(row(1).isActivated());
        // Only the playing row is activated.
        assertFalse(row(0).isActivated());

        // Repeat is off: at the end of a sound the next one plays, and the list stops after the last one
        for (int i = 2; i < titles.length; i++)
        {
            // 600 ms passes the 500 ms end of the current sound, so the player moves on to the
            // next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            settle();
            assertEquals(titles[i], playing());
            assertTrue(player().isPlaying());
        }
        // After the last title, one more end with repeat off leaves the player stopped instead of
        // wrapping to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        assertTrue(player().isStopped());
    }

    @Test
    public void obeysItsControlsAndTheOptionsMenu()
    {
        row(0).performClick();
        settle();
        click(R.id.pause);
        assertTrue(player().isPaused());
        // Play after pause must resume the same sound, titles[0].
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(titles[0], playing());
        click(R.id.next);
        assertEquals(titles[1], playing());
        click(R.id.prev);
        assertEquals(titles[0], playing());
        click(R.id.stop);
        assertTrue(player().isStopped());

        // Play after stop starts again, so that the stop item of the options menu can be shown to
        // do the same as the stop button.
        click(R.id.play);
        assertTrue(player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertTrue(player().isStopped());
        // With playback stopped there is no current track, so this item only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changesTheRepeatModeAndKeepsIt() throws Exception
    {
        // No settle follows: the next assertion shows the menu item sets the service's mode at
        // once.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // The indicator cycles the mode: from one track it goes to all tracks here, and from all
        // tracks to off after the reopen below, each time with its own toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Repeat all: the last sound is followed by the first
        row(titles.length - 1).performClick();
        settle();
        // Ends the last sound; with repeat all the player wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        assertEquals(titles[0], playing());

        // The screen is torn down fully and a new one is opened from home, so the checked menu
        // item below shows that the mode outlived the activity.
        controller.pause().stop().destroy();
        open();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsASoundAsRingtoneOnlyOnceThePermissionsAreGiven()
    {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED on the write-settings op makes the app appear to lack the right to change
        // system settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // A real context menu is built from the row to check its header and that the ringtone item
        // is the first of four.
        row(1).createContextMenu(menu);
        assertEquals(titles[1], menu.getHeaderTitle().toString());
        assertEquals(4, menu.size());
        MenuItem ringtone = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_ringtone), ringtone.getTitle().toString());

        // First the screen asks for the write-settings permission, then for storage; a refusal sets nothing
        screen.onContextItemSelected(ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button of the dialog must send the user to the system screen for write
        // settings.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowing the op before the result comes back mimics the user granting it on that screen;
        // the result is what leads to the storage request.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Storage is denied, and no media row may be inserted.
        answer(request, PackageManager.PERMISSION_DENIED);
        settle();
        assertTrue(host.media.rows.isEmpty());

        screen.onContextItemSelected(ringtone);
        request = shadowOf(screen).getLastRequestedPermission();
        // The package is also granted storage, so a later check of the permission agrees with the
        // answer below.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(request, PackageManager.PERMISSION_GRANTED);
        settle();
        // The first inserted row must carry the sound's title and be flagged as a ringtone.
        ContentValues row = host.media.rows.get(0);
        assertEquals(titles[1], row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone must point at that row: its content URI with id 1 appended, the id
        // the test expects for this first insert.
        assertEquals(ContentUris.withAppendedId(
                MediaStore.Audio.Media.getContentUriForPath(row.getAsString(MediaStore.MediaColumns.DATA)), 1),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesASoundAndTheCurrentSound()
    {
        // Group 4 with item id 1 must share row 1's sound by its title.
        screen.onContextItemSelected(contextItem(4, 1));
        assertEquals("Listening to " + titles[1], sharedText());

        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the share item falls back to fixed text instead of a title; after
        // row 2 is tapped it names that sound.
        assertEquals("Listening to Funny Ringtones Baby Sound", sharedText());
        row(2).performClick();
        settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + titles[2], sharedText());
    }

    @Test
    public void goesUpHomeAndKeepsPlayingWhenTheDeviceTurns()
    {
        row(0).performClick();
        settle();
        // A display rotation followed by recreate() mimics a device turn: the old activity is
        // destroyed and a new one replaces it.
        shadowOf(((WindowManager) screen.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        controller.recreate();
        screen = (AppCompatActivity) controller.get();
        settle();
        // The sound tapped before the turn keeps playing, and its row is still marked in the new
        // screen.
        assertTrue(player().isPlaying());
        assertEquals(titles[0], playing());
        assertTrue(row(0).isActivated());

        // Up navigation must be on; choosing home then starts the home activity and finishes this
        // screen.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsTheInfoOfASound()
    {
        // AsyncTask work runs inline on the calling thread, so the info dialog is filled before
        // the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Group 6 with item id 1 opens the info dialog for row 1.
        screen.onContextItemSelected(contextItem(6, 1));
        settle();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals(titles[1], ((TextView) info).getText().toString());
        assertEquals(descriptions[1], ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void downloadsOnlyWhatCanBeDownloadedAndDeletesACachedCopy() throws Exception
    {
        // The first entry of the files array is the key the cache service uses for row 0.
        String uri = screen.getResources().getStringArray(array("files"))[0];
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 11 asks to download row 0's sound; the assertion requires the cache to hold no
        // entry for it afterwards.
        screen.onContextItemSelected(contextItem(11, 0));
        settle();
        assertFalse(cache.hasItem(uri));

        // A copy is planted by hand at the path the cache would use; mkdirs comes first because
        // createNewFile fails when the parent is missing, and the assert fails if the file already
        // existed.
        File copy = new File(cache.createPath(uri));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        // Status, path and availability are all set so the entry looks like a finished download.
        cache.setStatus(uri, CacheItem.CacheState.READY);
        cache.setPath(uri, copy.getPath());
        cache.setAvailable(uri, true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Group 19 on row 0 must remove both the file and the cache's record of it.
        screen.onContextItemSelected(contextItem(19, 0));
        settle();
        assertFalse(copy.exists());
        assertFalse(cache.isCached(uri));
    }
}
