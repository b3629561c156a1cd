package dev.local.sunwindowdemo.features.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules SuggestionHost's code, link, map and rotation offers rest on. */
public class SuggestionRulesTest {
    @Test
    public void otpTakesTheCodeOfAVerificationTextOrAPlainCode() {
        assertEquals("482913", SuggestionRules.otp("【银行】您的验证码是482913，5分钟内有效，客服95588", false));
        assertEquals("482913", SuggestionRules.otp(" 482913 ", true));
        assertNull("a bare number is no SMS code", SuggestionRules.otp("482913", false));
        assertNull("no verification word", SuggestionRules.otp("您的快递 2024 号柜已到", false));
        assertNull("10 digits are no code", SuggestionRules.otp("验证码 1234567890", false));
    }

    @Test
    public void linkFindsCatalogDomainsAndShareTokens() {
        assertEquals(new SuggestionRules.Link("tv.danmaku.bili", false, "https://b23.tv/AbC1d2"),
                SuggestionRules.link("【视频】 https://b23.tv/AbC1d2 。"));
        assertEquals("com.taobao.taobao", SuggestionRules.link("https://m.tb.cn/h.x?sm=1").packageName());
        assertTrue(SuggestionRules.link("￥AbCd1234Ef￥ 打开淘宝查看").token());
        assertNull("unknown domain", SuggestionRules.link("https://example.com/tb.cn"));
        assertNull("look-alike host", SuggestionRules.link("https://notjd.com/x"));
        assertNull("token of an app without share texts", SuggestionRules.link("￥AbCd1234Ef￥ 微博"));
    }

    @Test
    public void firstUrlTakesTheFirstLinkWithoutTrailingPunctuation() {
        assertEquals("https://v.douyin.com/iRk2/", SuggestionRules.firstUrl("看看 https://v.douyin.com/iRk2/, 再看 http://a.cn"));
        assertEquals("http://maps.app.goo.gl/x", SuggestionRules.firstUrl("(http://maps.app.goo.gl/x)"));
        assertNull(SuggestionRules.firstUrl("no link here, http:// only"));
        assertNull(SuggestionRules.firstUrl(null));
    }

    @Test
    public void matchesSmsNeedsTheSameCodeAndText() {
        String body = "【银行】您的验证码是482913，5分钟内有效";
        assertTrue(SuggestionRules.matchesSms(body, "验证码是 482913，5分钟内有效"));
        assertFalse(SuggestionRules.matchesSms(body, "【银行】您的验证码是111111，5分钟内有效"));
        assertFalse(SuggestionRules.matchesSms(body, "【商城】验证码482913，勿告诉他人"));
        assertFalse(SuggestionRules.matchesSms(null, body));
    }

    @Test
    public void rotationRefusalNamesTheFirstBlocker() {
        assertNull(SuggestionRules.rotationRefusal(false, false, true, true, false, false));
        assertEquals("正在恢复原生旋转建议", SuggestionRules.rotationRefusal(true, true, false, false, true, true));
        assertEquals("屏幕旋转建议未开启", SuggestionRules.rotationRefusal(false, false, true, false, true, false));
        assertEquals("系统界面在前台", SuggestionRules.rotationRefusal(false, false, true, true, true, false));
        assertEquals("地图选择列表已打开", SuggestionRules.rotationRefusal(false, false, true, true, false, true));
    }
}
