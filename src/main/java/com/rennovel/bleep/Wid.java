/*
 * A home-screen widget that plays a short sound when its image is tapped. onUpdate wires the tap
 * to a broadcast back to this provider, and onReceive handles it using a TimesDB table and the
 * static PLAYING flag. With one stored row, it plays the sound that row selects, then rewrites the
 * row after 1.5 seconds. With no rows, it seeds the table and plays the default sound. With more
 * rows, the tap is ignored.
 */
package com.rennovel.bleep;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.widget.RemoteViews;

import java.util.Random;

public class Wid extends AppWidgetProvider {

    public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    /**
     * Overwritten on every handled tap with the resource about to be played, so it only reflects
     * the latest choice.
     */
    public static int CURRENT_SOUND=R.raw.awid;
    /**
     * Static, so it is shared by every receiver instance in the process, but is false again after
     * the process restarts.
     */
    static boolean PLAYING = false;

    public MediaPlayer mMediaPlayer = null;
    public TimesDB times;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        
        // All widget ids get the same click PendingIntent (request code 0), so taps on any
        // instance reach the ACTION_WIDGET_RECEIVER branch below.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widlayout);
        Intent active = new Intent(context, Wid.class);
        active.setAction(Wid.ACTION_WIDGET_RECEIVER);
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widimg, actionPendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A deletion broadcast is passed on to onDeleted only when it carries a valid widget id.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        } else if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {


            times = new TimesDB(context);
            times.open();
            // With no sound playing in this process, a busy row was left by one that died.
            if (!PLAYING) times.deleteBusy();
            Cursor cursor = times.fetchAllTimes();
            int rowCount = cursor.getCount();
            // One row is the normal idle state, and it holds the chosen sound number.
            if (rowCount == 1) {
                // While a sound plays, this extra row makes any tap before the timer finishes see
                // a row count above one and fall into the ignore branch.
                times.createTime(3);
                PLAYING = true;
                // The cursor was queried and counted before the insert above, so its last row is
                // still the stored choice, not the new 3.
                cursor.moveToLast();
                final int noise = cursor.getInt(cursor.getColumnIndex("time"));
                if (noise == 1) {
                    CURRENT_SOUND = R.raw.awid;
                } else if (noise == 2) {
                    CURRENT_SOUND = R.raw.b;
                } else if (noise == 3) {
                    CURRENT_SOUND = R.raw.c;
                } else if (noise == 4) {
                    CURRENT_SOUND = R.raw.d;
                } else if (noise == 5) {
                    CURRENT_SOUND = R.raw.e;
                } else if (noise == 7) {
                    CURRENT_SOUND = R.raw.f;
                } else if (noise == 6) {
                    // nextInt(8) yields 0 to 7, so choice 6 picks one of eight sounds at random on
                    // each tap.
                    Random random = new Random();
                    int rand_note = random.nextInt(8);
                    if (rand_note == 0) {
                        CURRENT_SOUND = R.raw.awid;
                    } else if (rand_note == 1) {
                        CURRENT_SOUND = R.raw.b;
                    } else if (rand_note == 2) {
                        CURRENT_SOUND = R.raw.c;
                    } else if (rand_note == 3) {
                        CURRENT_SOUND = R.raw.d;
                    } else if (rand_note == 4) {
                        CURRENT_SOUND = R.raw.e;
                    } else if (rand_note == 5) {
                        CURRENT_SOUND = R.raw.f;
                    } else if (rand_note == 6) {
                        CURRENT_SOUND = R.raw.g;
                    } else if (rand_note == 7) {
                        CURRENT_SOUND = R.raw.h;
                    } else {
                        CURRENT_SOUND = R.raw.a;
                    }
                } else if (noise == 8) {
                    CURRENT_SOUND = R.raw.g;
                } else if (noise == 9) {
                    CURRENT_SOUND = R.raw.h;
                } else {
                    CURRENT_SOUND = R.raw.awid;
                }

                cursor.close();
                mMediaPlayer = MediaPlayer.create(context, CURRENT_SOUND);
                mMediaPlayer.start();
                // A single 1.5-second window with no tick work. The sound is cut off when it ends,
                // whatever its length.
                final CountDownTimer timer = new CountDownTimer(1500, 1500) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // Clearing and re-adding the saved choice drops the extra row added at the
                        // start, so the next tap sees one row again.
                        times.deleteALL();
                        times.createTime(noise);
                        times.close();
                        PLAYING = false;

                        mMediaPlayer.stop();
                        mMediaPlayer.release();

                    }
                };
                timer.start();
            } else if (rowCount == 0) {
                CURRENT_SOUND = R.raw.awid;
                times.deleteALL();
                times.createTime(1);
                cursor.close();
                times.close();
                mMediaPlayer = MediaPlayer.create(context, CURRENT_SOUND);
                mMediaPlayer.start();
                final CountDownTimer timer = new CountDownTimer(1500, 1500) {

                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {

                        mMediaPlayer.stop();
                        mMediaPlayer.release();

                    }
                };
                timer.start();
               } else {
                cursor.close();
                times.close();
            }


        } else {
            // let super class handle
            super.onReceive(context, intent);
        }

    }
}
