/*
 * Base activity for the demo screens: it builds a scrolling vertical column that subclasses fill
 * through text() and button(), asks the backend for status on every resume, and listens for result
 * broadcasts. The receiver records whether a backend answered, whether its protocol matches and
 * whether the host is connected. Only compatible results put their report into status and reach
 * onBackendResult. Subclasses must assign status for any text to appear.
 */
package dev.local.sunwindowdemo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Bundle;
import android.os.Process;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

abstract class DemoActivity extends Activity {
    LinearLayout body;
    TextView status;
    /**
     * Set only by the receiver, so they stay false until a result arrives.
     */
    boolean backendSeen, backendCompatible, hostConnected;
    private BroadcastReceiver receiver;

    int dp(float value) {
        // Example: at density 2.75, dp(20) rounds 55.0 to 55 pixels.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Wire.clearLegacyNotification(this);
        if (getActionBar() != null) getActionBar().hide();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(16), dp(20), dp(20));
        scroll.addView(body);
        // Pads the scroll view by the system bar and cutout insets so content stays clear of them;
        // the insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, incoming) -> {
            Insets bars = incoming.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            scroll.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return incoming;
        });
        setContentView(scroll);
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent result) {
                // Only results sent by the system uid are trusted.
                if (!Wire.RESULT.equals(result.getAction())
                        || getSentFromUid() != Process.SYSTEM_UID) return;
                backendSeen = true;
                // A missing protocol extra reads as 0, which counts as incompatible.
                backendCompatible = result.getIntExtra("protocol", 0) == Wire.PROTOCOL;
                hostConnected = result.getBooleanExtra("hostConnected", false);
                if (!backendCompatible) {
                    if (status != null) status.setText("请重启，加载 0.2.0 系统后端后再测试。");
                    return;
                }
                if (status != null) status.setText(result.getStringExtra("report"));
                onBackendResult(result);
            }
        };
        // Only senders holding Wire.PERMISSION can deliver; the receiver is exported so other
        // processes can reach it.
        registerReceiver(receiver, new IntentFilter(Wire.RESULT), Wire.PERMISSION,
                null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Called on the main thread only for compatible results, after status shows the report; the
     * default does nothing.
     */
    void onBackendResult(Intent result) {}
    TextView text(String value, int size) {
        TextView line = new TextView(this);
        line.setText(value); line.setTextSize(size);
        line.setPadding(0, dp(6), 0, dp(8));
        body.addView(line);
        return line;
    }
    void button(String value, Runnable action) {
        Button item = new Button(this);
        item.setText(value); item.setAllCaps(false);
        // Width -1 is MATCH_PARENT; each button is 52dp tall.
        body.addView(item, new LinearLayout.LayoutParams(-1, dp(52)));
        item.setOnClickListener(view -> action.run());
    }
    /**
     * Each resume requests STATUS, and the answer comes back through the receiver.
     */
    @Override public void onResume() { super.onResume(); Wire.send(this, "STATUS"); }
    @Override public void onConfigurationChanged(Configuration appliedConfig) { super.onConfigurationChanged(appliedConfig); }
    @Override public void onDestroy() { unregisterReceiver(receiver); super.onDestroy(); }
}
