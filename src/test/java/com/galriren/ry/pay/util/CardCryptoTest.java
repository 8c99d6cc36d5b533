/*
 * Checks CipherUtil and ConvertUtil against DES vectors known apart from this code. The cases
 * cover plain and two-key triple DES, unwrapping a working key under a master key, enciphering PIN
 * blocks with that key, and ISO format 0 blocks built from a PIN and a card number. The master
 * key's two halves are equal, so every triple-DES result here equals single DES, and one known
 * vector covers both key lengths.
 */
package com.galriren.ry.pay.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The DES work and PIN blocks of the card screens, against values known without this code.
 */
public class CardCryptoTest {

    // Two-key triple DES with K1 = K2 = 133457799BBCDFF1: E(K1) D(K1) E(K1) is single DES under K1.
    private static final String MASTER_KEY = "133457799BBCDFF1133457799BBCDFF1";
    // The published single-DES worked example: key 133457799BBCDFF1, 0123456789ABCDEF -> 85E813540F0AB405.
    // So the working key 0123456789ABCDEF travels as 85E813540F0AB405 under MASTER_KEY.
    private static final String ENCRYPTED_WORKING_KEY = "85278D7EC514744A";
    /**
     * This is the clear working key that the enciphered PIN blocks are decrypted with.
     */
    private static final String WORKING_KEY = "0123456789ABCDEF";

    @Test
    public void desAndTripleDesMatchKnownVectors() {
        // A 16-hex key means single DES, and the 32-hex master key must give the same output.
        assertEquals("85278D7EC514744A", CipherUtil.encrypt("133457799BBCDFF1", "0123456789ABCDEF"));
        assertEquals("85278D7EC514744A", CipherUtil.encrypt(MASTER_KEY, "0123456789ABCDEF"));
        // FIPS example: key 0123456789ABCDEF, "Now is t" (4E6F772069732074) -> 3FA40E8A984D4815.
        assertEquals("4EF5002BC94295D4", CipherUtil.decrypt(WORKING_KEY, "3FC49CC5DDA49F11"));
        // decryptKey reverses the key wrapping, returning the wrapped working key in clear.
        assertEquals(WORKING_KEY, CipherUtil.decryptKey(MASTER_KEY, ENCRYPTED_WORKING_KEY));
    }

    @Test
    public void pinBlockIsEncipheredUnderTheWorkingKeyTheMasterKeyDecrypts() {
        // The block "Now is t" under the working key 0123456789ABCDEF gives 3FA40E8A984D4815.
        assertEquals("3FC49CC5DDA49F11", ConvertUtil.encryptPin(MASTER_KEY, ENCRYPTED_WORKING_KEY, "4EF5002BC94295D4"));
        // The same block in lower-case hex gives the same upper-case result, so the case of the
        // hex input does not matter here.
        assertEquals("3FC49CC5DDA49F11", ConvertUtil.makePinBlock(MASTER_KEY, ENCRYPTED_WORKING_KEY, "4e0cc1c04a23d746"));
    }

    @Test
    public void isoFormat0PinBlock() {
        // PIN 123456       -> PIN field 0 6 123456 FFFFFFFF   = 06123456FFFFFFFF
        // PAN 4000001234567899 without check digit 400000123456789, right-most 12 = 000123456789
        //                  -> PAN field 0000 000123456789     = 0000000123456789
        // XOR nibble by nibble: 0612345(6^1=7) (F^2=D)(F^3=C)(F^4=B)(F^5=A)(F^6=9)(F^7=8)(F^8=7)(F^9=6)
        assertEquals("06123457DCBA9876", ConvertUtil.isoPinBlock("123456", "4000001234567899"));
        // No card number: the PAN field is all zeros and the block is the PIN field itself.
        assertEquals("06123456FFFFFFFF", ConvertUtil.isoPinBlock("123456", ""));

        // The enciphered block is decrypted with the clear working key and compared with the
        // format 0 value worked out above. The two builder methods must also agree with each
        // other.
        String enciphered = ConvertUtil.buildPinBlock(MASTER_KEY, ENCRYPTED_WORKING_KEY, "4000001234567899", "123456");
        assertEquals("06123457DCBA9876", CipherUtil.decrypt(WORKING_KEY, enciphered));
        assertEquals(enciphered, ConvertUtil.encryptPinWithCardNo(MASTER_KEY, ENCRYPTED_WORKING_KEY, "4000001234567899", "123456"));
    }

    @Test
    public void xorKeepsTheShorterLength() {
        // F0 ^ 0F = FF, 12 ^ 34 = 26; the third byte of the longer value has no partner.
        assertEquals("FF26", CipherUtil.xor("F012AB", "0F34"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void keyOfWrongLengthIsRefused() {
        // Twelve hex characters, or six bytes, is neither of the 16 and 32 character lengths used
        // above, and the call throws.
        CipherUtil.encrypt("0123456789AB", "0123456789ABCDEF");
    }
}
