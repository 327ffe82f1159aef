/*
 * Checks the pure helpers that the other tests rely on: phone normalisation in Utils, balance and
 * fee arithmetic, the MD5 hex digest, and Card's missile weights and cutter rule.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on: phone numbers, fees, digests and card weights. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void phoneNumbersAreNormalisedOrRefused() {
        // The country code 256 becomes a leading 0 and the spaces are dropped.
        assertEquals("0771234567", Utils.validatePhoneNumber("256 771 234 567"));
        // Nine digits get a leading 0, giving ten.
        assertEquals("0391234567", Utils.validatePhoneNumber("391234567"));
        // Refused, though it has ten digits like the accepted numbers.
        assertNull(Utils.validatePhoneNumber("0721234567"));
        assertNull(Utils.validatePhoneNumber("07712345"));
        assertNull(Utils.validatePhoneNumber(null));
    }

    @Test
    public void feesAddFivePercentButAFlatFeeOnTwoHundred() {
        // Worked numbers: at 200 the fee is 25, not the 10 that 5 % would give, so 225 is
        // required.
        assertEquals(225, Utils.getRequiredBalance(200));
        assertEquals(25, Utils.getServiceFees(200));
        // At 1000 the fee is 5 %: 50, for 1050 required.
        assertEquals(1050, Utils.getRequiredBalance(1000));
        assertEquals(50, Utils.getServiceFees(1000));
    }

    @Test
    public void md5GivesTwoHexDigitsPerByte() {
        // Sixteen bytes give 32 lowercase hex characters, with the leading zero of the first byte
        // kept.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.md5("a"));
    }

    @Test
    public void onlyTwosThreesAndJokersAreMissiles() {
        // A two weighs 2, a three weighs 3, a joker 5, and any other card (the ace here) 0.
        assertEquals(2, Card.SPADE_TWO.getMissileWeight());
        assertEquals(3, Card.HEART_THREE.getMissileWeight());
        assertEquals(5, Card.RED_JOKER.getMissileWeight());
        assertEquals(0, Card.CLUB_ACE.getMissileWeight());
        assertTrue(Card.CLUB_FOUR.isValidCutter());
        assertFalse(Card.CLUB_SEVEN.isValidCutter());
    }
}
