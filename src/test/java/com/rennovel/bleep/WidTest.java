/*
 * Robolectric tests drive Wid through its receiver, then check the codes left in TimesDB and the
 * sound resource on the player Wid exposes. The tap helper seeds rows and sends one widget action
 * broadcast. The codes helper reads the rows back oldest first. Simulated time passes only when a
 * test idles the main looper.
 */
package com.rennovel.bleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class WidTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimesDB db = new TimesDB(app);

    @Before
    public void setUp() {
        // Every media source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        db.open();
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        Cursor c = db.fetchAllTimes();
        while (c.moveToNext()) codes.add(c.getInt(c.getColumnIndex("time")));
        c.close();
        return codes;
    }

    private Wid tap(int... stored) {
        // Codes are inserted in argument order before the broadcast, so the first one gets the
        // lowest _id.
        for (int code : stored) db.createTime(code);
        Wid wid = new Wid();
        wid.onReceive(app, new Intent(Wid.ACTION_WIDGET_RECEIVER));
        return wid;
    }

    private static void assertReleasedAfterPlaying(MediaPlayer player) {
        // Advances the main looper 1500 ms, then requires the player to be in END, which is
        // reached only after release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void tapOnPlacedWidgetReachesWid() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(Wid.class, R.layout.widlayout);
        widgets.getViewFor(id).findViewById(R.id.widimg).performClick();
        // The click must send an explicit broadcast to Wid with its action. Idling afterwards
        // delivers it, so the stored code can be checked.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Wid.ACTION_WIDGET_RECEIVER, sent.getAction());
        assertEquals(Wid.class.getName(), sent.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), codes());
    }

    @Test
    public void deletedBroadcastHandsOnlyValidIdToOnDeleted() {
        List<Integer> deleted = new ArrayList<>();
        Wid wid = new Wid() {
            @Override
            public void onDeleted(Context context, int[] ids) {
                for (int id : ids) deleted.add(id);
            }
        };
        // The invalid id is sent second, so a list holding only 7 shows that it never reached
        // onDeleted.
        for (int id : new int[]{7, AppWidgetManager.INVALID_APPWIDGET_ID}) {
            wid.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        }
        assertEquals(List.of(7), deleted);
    }

    @Test
    public void firstTapStoresCodeOneAndPlaysDefault() {
        MediaPlayer player = tap().mMediaPlayer;
        assertEquals(R.raw.awid, shadowOf(player).getSourceResId());
        assertEquals(List.of(1), codes());
        assertReleasedAfterPlaying(player);
    }

    @Test
    public void storedCodePlaysItsSoundAndIsBusyUntilDone() {
        int[][] sounds = {{1, R.raw.awid}, {2, R.raw.b}, {3, R.raw.c}, {4, R.raw.d}, {5, R.raw.e},
                {7, R.raw.f}, {8, R.raw.g}, {9, R.raw.h}, {0, R.raw.awid}};
        for (int[] sound : sounds) {
            db.deleteALL();
            MediaPlayer player = tap(sound[0]).mMediaPlayer;
            assertEquals(sound[1], shadowOf(player).getSourceResId());
            // During playback there are two rows: the stored code plus one added by the tap. After
            // release, only the stored code remains.
            assertEquals(2, codes().size());
            assertReleasedAfterPlaying(player);
            assertEquals(List.of(sound[0]), codes());
        }
    }

    @Test
    public void tapWhileBusyIsIgnoredUnlessItsProcessDied() {
        MediaPlayer player = tap(2).mMediaPlayer;
        // A second tap during playback gets no player and adds no row. The 3 was added by the
        // first tap.
        assertNull(tap().mMediaPlayer);
        assertEquals(List.of(2, 3), codes());
        assertReleasedAfterPlaying(player);
        db.createTime(3); // busy row left by a process killed before onFinish
        // With the earlier player released, the leftover row does not block this tap, which plays
        // the sound for code 2.
        assertEquals(R.raw.b, shadowOf(tap().mMediaPlayer).getSourceResId());
    }

    @Test
    public void codeSixPlaysOneOfEightSounds() {
        List<Integer> eight = List.of(R.raw.awid, R.raw.b, R.raw.c, R.raw.d, R.raw.e, R.raw.f, R.raw.g, R.raw.h);
        // Only membership is asserted, since the pick among the eight is not fixed.
        assertTrue(eight.contains(shadowOf(tap(6).mMediaPlayer).getSourceResId()));
    }
}
