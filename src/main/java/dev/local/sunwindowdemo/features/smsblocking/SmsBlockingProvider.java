/*
 * Runs a bridge built only on ContentProvider.call. It lets this app, the system uid or the
 * platform phone process read the SMS blocking config and store blocked-message records. Only the
 * system uid or the phone process may also pull a snapshot of normalized contact numbers and
 * report backend status. Each call checks the caller uid before it dispatches on the method name,
 * either to SmsBlockingStore or to a contacts query. All row-based provider operations throw.
 */
package dev.local.sunwindowdemo.features.smsblocking;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.provider.ContactsContract;

import dev.local.sunwindowdemo.features.callblocking.CallBlockingRules;

import java.util.HashSet;

public final class SmsBlockingProvider extends ContentProvider {
    /**
     * CONFIG parses to the same URI as SmsBlockingStore.CONFIG_URI, which hard-codes this
     * authority, so the two strings must change together.
     */
    public static final String AUTHORITY = "dev.nativecomplements.module.smsblocking";
    public static final Uri CONFIG = Uri.parse("content://" + AUTHORITY + "/config");
    /**
     * A caller with this uid passes both the general gate and the narrower per-method gates.
     */
    private static final int SYSTEM_UID = 1000;

    @Override
    public boolean onCreate() {
        // There is no state to prepare, because every call reads preferences fresh through
        // SmsBlockingStore.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The uid is read before any clearCallingIdentity, so it names the remote caller. The
        // later per-method checks reuse this value.
        int uid = Binder.getCallingUid();
        // This gate applies to every method. phone() is only reached when the caller is neither
        // this app nor the system uid, which skips its package lookup in the common cases.
        if (uid != getContext().getApplicationInfo().uid
                && uid != SYSTEM_UID
                && !phone(uid)) {
            throw new SecurityException("sms blocking bridge");
        }
        // A null method makes the String switch throw NullPointerException before any case runs.
        switch (method) {
            case "read":
                return SmsBlockingStore.readConfig(getContext());
            case "record":
                if (extras == null) {
                    throw new IllegalArgumentException("record");
                }
                Bundle result = new Bundle();
                // "stored" is true only when recordBlocked built the record and commit reported
                // success.
                result.putBoolean("stored", SmsBlockingStore.recordBlocked(getContext(), extras));
                return result;
            case "contacts":
                // This check is narrower than the one above: this app's own uid is excluded, so
                // only system or phone callers receive contact numbers.
                if (uid != SYSTEM_UID && !phone(uid)) {
                    throw new SecurityException("phone contacts snapshot");
                }
                return contacts(getContext());
            case "backend":
                if (uid != SYSTEM_UID && !phone(uid)) {
                    throw new SecurityException("phone backend");
                }
                // arg carries the version. Both null extras and a missing "error" extra are
                // recorded as "".
                SmsBlockingStore.updateBackend(
                        getContext(),
                        arg,
                        extras != null ? extras.getString("error", "") : ""
                );
                return Bundle.EMPTY;
            default:
                // Unknown method names throw instead of returning null.
                throw new IllegalArgumentException("method");
        }
    }

    /**
     * Answers "contacts" for this provider and for CallBlockingProvider: the normalized numbers of
     * the system contacts, or a bundle without them when none can be given.
     */
    public static Bundle contacts(Context context) {
        Bundle contacts = new Bundle();
        // Without READ_CONTACTS the caller gets a bundle with neither "numbers" nor
        // "permission_uid", the same shape as the overflow answer.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return contacts;
        }
        // The query runs under this app's identity, so it depends on this app's contacts
        // grant and not on the caller's. The finally block restores the caller identity on
        // every exit, including the early returns inside the try.
        long identity = Binder.clearCallingIdentity();
        // Numbers that normalize to the same string are counted once toward the limit
        // below.
        HashSet<String> numbers = new HashSet<>();
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                null,
                null,
                null
        )) {
            if (cursor == null) {
                return contacts;
            }
            while (cursor.moveToNext()) {
                String number = CallBlockingRules.normalizeNumber(cursor.getString(0));
                // Entries that normalize to an empty string are left out of the snapshot.
                if (!number.isEmpty()) {
                    numbers.add(number);
                }
                // Too many contacts: answer without a snapshot instead of a partial one.
                if (numbers.size() > 4_000) {
                    return contacts;
                }
            }
            // permission_uid appears only on a complete snapshot. That lets a receiver
            // tell "no snapshot" apart from a real empty list, where this key is present
            // and "numbers" has length zero.
            contacts.putInt("permission_uid", context.getApplicationInfo().uid);
            contacts.putStringArray("numbers", numbers.toArray(new String[0]));
            return contacts;
        } catch (RuntimeException ignored) {
            // Any runtime failure during the query or normalization returns the shared
            // empty Bundle, which again lacks permission_uid.
            return Bundle.EMPTY;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    private boolean phone(int uid) {
        // A uid from another user is rejected before any package lookup.
        if (!UserHandle.getUserHandleForUid(uid).equals(Process.myUserHandle())) {
            return false;
        }
        try {
            ApplicationInfo info = getContext().getPackageManager()
                    .getApplicationInfo("com.android.phone", 0);
            // The caller must have the exact uid of the installed com.android.phone package, and
            // that package must be a system or updated-system app. A missing package lands in the
            // catch and returns false.
            return info.uid == uid
                    && (info.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Only call() is served, so this authority exposes no rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
