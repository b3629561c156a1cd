/*
 * Runs a quick-settings tile that mutes and unmutes the music stream. While the tile is listening
 * and PixelOsShade.supports this context, a receiver refreshes the tile on music volume changes.
 * The listening flag pairs each registration with exactly one unregistration across stop and
 * destroy. A click either drops the stream to its minimum or raises it to the configured unmute
 * percentage, then refreshes after a short delay.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import dev.local.sunwindowdemo.R;

public final class QsMediaVolumeTile extends TileService {
    private boolean listening;

    private final BroadcastReceiver volumeUpdates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The volume-changed broadcast covers every stream, so only music-stream changes
            // trigger a refresh.
            if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                    == AudioManager.STREAM_MUSIC) {
                update(getSystemService(AudioManager.class));
            }
        }
    };

    @Override public void onStartListening() {
        super.onStartListening();
        // The flag prevents double registration when onStartListening repeats. update runs
        // regardless, so an unsupported setup still shows as unavailable.
        if (!listening && PixelOsShade.supports(this)) {
            registerReceiver(volumeUpdates,
                new IntentFilter("android.media.VOLUME_CHANGED_ACTION"), Context.RECEIVER_NOT_EXPORTED);
            listening = true;
        }
        update(getSystemService(AudioManager.class));
    }

    @Override public void onStopListening() {
        stopVolumeUpdates();
        super.onStopListening();
    }

    @Override public void onDestroy() {
        stopVolumeUpdates();
        super.onDestroy();
    }

    private void stopVolumeUpdates() {
        // The guard keeps unregisterReceiver from being called for a receiver that is not
        // registered, which would throw.
        if (!listening) return;
        unregisterReceiver(volumeUpdates);
        listening = false;
    }

    @Override public void onClick() {
        AudioManager audio = getSystemService(AudioManager.class);
        if (!PixelOsShade.supports(this) || audio == null || audio.isVolumeFixed()) return;
        int min = audio.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A stream with no usable range is left alone.
        if (max <= min) return;
        int percent = QsSliderPreferences.read(this, QsSliderPreferences.Option.VOLUME_UNMUTE);
        // The target is min plus the given percentage of the range, rounded and clamped to
        // min+1..max. With 0..15 and 50%, round(7.5) gives 8; with 1%, round(0.15) gives 0, which
        // is raised to 1 so unmuting is always audible.
        int target = Math.max(min + 1, Math.min(min + Math.round((max - min) * percent / 100f), max));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC,
            audio.getStreamVolume(AudioManager.STREAM_MUSIC) > min ? min : target, 0);
        // The delay gives the new volume time to take effect before the tile reads it back.
        new Handler(getMainLooper()).postDelayed(() -> update(audio), 150);
    }

    private void update(AudioManager audio) {
        Tile tile = getQsTile();
        if (tile == null) return;
        if (!PixelOsShade.supports(this) || audio == null || audio.isVolumeFixed()) {
            tile.setState(Tile.STATE_UNAVAILABLE);
        } else {
            // At or below the stream minimum counts as muted.
            boolean muted = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                <= audio.getStreamMinVolume(AudioManager.STREAM_MUSIC);
            tile.setState(muted ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
            tile.setSubtitle(getString(muted ? R.string.qs_media_muted : R.string.qs_media_unmuted));
        }
        tile.updateTile();
    }

}
