/*
 * Turns a string into Base64 text. The key given to the constructor is prepended to the input, the
 * combined string becomes UTF-8 bytes, and those bytes are Base64-encoded and returned as a
 * String. Any exception inside encode is printed, and the literal "ERROR" is returned instead of
 * being thrown.
 */
package app.prefs;

import android.util.Base64;

import java.nio.charset.Charset;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SecretEncoder {
    public static final Companion Companion = new Companion(null);
    private static final String defaultKey = "YOUR_SECRET_KEY";

    private String secretKey;

    public SecretEncoder(String secret_key) {
        Intrinsics.checkNotNullParameter(secret_key, "secret_key");

        this.secretKey = secret_key;
    }

    public final String encode(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        try {
            String temp = this.secretKey + input;
            Charset utf8 = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(utf8, "forName(charsetName)");
            byte[] byteArray = temp.getBytes(utf8);
            // Flag 0 is Base64.DEFAULT, which adds line breaks, so the output ends with a newline.
            // Example: key "k" with input "ab" encodes "kab" as a2Fi plus a newline.
            byte[] encryptedByteArray = Base64.encode(byteArray, 0);
            Charset resultCharset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(resultCharset, "forName(\"UTF-8\")");
            return new String(encryptedByteArray, resultCharset);
        }
        catch (Exception caught) {
            Exception ex = caught;
            ex.printStackTrace();
            return "ERROR";
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
