// Stand-in for the VK SDK's VKHttpPostCall: one file posted to an upload server.
package com.vk.api.sdk;

import android.net.Uri;

public class VKHttpPostCall {
    final String field;
    final Uri file;
    final String fileName;

    VKHttpPostCall(String field, Uri file, String fileName) {
        this.field = field;
        this.file = file;
        this.fileName = fileName;
    }

    public static class Builder {
        private String field;
        private Uri file;
        private String fileName;

        /** Every upload server of the stand-in is the stand-in itself. */
        public Builder url(String url) {
            return this;
        }

        public Builder args(String field, Uri file, String fileName) {
            this.field = field;
            this.file = file;
            this.fileName = fileName;
            return this;
        }

        /** The stand-in reads the file at once: no timeout, no retries. */
        public Builder timeout(long millis) {
            return this;
        }

        public Builder retryCount(int count) {
            return this;
        }

        public VKHttpPostCall build() {
            return new VKHttpPostCall(field, file, fileName);
        }
    }
}
