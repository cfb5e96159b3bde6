/*
 * Stand-in for the ad SDK's ad manager (an ad service is not rebuilt). A load for an empty code id
 * reports an error, any other loads (and a splash renders) on the main looper. A shown splash is a
 * plain view in the given container with a "Skip" button; a shown reward video is a plain view over
 * the activity that reports its show and a verified reward, with a "Close" button.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationSplashManager;
import java.util.HashMap;
import java.util.Map;

public class TTAdManager {
    private static final int ERROR_NO_CODE_ID = 40006;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs) {
                // timeoutMs is ignored here, and a non-empty code id always loads and renders on
                // the next looper turn; the SDK reports a load failure once its timeout runs out.
                MAIN.post(() -> {
                    if (TextUtils.isEmpty(slot.getCodeId())) {
                        listener.onSplashLoadFail(new CSJAdError(ERROR_NO_CODE_ID, "code id is empty"));
                        return;
                    }
                    SplashAd ad = new SplashAd(slot);
                    listener.onSplashLoadSuccess(ad);
                    listener.onSplashRenderSuccess(ad);
                });
            }

            @Override
            public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
                MAIN.post(() -> {
                    if (TextUtils.isEmpty(slot.getCodeId())) {
                        listener.onError(ERROR_NO_CODE_ID, "code id is empty");
                        return;
                    }
                    // Every non-empty code id loads without any request; the SDK's load can also
                    // fail for other reasons.
                    RewardVideoAd ad = new RewardVideoAd();
                    listener.onRewardVideoAdLoad(ad);
                    listener.onRewardVideoCached();
                    listener.onRewardVideoCached(ad);
                });
            }
        };
    }

    /** A solid panel with a word on it and one labelled button in its top corner. */
    static FrameLayout adView(Context context, int color, String text, Button button) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(color);
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        view.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        view.addView(button, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        return view;
    }

    static final class SplashAd implements CSJSplashAd {
        private final AdSlot slot;
        private SplashAdListener listener;
        private boolean shown;

        SplashAd(AdSlot slot) {
            this.slot = slot;
        }

        @Override
        public void setSplashAdListener(SplashAdListener splashAdListener) {
            listener = splashAdListener;
        }

        @Override
        public void showSplashView(ViewGroup container) {
            Button skip = new Button(container.getContext());
            skip.setText("Skip");
            FrameLayout view = adView(container.getContext(), Color.rgb(0, 90, 160), "Ad", skip);
            view.setOnClickListener(v -> listener.onSplashAdClick(this));
            skip.setOnClickListener(v -> {
                container.removeView(view);
                listener.onSplashAdClose(this, CSJSplashCloseType.CLICK_SKIP);
            });
            container.addView(view, new FrameLayout.LayoutParams(-1, -1));
            shown = true;
            listener.onSplashAdShow(this);
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            Map<String, Object> extra = new HashMap<>();
            extra.put("codeId", slot.getCodeId());
            return extra;
        }

        @Override
        public MediationSplashManager getMediationManager() {
            return () -> shown ? new MediationAdEcpmInfo("stand-in", slot.getCodeId(), "0") : null;
        }
    }

    static final class RewardVideoAd implements TTRewardVideoAd {
        private RewardAdInteractionListener listener;

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener interactionListener) {
            listener = interactionListener;
        }

        @Override
        public void showRewardVideoAd(Activity activity) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            Button close = new Button(activity);
            close.setText("Close");
            FrameLayout view = adView(activity, Color.rgb(120, 40, 140), "Reward video", close);
            view.setOnClickListener(v -> listener.onAdVideoBarClick());
            close.setOnClickListener(v -> {
                decor.removeView(view);
                listener.onAdClose();
            });
            decor.addView(view, new FrameLayout.LayoutParams(-1, -1));
            // Show, completion and a verified reward of 1 with no name are reported together
            // before any tap, and onRewardArrived is never called; the SDK reports these as the
            // video plays.
            listener.onAdShow();
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, null, 0, null);
        }
    }
}
