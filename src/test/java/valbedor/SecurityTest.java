/*
 * Unit tests for signing between a merchant and a gateway that share one private key. Before each
 * test, a key is built for a fixed merchant id from a key resource and handed to both a SecureLink
 * acting as merchant and a ValbeDor acting as gateway. The merchant's request signatures are
 * checked by the gateway, and the gateway's response signatures, which include a status, are
 * checked by the merchant.
 */
package valbedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

public class SecurityTest {
    private static final String MER_ID = "808080001000157";
    private static final String KEY_FILE = "/valbedor/MerPrk.key";

    private PrivateKey key;
    private SecureLink merchant;
    private ValbeDor gateway;

    /**
     * Runs before every test, so each test gets its own key and endpoints; the assertion fails the
     * test early if the key cannot be built.
     */
    @Before
    public void buildKey() {
        key = new PrivateKey();
        assertTrue(key.buildKey(MER_ID, 0, KEY_FILE));
        merchant = new SecureLink(key);
        gateway = new ValbeDor(key);
    }

    /**
     * Fixes every field except the order id, so tests can vary that one field or compare against
     * this exact signature.
     */
    private String signRequest(String ordId) {
        return merchant.signOrder(MER_ID, ordId, "111111111111", "111", "20081112", "0001");
    }

    @Test
    public void buildKeyRefusesWrongIdShortKeyOrMissingFile() {
        PrivateKey other = new PrivateKey();
        // The four calls reject a merchant id one digit short, an id differing in its last digit,
        // the Short.key resource and a missing resource.
        assertFalse(other.buildKey("80808000100015", 0, KEY_FILE));
        assertFalse(other.buildKey("808080001000158", 0, KEY_FILE));
        assertFalse(other.buildKey(MER_ID, 0, "/valbedor/Short.key"));
        assertFalse(other.buildKey(MER_ID, 0, "/valbedor/Missing.key"));
    }

    @Test
    public void signOrderGivesHexAndItsReverse() {
        String checkValue = signRequest("8080800010001571");
        // The value must be 256 uppercase hex digits whose last 128 are the first 128 reversed.
        assertTrue(checkValue.matches("[0-9A-F]{256}"));
        assertEquals(new StringBuffer(checkValue.substring(0, 128)).reverse().toString(),
                checkValue.substring(128));
        assertNotEquals(checkValue, signRequest("8080800010001572"));
    }

    @Test
    public void verifyTransRequestChecksTheSignedFields() {
        String checkValue = signRequest("8080800010001571");
        assertTrue(gateway.verifyTransRequest(MER_ID, "8080800010001571", "111111111111", "111",
                "20081112", "0001", checkValue));
        assertFalse(gateway.verifyTransRequest(MER_ID, "8080800010001571", "111111111112", "111",
                "20081112", "0001", checkValue));
        // A null check value must return false rather than throw.
        assertFalse(gateway.verifyTransRequest(MER_ID, "8080800010001571", "111111111111", "111",
                "20081112", "0001", null));
    }

    @Test
    public void responseSignedWithStatusVerifiesOnlyForThatStatus() {
        String retCheckValue = gateway.signOrder(MER_ID, "8080800010001571", "111111111111", "111",
                "20081112", "0001", "0001");
        assertTrue(merchant.verifyTransResponse(MER_ID, "8080800010001571", "111111111111", "111",
                "20081112", "0001", "0001", retCheckValue));
        // The response signature covers the status, so verifying "0002" against a value signed for
        // "0001" fails.
        assertFalse(merchant.verifyTransResponse(MER_ID, "8080800010001571", "111111111111", "111",
                "20081112", "0001", "0002", retCheckValue));
    }

    @Test
    public void mainRunsEveryJob() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            PrivateKey.main(new String[0]);
        } finally {
            // Restoring in finally keeps System.out intact for later tests even if main throws.
            System.setOut(stdout);
        }
        // The pattern \R matches any line break, so the comparison does not depend on the
        // platform's line ending.
        String[] lines = out.toString().trim().split("\\R");
        assertArrayEquals(new String[] {"256", signRequest("8080800010001571"), "true", "256", "true"},
                lines);
    }
}
