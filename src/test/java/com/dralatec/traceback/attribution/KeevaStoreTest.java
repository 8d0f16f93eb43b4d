/*
 * Checks two things about KeevaStore. Stored values are encrypted under the pair of client name
 * and secret, so a store opened with either one changed reads null for the same key. Plain-key
 * queries match the key prefix before a trailing pattern character, where '%' and '*' both work.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeevaStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void valuesAreEncryptedUnderTheClientSecret() {
        // The non-ASCII characters check that multi-byte text comes back whole after encryption
        // and decryption.
        new KeevaStore(app, "client", "secret").storePlain("k", "value \u00e9\u4e2d");

        assertEquals("value \u00e9\u4e2d", new KeevaStore(app, "client", "secret").getPlain("k"));
        // Same file, other key: the stored text is not the value.
        assertNull(new KeevaStore(app, "client", "other secret").getPlain("k"));
        assertNull(new KeevaStore(app, "other client", "secret").getPlain("k"));
    }

    @Test
    public void queriesMatchTheKeyPrefixBeforeThePatternChar() {
        KeevaStore store = new KeevaStore(app, "client", "secret");
        store.storePlain("q.a", "1");
        store.storePlain("q.b", "2");
        store.storePlain("q", "3");
        store.storePlain("other.q.c", "4");

        // "q" lacks the dot and "other.q.c" does not start with "q.", so only q.a and q.b match.
        HashMap<String, String> all = store.queryNonEncrypted("q.%");
        assertEquals(2, all.size());
        assertEquals("1", all.get("q.a"));
        assertEquals("2", all.get("q.b"));
        assertEquals(2, store.countNonEncryptedKeys("q.*"));
        // The limit caps the result at one entry even though two keys match.
        assertEquals(1, store.queryNonEncryptedLimit("q.%", 1).size());

        store.removePlain("q.a");
        assertEquals(1, store.countNonEncryptedKeys("q.%"));
    }
}
