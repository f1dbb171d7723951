/*
 * Stand-in for the social platforms' sign-in (Facebook, Google, Naver, Twitter, Huawei), which
 * can't be had here. Each platform has one user per device: its id comes from the platform and the
 * device, with a profile; each sign-in gives a new access token, which the platform keeps, so the
 * backend stand-in can check it. Sign-in answers on the main looper; signing out forgets it.
 */
package social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocialSignIn {
    /** The signed-in user of each platform. */
    private static final Map<String, JSONObject> signedIn = new ConcurrentHashMap<>();
    /** Each platform user's current access token. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private SocialSignIn() { }

    /** Signs in to the platform; the user (uid, access_token, name, email), or null if it can't. */
    public static void signIn(Context context, String platform, Consumer<JSONObject> result) {
        JSONObject user = null;
        try {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String uid = platform + "-" + Integer.toHexString((platform + device).hashCode());
            String token = UUID.randomUUID().toString();
            user = new JSONObject().put("uid", uid).put("access_token", token).put("name", "Player of " + platform)
                    .put("email", uid + "@" + platform + ".example");
            if ("twitter".equals(platform)) {
                user.put("access_token_secret", UUID.randomUUID().toString());
            }
            tokens.put(uid, token);
            signedIn.put(platform, user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject answer = user;
        new Handler(Looper.getMainLooper()).post(() -> result.accept(answer));
    }

    /** The platform's signed-in user, or null. */
    public static JSONObject user(String platform) {
        return signedIn.get(platform);
    }

    public static void signOut(String platform) {
        signedIn.remove(platform);
    }

    /** Whether the token is the platform user's current one. */
    public static boolean isValid(String uid, String token) {
        return token != null && token.equals(tokens.get(uid));
    }
}
