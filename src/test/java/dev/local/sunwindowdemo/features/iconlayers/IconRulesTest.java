package dev.local.sunwindowdemo.features.iconlayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The rules the launcher side rests on: stored policies, render plans and the icons built from them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconRulesTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void planFallsBackToNativeAndSkipsUntouchedIcons() {
        IconRenderPolicy.Plan noLibrary = IconRenderPolicy.plan(IconPolicy.FOLLOW, IconPolicy.AUTO,
                IconPolicy.UNCHANGED, false, false);
        assertEquals(IconRenderPolicy.ColorSource.NATIVE, noLibrary.color());
        assertFalse(noLibrary.resolve());
        assertTrue(IconRenderPolicy.plan(IconPolicy.FOLLOW, IconPolicy.AUTO, IconPolicy.UNCHANGED, true, false).resolve());
        assertEquals(IconRenderPolicy.ColorSource.NATIVE, IconRenderPolicy.plan(IconPolicy.ALGORITHM,
                IconPolicy.UNCHANGED, IconPolicy.UNCHANGED, true, false).color());
        assertFalse(IconRenderPolicy.plan(IconPolicy.ORIGINAL, IconPolicy.UNCHANGED, IconPolicy.UNCHANGED, true, true).resolve());
        assertTrue(IconRenderPolicy.plan(IconPolicy.ORIGINAL, IconPolicy.UPLOAD, IconPolicy.UNCHANGED, false, false).resolve());
    }

    @Test
    public void storedPoliciesAreClampedAndOriginalsWin() {
        IconPolicy parsed = IconPolicy.parse("{\"com.ex.app\":{\"color\":7,\"monochrome\":1,\"background\":\"XYZ\"},\"bad\":{}}")
                .get("com.ex.app");
        assertEquals(0, parsed.color);
        assertEquals(IconPolicy.UPLOAD, parsed.monochrome);
        assertEquals(IconPolicy.UNCHANGED, parsed.notification);
        assertEquals("", parsed.background);
        assertNull(IconPolicy.parse("{\"bad\":{}}").get("bad"));

        IconPolicy manual = new IconPolicy();
        manual.color = IconPolicy.MANUAL;
        IconPolicy.save(context, "com.ex.app", manual);
        IconLayerStore.original(context, "com.ex.app", true);
        assertEquals(IconPolicy.ORIGINAL, IconPolicy.read(context, "com.ex.app").color);
        IconPolicy.batch(context, Set.of("com.ex.app"), -1, IconPolicy.UNCHANGED, -1);
        assertEquals(IconPolicy.ORIGINAL, IconPolicy.read(context, "com.ex.app").color);
        assertThrows(IllegalArgumentException.class, () -> IconPolicy.batch(context, Set.of("com.ex.app"),
                IconPolicy.MANUAL, -1, -1));
    }

    @Test
    public void launcherGetsUploadedLayersAndKeepsOthers() throws Exception {
        String background = IconOverrides.store(context, IconImages.solid(Color.BLUE, 64));
        String foreground = IconOverrides.store(context, IconImages.solid(Color.TRANSPARENT, 64));
        IconPolicy policy = new IconPolicy();
        policy.color = IconPolicy.MANUAL;
        policy.background = background;
        policy.foreground = foreground;
        IconPolicy.save(context, "com.ex.app", policy);
        IconLayerStore.enabled(context, true);
        Bundle config = IconLayerStore.read(context);
        config.putStringArrayList("targets", new ArrayList<>(List.of("com.ex.app", "com.ex.other")));

        assertTrue(IconAssets.load(context, config, () -> false));
        ColorDrawable original = new ColorDrawable(Color.GREEN);
        assertTrue(IconAssets.desktop(context, "com.ex.app", original) instanceof ImportedIcon);
        assertNull(IconAssets.desktop(context, "com.ex.other", original));
        Bitmap drawn = IconImages.render(IconAssets.colored(context, "com.ex.app"), 108);
        assertEquals(Color.BLUE, drawn.getPixel(54, 54));
    }
}
