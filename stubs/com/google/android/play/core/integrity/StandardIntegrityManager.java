// Stand-in for the Play Integrity standard API, whose tokens come from the Play Store service.
// Here a token is the URL-safe Base64 of the request it answers: package name, cloud project
// number and request hash. Tasks are the real com.google.android.gms.tasks ones.
package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

public class StandardIntegrityManager {
    /** The service refuses request hashes longer than this. */
    private static final int MAX_REQUEST_HASH_LENGTH = 500;

    private final String packageName;

    StandardIntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Here the provider is returned at once and never fails, unlike Play, whose prepare call
     * reaches the Play Store service and can fail with an integrity error.
     */
    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        return Tasks.forResult(new StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber));
    }

    public static final class PrepareIntegrityTokenRequest {
        private final long cloudProjectNumber;

        private PrepareIntegrityTokenRequest(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private long cloudProjectNumber;

            public Builder setCloudProjectNumber(long cloudProjectNumber) {
                this.cloudProjectNumber = cloudProjectNumber;
                return this;
            }

            public PrepareIntegrityTokenRequest build() {
                return new PrepareIntegrityTokenRequest(cloudProjectNumber);
            }
        }
    }

    public static final class StandardIntegrityTokenProvider {
        private final String packageName;
        private final long cloudProjectNumber;

        private StandardIntegrityTokenProvider(String packageName, long cloudProjectNumber) {
            this.packageName = packageName;
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            String hash = request.requestHash;
            if (hash != null && hash.length() > MAX_REQUEST_HASH_LENGTH) {
                // Here a too-long hash fails with IllegalArgumentException, whereas the Play
                // library fails the task with a StandardIntegrityException carrying an error code.
                return Tasks.forException(new IllegalArgumentException(
                    "Request hash is longer than " + MAX_REQUEST_HASH_LENGTH + " characters."));
            }
            // A Play token is encrypted for a server to decode, but this one can be read back by
            // Base64-decoding it.
            String payload = "{\"requestPackageName\":\"" + packageName + "\",\"cloudProjectNumber\":"
                + cloudProjectNumber + ",\"requestHash\":\"" + hash + "\"}";
            return Tasks.forResult(new StandardIntegrityToken(Base64.encodeToString(
                payload.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
        }
    }

    public static final class StandardIntegrityTokenRequest {
        private final String requestHash;

        private StandardIntegrityTokenRequest(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String requestHash;

            public Builder setRequestHash(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public StandardIntegrityTokenRequest build() {
                return new StandardIntegrityTokenRequest(requestHash);
            }
        }
    }

    public static final class StandardIntegrityToken {
        private final String token;

        private StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
