// Stand-in for the Supcolo SDK (coupon and ad service; not served): the media settings first, then
// the user's profile; each step succeeds when it has what it needs.
package supcolo;

import android.app.Activity;

public final class SupcoloSdk {
    public static final class Result {
        private final boolean success;

        Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public static String mediaId;
    public static String userId;

    private SupcoloSdk() {
    }

    public static Result initialize(Activity activity, String mediaId, String token, String domain) {
        boolean ok = activity != null && !isEmpty(mediaId) && !isEmpty(token) && !isEmpty(domain);
        SupcoloSdk.mediaId = ok ? mediaId : null;
        return new Result(ok);
    }

    public static Result initialize(Activity activity, String userId, String gender, String birthDay,
                                    String prefecture, String email) {
        boolean ok = activity != null && mediaId != null && !isEmpty(userId);
        if (ok) {
            SupcoloSdk.userId = userId;
        }
        return new Result(ok);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
