/*
 * Holds pure math for the bottom-corner touch zones, with no Android state, so callers can test
 * points directly.
 */
package dev.local.sunwindowdemo.features.gamemode;

// 游戏角落盲区的纯几何。角半径按短边百分比保存，不同窗口尺寸共享同一比例。
public final class GameCornerGeometry {
    public static final int DEFAULT_PERCENT = 10;
    // 角半径的 dp 上下限。
    public static final int MIN_DP = 50;
    public static final int MAX_DP = 200;
    private GameCornerGeometry() {}
    public static float clamp(float value) {
        // NaN or infinite input falls back to DEFAULT_PERCENT instead of being clamped.
        return Float.isFinite(value) ? Math.max(0, Math.min(100, value)) : DEFAULT_PERCENT;
    }
    public static float radius(int width, int height, float percent) {
        return (width <= 0 || height <= 0)
                ? 0 : Math.min(width, height) * clamp(percent) / 100f;
    }
    public static boolean inside(float x, float y, int width, int height, float percent) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || x < 0 || y < 0
                || x >= width || y >= height) return false;
        // dx is the distance to the nearer side and dy the distance to the bottom, so the zones
        // are quarter circles at the two bottom corners; for 1080x2400 at 10%, the radius is 108
        // and (50, 2350) gives 5000 ≤ 11664, which is inside.
        float dx = Math.min(x, width - x);
        float dy = height - y;
        float radius = radius(width, height, percent);
        return radius > 0 && dx * dx + dy * dy <= radius * radius;
    }
}
