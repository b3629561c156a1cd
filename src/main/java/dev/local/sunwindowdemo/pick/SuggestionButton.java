/*
 * Suggest mode's offer: after a held press, instead of picking at once, a small button at the
 * bottom of the activity's decor offers the pick. A tap removes it and runs the pick; it goes by
 * itself after 8 s, inside the 8.5 s busy window that HookMainModern opens when the press fires.
 * A new offer replaces the previous one.
 */
package dev.local.sunwindowdemo.pick;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

final class SuggestionButton {
    private SuggestionButton() {}

    private static View sShown;

    static void showOnActivity(Activity activity, Runnable onPick) {
        dismiss();
        if (activity.getWindow() == null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * density);

        TextView button = new TextView(activity);
        button.setText("提取图片");
        button.setTextColor(0xFFFFFFFF);
        button.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xE6333333);
        pill.setCornerRadius(100 * density);
        button.setBackground(pill);
        button.setOnClickListener(v -> {
            dismiss();
            onPick.run();
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = pad * 8;
        decor.addView(button, lp);
        sShown = button;
        button.postDelayed(() -> {
            if (sShown == button) dismiss();
        }, 8000L);
    }

    private static void dismiss() {
        View shown = sShown;
        sShown = null;
        if (shown != null && shown.getParent() instanceof ViewGroup parent) parent.removeView(shown);
    }
}
