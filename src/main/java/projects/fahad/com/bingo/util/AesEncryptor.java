/*
 * Encrypts text with AES in CBC mode with PKCS5 padding, using a key and IV held in the class, and
 * returns raw bytes that toHex can turn into a lowercase hex string.
 */
package projects.fahad.com.bingo.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesEncryptor {

    private Cipher cipher;
    private String keyText = "REPLACE_WITH_KEY";
    private String ivText = "bingoKeyyeKognib";
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    public AesEncryptor() {
        // Both are built from the strings' bytes in the platform default encoding; AES accepts
        // only 16, 24 or 32 key bytes, so a key of another length makes encrypt fail.
        ivSpec = new IvParameterSpec(ivText.getBytes());
        keySpec = new SecretKeySpec(keyText.getBytes(), "AES");
        try {
            // If getInstance fails, cipher stays null and every encrypt call ends in an exception.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        StringBuilder result = new StringBuilder();
        for (byte aBuf : buf) {
            // Bytes below 16 get a leading zero so every byte is two characters, e.g. 0x0A becomes
            // "0a", not "a".
            if ((aBuf & 0xFF) < 16) {
                result.append("0").append(Integer.toHexString(aBuf & 0xFF));
            } else {
                result.append(Integer.toHexString(aBuf & 0xFF));
            }
        }
        return result.toString();
    }

    public final byte[] encrypt(String text) throws Exception {
        if(text == null || text.length() == 0)
            throw new Exception("Empty String");

        try {
            // Re-initialising on each call resets the cipher, so the same text always yields the
            // same bytes.
            cipher.init(Cipher.ENCRYPT_MODE,keySpec,ivSpec);
            return (cipher.doFinal(text.getBytes("UTF-8")));
        }catch (Exception e)
        {
            throw new Exception("Encrypt: " + e.getMessage());
        }
    }

}
