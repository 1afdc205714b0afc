package com.almezo.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.SparseArray;

/**
 * Plays the device's own sounds: sound id 5 (the security alarm) is the platform alarm sound,
 * every other id the platform notification sound.
 */
public class SoundManager {

    private static final int SECURITY_ALARM = 5;

    private static Context context;
    private static final SparseArray<MediaPlayer> loops = new SparseArray<MediaPlayer>();
    /**
     * Stream ids start at 1 because 0 from loopSound means nothing started. Ids only grow, so a
     * stopped id is not handed out again until the counter wraps.
     */
    private static int lastStreamId = 0;

    /**
     * Until setup is called createPlayer returns null, so playSound does nothing and loopSound
     * returns 0.
     */
    public static synchronized void setup(Context appCtx) {
        context = appCtx;
    }

    public static synchronized void playSound(int soundId, float volume) {
        MediaPlayer player = createPlayer(soundId, volume);
        if (player == null) {
            return;
        }
        // One-shot players free themselves when they finish. They are not kept in loops, so they
        // cannot be stopped early.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Starts the sound looping until stopLoop is called with the returned stream id.
     *
     * @return the stream id, or 0 when no sound could be started
     */
    public static synchronized int loopSound(int soundId, float volume) {
        MediaPlayer player = createPlayer(soundId, volume);
        if (player == null) {
            return 0;
        }
        player.setLooping(true);
        player.start();
        lastStreamId++;
        loops.put(lastStreamId, player);
        return lastStreamId;
    }

    public static synchronized void stopLoop(int streamId) {
        MediaPlayer player = loops.get(streamId);
        if (player != null) {
            // An unknown or already stopped id is ignored.
            loops.remove(streamId);
            player.stop();
            player.release();
        }
    }

    private static MediaPlayer createPlayer(int soundId, float volume) {
        if (context == null) {
            return null;
        }
        Uri uri = RingtoneManager.getDefaultUri(soundId == SECURITY_ALARM
                ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION);
        // MediaPlayer.create returns null when the sound cannot be opened; callers treat that as
        // no sound.
        MediaPlayer player = MediaPlayer.create(context, uri);
        if (player != null) {
            player.setVolume(volume, volume);
        }
        return player;
    }
}
