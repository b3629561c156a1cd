package dev.local.sunwindowdemo.features.shade;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The media-volume tile mutes the music stream and restores it to the unmute percentage. */
@RunWith(RobolectricTestRunner.class)
public class QsMediaVolumeTileTest {
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void clickMutesThenRestoresTheMusicStream() {
        // The tile works only on PixelOS at API 37 (PixelOsShade.supports).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        ShadowSystemProperties.override("ro.custom.version", "PixelOS_16");
        ShadowSystemProperties.override("net.pixelos.version", "sixteen");
        QsMediaVolumeTile tile = Robolectric.setupService(QsMediaVolumeTile.class);
        AudioManager audio = tile.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);

        tile.onClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tile.onClick();
        // 0..15 at the default 50%: round(7.5) = 8.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
