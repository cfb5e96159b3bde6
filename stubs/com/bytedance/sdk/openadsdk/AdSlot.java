/* Stand-in for the ad SDK's ad request (an ad service is not rebuilt): holds what the project sets. */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String codeId = "";
    private String userId;
    private String mediaExtra;

    public String getCodeId() {
        return codeId;
    }

    public String getUserID() {
        return userId;
    }

    public String getMediaExtra() {
        return mediaExtra;
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId == null ? "" : codeId;
            return this;
        }

        public Builder setUserID(String userId) {
            slot.userId = userId;
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            slot.mediaExtra = mediaExtra;
            return this;
        }

        /**
         * This stub drops both sizes, while the SDK's slot keeps them for the request.
         */
        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(int widthDp, int heightDp) {
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
