/*
 * Wraps a SharedPreferences store so that keys are passed through StringCipher.encrypt and every
 * value is stored as a string: a one-letter type prefix followed by cipher output. Reads encrypt
 * the requested key, fetch the stored string, check its prefix and decrypt the rest; a missing,
 * mistyped or undecryptable entry falls back to the caller's default. Writes are queued by the
 * inner editor and turned into encrypted putString and remove calls on the delegate's editor only
 * at commit or apply. The wrapper registers itself on the delegate, so change events arrive with
 * encrypted keys, are decrypted, and are passed on to the wrapper's own listeners.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.CipherOutputStream;

public final class EncryptedSharedPreferences implements SharedPreferences, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Underlying store; it only ever receives encrypted keys and prefixed encrypted string values.
     */
    private SharedPreferences delegate;
    private Context context;
    /**
     * Listeners registered on this wrapper, kept apart from the delegate's listener set and
     * notified with decrypted keys.
     */
    private ArrayList<OnSharedPreferenceChangeListener> listeners;
    /**
     * When StringUtils.isBlank reports this blank, getPreferencesName uses the fixed default store
     * name.
     */
    private static String sharedPreferencesName = null;
    /**
     * When non-null, resolveContext uses this instead of the caller's application context.
     */
    private static Context applicationContext = null;

    private EncryptedSharedPreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.delegate = preferences;
        // This registration is what feeds onSharedPreferenceChanged, so every wrapper built adds
        // one more listener to its delegate.
        this.delegate.registerOnSharedPreferenceChangeListener(this);
        this.listeners = new ArrayList();
    }

    public static EncryptedSharedPreferences getInstance(Context context) {
        // Opens the named store in private mode (0) from the resolved context; the platform hands
        // back a plain SharedPreferences, so each call builds a new wrapper.
        return wrap(context, resolveContext(context).getSharedPreferences(getPreferencesName(), 0));
    }

    public static EncryptedSharedPreferences wrap(Context context, SharedPreferences preferences) {
        // An existing wrapper is returned as is, so keys and values never go through the cipher
        // twice.
        if (preferences instanceof EncryptedSharedPreferences) {
            return (EncryptedSharedPreferences) preferences;
        }
        return new EncryptedSharedPreferences(context, preferences);
    }

    @Override // android.content.SharedPreferences
    public final boolean contains(String key) {
        // Lookups only hit if encrypting the same key yields the same stored key each time; every
        // read and write here uses flag false for that.
        return this.delegate.contains(StringCipher.encrypt(key, false));
    }

    @Override // android.content.SharedPreferences
    public final Editor edit() {
        // Each call returns a fresh editor with its own pending list; nothing reaches the delegate
        // until commit or apply.
        return new EncryptedEditor((byte) 0);
    }

    @Override // android.content.SharedPreferences
    public final Map<String, ?> getAll() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : this.delegate.getAll().entrySet()) {
            try {
                String actualKey = StringCipher.decrypt(entry.getKey(), false);
                String encodedValue = entry.getValue().toString();
                // The first character of the stored string selects the decoder; an empty value
                // throws here and the entry is skipped.
                switch (encodedValue.charAt(0)) {
                    case 'B':
                        result.put(actualKey, Boolean.valueOf(decodeBoolean(encodedValue).booleanValue()));
                        break;
                    case 'F':
                        result.put(actualKey, Float.valueOf(decodeFloat(encodedValue).floatValue()));
                        break;
                    case 'I':
                        result.put(actualKey, Integer.valueOf(decodeInt(encodedValue).intValue()));
                        break;
                    case 'L':
                        result.put(actualKey, Long.valueOf(decodeLong(encodedValue).longValue()));
                        break;
                    case 'S':
                        result.put(actualKey, decodeString(encodedValue));
                        break;
                    case 'Z':
                        result.put(actualKey, decodeStringSet(encodedValue));
                        break;
                    default:
                        throw new ClassCastException(String.format(Locale.ROOT, "Unrecognized prefix: %c", Character.valueOf(encodedValue.charAt(0))));
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override // android.content.SharedPreferences
    public final boolean getBoolean(String key, boolean defaultValue) {
        try {
            // A missing key makes getString return null, checkPrefix then throws on charAt, and
            // the default is returned; a value with another type's prefix throws
            // ClassCastException with the same result.
            return decodeBoolean(this.delegate.getString(StringCipher.encrypt(key, false), null)).booleanValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override // android.content.SharedPreferences
    public final float getFloat(String key, float fallback) {
        try {
            return decodeFloat(this.delegate.getString(StringCipher.encrypt(key, false), null)).floatValue();
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override // android.content.SharedPreferences
    public final int getInt(String key, int fallback) {
        try {
            return decodeInt(this.delegate.getString(StringCipher.encrypt(key, false), null)).intValue();
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override // android.content.SharedPreferences
    public final long getLong(String key, long fallback) {
        try {
            return decodeLong(this.delegate.getString(StringCipher.encrypt(key, false), null)).longValue();
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override // android.content.SharedPreferences
    public final String getString(String key, String defaultValue) {
        try {
            // decodeString returns null when decryption fails, so toString throws and the default
            // is returned.
            return decodeString(this.delegate.getString(StringCipher.encrypt(key, false), null)).toString();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override // android.content.SharedPreferences
    public final Set<String> getStringSet(String key, Set<String> fallback) {
        try {
            Set<String> decoded = decodeStringSet(this.delegate.getString(StringCipher.encrypt(key, false), null));
            // decodeStringSet returns null on a cipher or Base64 failure, which is mapped back to
            // the fallback here.
            return decoded != null ? decoded : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String str) {
        // The delegate reports the stored, encrypted key; decrypting it gives listeners the key
        // they originally wrote.
        String actualKey = StringCipher.decrypt(str, false);
        for (OnSharedPreferenceChangeListener listener : this.listeners) {
            listener.onSharedPreferenceChanged(this, actualKey);
        }
    }

    @Override // android.content.SharedPreferences
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Duplicates are not filtered: a listener added twice is called twice, and unregistering
        // removes only the first occurrence.
        this.listeners.add(listener);
    }

    @Override // android.content.SharedPreferences
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * One queued edit; a null value marks a removal.
     */
    static final class EditOperation {
        public final String key;
        public final Object value;

        public EditOperation(String key2, Object value2) {
            this.key = key2;
            this.value = value2;
        }
    }

    /**
     * Replays queued puts and removes in call order onto a delegate editor, so for a repeated key
     * the later operation is the one written.
     */
    final class EncryptedEditor implements SharedPreferences.Editor {
        private ArrayList<EditOperation> pending;
        /**
         * When set, the delegate editor is cleared before the pending operations are replayed.
         */
        private boolean clearRequested;

        private EncryptedEditor() {
            this.pending = new ArrayList<>();
        }

        /**
         * Called from edit() with a zero byte; it only hands over to the private constructor.
         */
        EncryptedEditor(byte b) {
            this();
        }

        @Override // android.content.SharedPreferences.Editor
        public final SharedPreferences.Editor putString(String key, String value) {
            // A null string is queued like a removal, because applyTo treats a null value as
            // remove.
            this.pending.add(new EditOperation(key, value));
            return this;
        }

        @Override // android.content.SharedPreferences.Editor
        public final SharedPreferences.Editor putStringSet(String key, Set<String> value) {
            this.pending.add(new EditOperation(key, value));
            return this;
        }

        @Override // android.content.SharedPreferences.Editor
        public final SharedPreferences.Editor putInt(String key, int value) {
            this.pending.add(new EditOperation(key, Integer.valueOf(value)));
            return this;
        }

        @Override // android.content.SharedPreferences.Editor
        public final SharedPreferences.Editor putLong(String key, long value) {
            this.pending.add(new EditOperation(key, Long.valueOf(value)));
            return this;
        }

        @Override // android.content.SharedPreferences.Editor
        public final SharedPreferences.Editor putFloat(String key, float value) {
            this.pending.add(new EditOperation(key, Float.valueOf(value)));
            return this;
        }

        @Override // android.content.SharedPreferences.Editor
        public final SharedPreferences.Editor putBoolean(String key, boolean value) {
            this.pending.add(new EditOperation(key, Boolean.valueOf(value)));
            return this;
        }

        @Override // android.content.SharedPreferences.Editor
        public final SharedPreferences.Editor remove(String key) {
            this.pending.add(new EditOperation(key, null));
            return this;
        }

        @Override // android.content.SharedPreferences.Editor
        public final SharedPreferences.Editor clear() {
            this.clearRequested = true;
            // Operations queued before clear() are discarded, while ones queued afterwards still
            // apply on top of the cleared store.
            this.pending.clear();
            return this;
        }

        @Override // android.content.SharedPreferences.Editor
        public final boolean commit() {
            // A fresh delegate editor is built on each call and pending is not emptied, so
            // committing the same editor twice replays the same operations.
            return applyTo(EncryptedSharedPreferences.this.delegate.edit()).commit();
        }

        private Editor applyTo(Editor target) {
            if (this.clearRequested) {
                target.clear();
            }
            Iterator<EditOperation> it = this.pending.iterator();
            while (it.hasNext()) {
                EditOperation operation = it.next();
                // Values are always written as prefixed strings, which is what the getters and
                // getAll expect to read back.
                if (operation.value != null) {
                    target.putString(StringCipher.encrypt(operation.key, false), EncryptedSharedPreferences.encodeValue(operation.value));
                } else {
                    target.remove(StringCipher.encrypt(operation.key, false));
                }
            }
            return target;
        }

        @Override // android.content.SharedPreferences.Editor
        public final void apply() {
            // Same translation as commit, but the delegate's apply writes to disk asynchronously
            // and reports no result.
            applyTo(EncryptedSharedPreferences.this.delegate.edit()).apply();
        }
    }

    private static Boolean decodeBoolean(String str) {
        // The prefix check sits outside the try, so a wrong type propagates to the caller, while a
        // decryption failure returns null. Boolean.valueOf yields false for any text other than
        // "true" (case ignored), so unexpected decrypted text reads as false rather than failing.
        checkPrefix(str, 'B');
        try {
            return Boolean.valueOf(StringCipher.decrypt(str.substring(1), false));
        } catch (Exception e) {
            return null;
        }
    }

    private static synchronized String getPreferencesName() {
        String str;
        synchronized (EncryptedSharedPreferences.class) {
            // The static synchronized method and the inner block both lock the class while the
            // configured name is read.
            if (StringUtils.isBlank(sharedPreferencesName)) {
                str = "com.norletor.kapp.private";
            } else {
                str = sharedPreferencesName;
            }
        }
        return str;
    }

    // Each stored value starts with a one-letter type prefix
    private static String encodeValue(Object obj) {
        if (obj instanceof Boolean) {
            return "B" + StringCipher.encrypt(Boolean.toString(((Boolean) obj).booleanValue()), false);
        } else if (obj instanceof Integer) {
            return "I" + StringCipher.encrypt(Integer.toString(((Integer) obj).intValue()), false);
        } else if ((obj instanceof Float) || (obj instanceof Double)) {
            return "F" + StringCipher.encrypt(Float.toString(((Number) obj).floatValue()), false);
        } else if (obj instanceof Long) {
            return "L" + StringCipher.encrypt(Long.toString(((Long) obj).longValue()), false);
        } else if (obj instanceof Set) {
            return encodeStringSet((Set) obj);
        } else {
            // Strings and any other type fall through to 'S' via toString; applyTo never passes
            // null here because null values are routed to remove.
            return "S" + StringCipher.encrypt(obj.toString(), false);
        }
    }

    // Set entries are written zero-terminated through the cipher, then Base64-encoded
    private static String encodeStringSet(Set<?> set) {
        Charset charset = Utf8Codec.UTF8;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            CipherOutputStream cipherOutputStream = new CipherOutputStream(baos, StringCipher.createCipher(1, false));
            try {
                for (Object item : set) {
                    cipherOutputStream.write(item.toString().getBytes(charset));
                    // The zero byte ends each entry and decodeStringSet splits on it, so an entry
                    // containing a NUL character comes back as two entries.
                    cipherOutputStream.write(0);
                }
            } finally {
                // Closing the cipher stream writes its final block into baos, which must happen
                // before toByteArray reads it.
                cipherOutputStream.close();
            }
        } catch (Exception e) {
        }
        // Base64 flag 2 is NO_WRAP, which keeps the stored value on a single line.
        return "Z" + Base64.encodeToString(baos.toByteArray(), 2);
    }

    private static void checkPrefix(String input, char expected) {
        // A null input throws NullPointerException and an empty one
        // StringIndexOutOfBoundsException before any comparison; the public getters catch both and
        // return their defaults.
        char actual = input.charAt(0);
        if (!(expected == actual)) {
            throw new ClassCastException(String.format(Locale.ROOT, "Expected prefix: %c; actual: %c", Character.valueOf(expected), Character.valueOf(actual)));
        }
    }

    private static synchronized Context resolveContext(Context context) {
        // The static applicationContext takes precedence when set; otherwise the store is opened
        // from the caller's application context rather than from the caller itself.
        Context context2 = applicationContext != null ? applicationContext : context.getApplicationContext();
        return context2;
    }

    private static Integer decodeInt(String value) {
        checkPrefix(value, 'I');
        try {
            return Integer.valueOf(StringCipher.decrypt(value.substring(1), false));
        } catch (Exception e) {
            return null;
        }
    }

    private static Float decodeFloat(String value) {
        checkPrefix(value, 'F');
        try {
            return Float.valueOf(StringCipher.decrypt(value.substring(1), false));
        } catch (Exception e) {
            return null;
        }
    }

    private static Long decodeLong(String value) {
        checkPrefix(value, 'L');
        try {
            return Long.valueOf(StringCipher.decrypt(value.substring(1), false));
        } catch (Exception e) {
            return null;
        }
    }

    private static String decodeString(String value) {
        checkPrefix(value, 'S');
        try {
            return StringCipher.decrypt(value.substring(1), false);
        } catch (Exception e) {
            return null;
        }
    }

    private static Set<String> decodeStringSet(String value) {
        checkPrefix(value, 'Z');
        try {
            // Base64 flag 0 is DEFAULT, which also accepts the NO_WRAP text written by
            // encodeStringSet.
            byte[] bytes = StringCipher.createCipher(2, false).doFinal(Base64.decode(value.substring(1), 0));
            Charset charset = Utf8Codec.UTF8;
            Set<String> result = new HashSet<>();
            boolean hasEmptyEntry = false;
            int start = 0;
            // Scans zero-terminated runs. For the bytes 'a','b',0,0 the first pass reads "ab"
            // (length 2, start moves to 3) and the second finds length 0 at index 3, marking an
            // empty entry. An empty set encrypts to zero bytes, so the loop never runs and an
            // empty set is returned.
            while (start < bytes.length) {
                int length = 0;
                while (length + start < bytes.length && bytes[length + start] != 0) {
                    length++;
                }
                if (length > 0) {
                    result.add(charset.decode(ByteBuffer.wrap(bytes, start, length)).toString());
                } else {
                    hasEmptyEntry = true;
                }
                // Adding 1 skips the terminator; a final entry with no trailing zero still ends
                // the loop, because start then passes bytes.length.
                start += length + 1;
            }
            if (hasEmptyEntry) {
                // The empty string is added once at the end, however many empty runs were seen.
                result.add("");
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
