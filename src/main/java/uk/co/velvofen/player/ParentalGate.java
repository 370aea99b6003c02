package uk.co.velvofen.player;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The parental PIN, kept in the device prefs as a salted PBKDF2 hash, never as the PIN. The fifth
 * wrong PIN in a row locks entry for 30 seconds, and the lockout is stored so a restart keeps it.
 */
final class ParentalGate {
    private static final int maxFailures = 5;
    private static final long lockout = 30_000L;
    private static final Pattern adult = Pattern.compile("\\b(adults?|xxx|porn)\\b|(?<![0-9])18\\+", Pattern.CASE_INSENSITIVE);
    private final SharedPreferences prefs;

    ParentalGate(SharedPreferences prefs) { this.prefs = prefs; }

    boolean enabled() { return prefs.contains("pin_hash"); }

    void setPin(String pin) throws Exception {
        byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
        prefs.edit().putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP)).putString("pin_hash", hash(pin, salt))
                .putInt("pin_failures", 0).remove("pin_locked_until").apply();
    }

    /** False while a lockout runs, whatever the PIN. */
    boolean verify(String pin, long now) throws Exception {
        if (waitMillis(now) > 0) return false;
        byte[] salt = Base64.decode(prefs.getString("pin_salt", ""), Base64.NO_WRAP);
        byte[] stored = prefs.getString("pin_hash", "").getBytes(StandardCharsets.UTF_8);
        if (MessageDigest.isEqual(hash(pin, salt).getBytes(StandardCharsets.UTF_8), stored)) {
            prefs.edit().putInt("pin_failures", 0).apply(); return true;
        }
        int failures = prefs.getInt("pin_failures", 0) + 1;
        if (failures >= maxFailures) prefs.edit().putInt("pin_failures", 0).putLong("pin_locked_until", now + lockout).apply();
        else prefs.edit().putInt("pin_failures", failures).apply();
        return false;
    }

    long waitMillis(long now) { return Math.max(0, prefs.getLong("pin_locked_until", 0) - now); }

    void disable() { prefs.edit().remove("pin_hash").remove("pin_salt").remove("pin_failures").remove("pin_locked_until").apply(); }

    /** True when a category or title name marks adult content. */
    static boolean adultLabel(String label) { return label != null && adult.matcher(label).find(); }

    // PBKDF2WithHmacSHA1 is the PBKDF2 that Android offers from API 21.
    private static String hash(String pin, byte[] salt) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10_000, 256)).getEncoded();
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }
}
