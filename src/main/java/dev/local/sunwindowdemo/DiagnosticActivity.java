/*
 * Lets the user test touch and keyboard handling inside a shrunk task window driven by a separate
 * backend. The activity accepts only an intent whose identifier passes Wire.validToken, registers
 * its task as the live diagnostic and sends START, CANVAS or RESTORE commands through Wire.send.
 * It stays open until the backend reports idle, either after the user chose to leave or after the
 * backend closed this very task. TouchPad marks five target dots hit under any pointer, and a
 * metrics line shows the app configuration, the window bounds and the latest input data.
 */
package dev.local.sunwindowdemo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;
import java.util.Locale;

public final class DiagnosticActivity extends DemoActivity {
    private String token;
    private TextView metrics;
    private TouchPad testPad;
    /**
     * leaving makes the next idle result end the task; landscape survives recreation through
     * onSaveInstanceState.
     */
    private boolean leaving, landscape;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        token = getIntent().getIdentifier();
        if (!Wire.validToken(token)) {
            finish();
            return;
        }
        // Cleared in onDestroy only while it still holds this task id.
        TaskTools.liveDiagnostic = getTaskId();
        landscape = state != null && state.getBoolean("landscape");
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                () -> {
                    // Without a compatible backend the task is removed directly; otherwise it asks
                    // for a restore and waits for the idle result.
                    if (!backendCompatible) {
                        finishAndRemoveTask();
                    } else {
                        leaving = true;
                        Wire.send(this, "RESTORE");
                    }
                });

        text("小窗触摸与键盘诊断", 21);
        button("开始本页小窗测试", () -> {
            if (!backendCompatible || !hostConnected) {
                Toast.makeText(this, "请先连接系统后端与 SystemUI 宿主", Toast.LENGTH_LONG).show();
                return;
            }
            landscape = false;
            // Hits and the canvas flag are cleared before START, whose last argument is false to
            // match the flag just reset.
            padReset();
            Wire.send(this, "START", Wire.PKG, getTaskId(), token, false);
        });
        text("缩小后点击四角和中心圆点，观察是否分别变绿；再试双指、横屏和输入框。", 13);
        metrics = text("等待尺寸与输入数据", 12);

        // The constructor stores the pad in testPad, which padReset relies on.
        TouchPad pad = new TouchPad();
        body.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(185)));
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("点这里弹出键盘并输入文字");
        body.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));

        button("切换应用逻辑画布：竖屏 / 横屏", () -> {
            landscape = !landscape;
            // The new flag is sent straight away; the backend is not asked for the current value.
            Wire.send(this, "CANVAS", Wire.PKG, getTaskId(), token, landscape);
        });
        button("收起键盘并恢复原窗口", () -> {
            getSystemService(InputMethodManager.class).hideSoftInputFromWindow(input.getWindowToken(), 0);
            Wire.send(this, "RESTORE");
        });
        button("关闭本页小窗并清理后台卡片", () -> {
            leaving = true;
            if (backendCompatible)
                Wire.send(this, "RESTORE");
            else
                finishAndRemoveTask();
        });

        status = text("先点击开始；预检未通过会显示具体原因。", 12);
        status.setTextIsSelectable(true);
        // Reports IME visibility and bottom inset, then returns the insets unchanged so normal
        // inset handling still runs.
        input.setOnApplyWindowInsetsListener((view, insets) -> {
            updateMetrics("IME=" + insets.isVisible(WindowInsets.Type.ime()) +
                    " bottom=" + insets.getInsets(WindowInsets.Type.ime()).bottom);
            return insets;
        });
        pad.addOnLayoutChangeListener((view, left, top, right, bottom,
                                       oldLeft, oldTop, oldRight, oldBottom) ->
                updateMetrics("测试区=" + (right - left) + "×" + (bottom - top)));
    }

    private void updateMetrics(String extra) {
        // Does nothing until the metrics view exists, and puts the configuration's dp size next to
        // the real window bounds in pixels.
        if (metrics != null) metrics.setText("应用配置=" +
                getResources().getConfiguration().screenWidthDp + "×" +
                getResources().getConfiguration().screenHeightDp + " dp；窗口=" +
                getWindowManager().getCurrentWindowMetrics().getBounds().toShortString() + "\n" + extra);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("landscape", landscape);
        super.onSaveInstanceState(state);
    }

    @Override
    void onBackendResult(Intent result) {
        // A missing endedTaskId reads as -1, so only a CLOSED event that names this task's id can
        // end it when leaving is false.
        if ("idle".equals(result.getStringExtra("state")) && (leaving ||
                ("CLOSED".equals(result.getStringExtra("event")) &&
                        result.getIntExtra("endedTaskId", -1) == getTaskId())))
            finishAndRemoveTask();
    }

    private void padReset() {
        if (testPad != null) {
            Arrays.fill(testPad.hit, false);
            testPad.invalidate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Dot positions depend on the pad's size, so hits are cleared on every configuration
        // change.
        padReset();
    }

    @Override
    public void onDestroy() {
        if (TaskTools.liveDiagnostic == getTaskId())
            TaskTools.liveDiagnostic = -1;
        super.onDestroy();
    }

    private final class TouchPad extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Indices 0 to 3 are the corners and 4 is the centre.
         */
        private final boolean[] hit = new boolean[5];

        TouchPad() {
            super(DiagnosticActivity.this);
            testPad = this;
            setContentDescription("触摸测试区：四角和中心共五个圆点");
        }

        private float x(int index) {
            // Even indices sit 30 dp from the left edge and odd ones 30 dp from the right; with y,
            // index 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
            return index == 4 ? getWidth() / 2f :
                    index % 2 == 0 ? dp(30) : getWidth() - dp(30);
        }

        private float y(int index) {
            return index == 4 ? getHeight() / 2f :
                    index < 2 ? dp(30) : getHeight() - dp(30);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(0xff263238);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), paint);
            for (int i = 0; i < 5; ++i) {
                paint.setColor(hit[i] ? 0xff66bb6a : 0xff90caf9);
                canvas.drawCircle(x(i), y(i), dp(22), paint);
                paint.setColor(0xff102027);
                paint.setTextSize(dp(16));
                paint.setTextAlign(Paint.Align.CENTER);
                // Labels run 1 to 5; the 6 dp offset lowers the text onto the dot's centre.
                canvas.drawText(String.valueOf(i + 1), x(i), y(i) + dp(6), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Keeps parents from taking the gesture until it ends with UP or CANCEL.
            getParent().requestDisallowInterceptTouchEvent(true);
            StringBuilder line = new StringBuilder("action=").append(event.getActionMasked())
                    .append(" pointers=").append(event.getPointerCount());
            for (int index = 0; index < event.getPointerCount(); ++index) {
                float px = event.getX(index), py = event.getY(index);
                for (int i = 0; i < 5; ++i)
                    if (Math.hypot(px - x(i), py - y(i)) < dp(26)) hit[i] = true;
                // Locale.ROOT keeps a dot as the decimal separator whatever the device language.
                line.append(String.format(Locale.ROOT, "\n#%d local=(%.1f,%.1f) raw=(%.1f,%.1f)",
                        event.getPointerId(index), px, py, event.getRawX(index), event.getRawY(index)));
            }
            updateMetrics(line.toString());
            invalidate();
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                performClick();
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                getParent().requestDisallowInterceptTouchEvent(false);
            // Every event is consumed so the pad receives the whole gesture.
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
