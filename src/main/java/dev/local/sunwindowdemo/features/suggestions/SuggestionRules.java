/*
 * The rules behind SuggestionHost's offers and the suggestion pages, free of any view or service:
 * how a clip or a message becomes a code, an app link or a map query, how long an offer lasts, when
 * a notification matches the SMS whose code is shown, and why a rotation suggestion is refused.
 * catalog lists the apps whose links, and for some their share texts, are recognized.
 */
package dev.local.sunwindowdemo.features.suggestions;

import dev.local.sunwindowdemo.features.smsblocking.SmsBlockingRules;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SuggestionRules {
    /**
     * Longer texts are cut to this many characters before any rule looks at them.
     */
    private static final int MAX_TEXT = 1_000;
    /**
     * A code is a run of 4 to 8 digits that no other digit or letter touches, so "12345678901"
     * holds none.
     */
    private static final Pattern CODE = Pattern.compile("(?<![0-9A-Za-z])[0-9]{4,8}(?![0-9A-Za-z])");
    private static final Pattern URL = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+",
            Pattern.CASE_INSENSITIVE);
    /**
     * A share token: at least 8 letters or digits between two marks, such as ￥AbCd1234Ef￥ or
     * (AbCd1234Ef).
     */
    private static final Pattern TOKEN = Pattern.compile("[￥$€¢£₤₳₴(（/][A-Za-z0-9]{8,}[￥$€¢£₤₳₴)）/]");
    /**
     * A Chinese address: a province, city, district or county followed by a road, street, town
     * or village, or a road with a house number, as in 北京市朝阳区建国路 or 建国路88号.
     */
    private static final Pattern ADDRESS = Pattern.compile(
            "\\p{IsHan}{2,}(?:省|市|区|县).{0,24}?\\p{IsHan}(?:路|街|大道|巷|弄|镇|乡|村)"
                    + "|\\p{IsHan}(?:路|街|大道|巷|弄)\\s*[0-9]+\\s*号");
    /**
     * Share-link hosts of the map apps SuggestionHost knows, each with the app that owns it.
     */
    private static final String[][] MAP_HOSTS = {
            {"amap.com", "com.autonavi.minimap"},
            {"map.baidu.com", "com.baidu.BaiduMap"},
            {"map.qq.com", "com.tencent.map"},
            {"maps.app.goo.gl", "com.google.android.apps.maps"},
            {"maps.google.com", "com.google.android.apps.maps"},
    };
    private static final List<App> CATALOG = List.of(
            new App("com.taobao.taobao", "淘宝", true, List.of("m.tb.cn", "taobao.com", "tmall.com")),
            new App("com.taobao.idlefish", "闲鱼", true, List.of("goofish.com")),
            new App("com.jingdong.app.mall", "京东", true, List.of("3.cn", "jd.com")),
            new App("com.xunmeng.pinduoduo", "拼多多", true, List.of("yangkeduo.com", "pinduoduo.com")),
            new App("com.ss.android.ugc.aweme", "抖音", false, List.of("v.douyin.com", "douyin.com")),
            new App("com.xingin.xhs", "小红书", false, List.of("xhslink.com", "xiaohongshu.com")),
            new App("tv.danmaku.bili", "哔哩哔哩", false, List.of("b23.tv", "bilibili.com")),
            new App("com.sina.weibo", "微博", false, List.of("weibo.com", "weibo.cn")));

    private SuggestionRules() {}

    /**
     * A recognized link. With token set, value is a share text that the app reads from the
     * clipboard itself, so the app is only launched; otherwise value is the URL to view in
     * packageName.
     */
    public record Link(String packageName, boolean token, String value) {}

    /**
     * A catalog app: links to its domains (or their subdomains) open in it and, when
     * supportsShareText is set, so do share texts that name it and carry a token.
     */
    public record App(String packageName, String displayName, boolean supportsShareText, List<String> domains) {}

    /**
     * Guards one asynchronous attempt. begin hands out a new generation; complete or timeout with
     * that generation ends the attempt and returns true once, and false when the host is closed,
     * nothing runs or a newer attempt has begun.
     */
    public static final class Attempt {
        private boolean running;
        private int generation;

        public boolean running() { return running; }

        public int begin() {
            running = true;
            return ++generation;
        }

        public boolean complete(boolean closed, int generation) { return finish(closed, generation); }

        public boolean timeout(boolean closed, int generation) { return finish(closed, generation); }

        public void cancel() { running = false; }

        private boolean finish(boolean closed, int generation) {
            if (closed || !running || generation != this.generation) return false;
            running = false;
            return true;
        }
    }

    public static List<App> catalog() { return CATALOG; }

    /**
     * Moves a deadline still ahead of now by delta; a passed deadline, including 0, stays as it is.
     */
    public static long adjustUntil(long until, long now, long delta) {
        return until > now ? until + delta : until;
    }

    /**
     * Never null: null becomes "", and the text is stripped and cut to MAX_TEXT characters.
     */
    public static String bounded(String value) {
        if (value == null) return "";
        String text = value.strip();
        return text.length() <= MAX_TEXT ? text : text.substring(0, MAX_TEXT);
    }

    /**
     * The verification code in text, or null. A plain text that is only a code, as copied from an
     * app, is taken as it is; any other text must read like a verification message
     * (SmsBlockingRules.looksLikeVerification) and gives its first code.
     */
    public static String otp(String text, boolean plain) {
        if (text == null) return null;
        if (plain && text.strip().matches("[0-9]{4,8}")) return text.strip();
        if (!SmsBlockingRules.looksLikeVerification(text)) return null;
        Matcher code = CODE.matcher(text);
        return code.find() ? code.group() : null;
    }

    /**
     * A link to a catalog app: the first URL when its host is one of the app's domains, otherwise,
     * for a text without URL, a share token that names an app supporting share texts.
     */
    public static Link link(String text) {
        String url = firstUrl(text);
        if (url != null) {
            String host = host(url);
            for (App app : CATALOG) {
                for (String domain : app.domains()) {
                    if (host.equals(domain) || host.endsWith("." + domain))
                        return new Link(app.packageName(), false, url);
                }
            }
            return null;
        }
        if (text == null || !TOKEN.matcher(text).find()) return null;
        for (App app : CATALOG) {
            if (app.supportsShareText() && text.contains(app.displayName()))
                return new Link(app.packageName(), true, text);
        }
        return null;
    }

    /**
     * The text to search in a map app, or null: a map share link, or a one-line address of at most
     * 80 characters without a URL.
     */
    public static String address(String text) {
        if (text == null) return null;
        if (mapOwner(text) != null) return text;
        if (text.length() > 80 || text.indexOf('\n') >= 0 || firstUrl(text) != null) return null;
        return ADDRESS.matcher(text).find() ? text : null;
    }

    /**
     * Deadline for an offer shown for seconds, clamped to the 5 to 300 s the settings allow.
     */
    public static long offerUntil(long now, int seconds) {
        return now + Math.clamp(seconds, 5, 300) * 1_000L;
    }

    /**
     * True when a notification's text is the SMS whose code is shown: both carry the same code and,
     * ignoring whitespace, one text contains the other (a notification may show the body cut or
     * with a prefix).
     */
    public static boolean matchesSms(String displayed, String notice) {
        String code = otp(displayed, false);
        if (code == null || !code.equals(otp(notice, false))) return false;
        String shown = displayed.replaceAll("\\s+", "");
        String posted = notice.replaceAll("\\s+", "");
        return shown.contains(posted) || posted.contains(shown);
    }

    /**
     * Why the host can't take a rotation suggestion now, or null when it can.
     */
    public static String rotationRefusal(boolean restoring, boolean closed, boolean hasWindowManager,
            boolean rotate, boolean systemOverlay, boolean chooser) {
        if (restoring) return "正在恢复原生旋转建议";
        if (closed) return "建议宿主已关闭";
        if (!hasWindowManager) return "建议窗口尚未初始化";
        if (!rotate) return "屏幕旋转建议未开启";
        if (systemOverlay) return "系统界面在前台";
        if (chooser) return "地图选择列表已打开";
        return null;
    }

    /**
     * The map app owning the first URL in text, or null when it is not a known map share link.
     */
    public static String mapOwner(String text) {
        String url = firstUrl(text);
        if (url == null) return null;
        String host = host(url);
        for (String[] map : MAP_HOSTS) {
            if (host.equals(map[0]) || host.endsWith("." + map[0])) return map[1];
        }
        return null;
    }

    /**
     * The first http or https URL in text, without trailing punctuation, or null.
     */
    public static String firstUrl(String text) {
        if (text == null) return null;
        Matcher url = URL.matcher(text);
        if (!url.find()) return null;
        String value = url.group().replaceFirst("[.,;:!?)\\]']+$", "");
        return host(value).isEmpty() ? null : value;
    }

    /**
     * Lower-case host of a URL that firstUrl found: what follows the scheme up to a path, query,
     * fragment or port.
     */
    private static String host(String url) {
        String rest = url.substring(url.indexOf("://") + 3);
        String host = rest.split("[/?#:]", 2)[0];
        return host.substring(host.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
    }
}
