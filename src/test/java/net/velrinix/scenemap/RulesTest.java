/*
 * Checks the pure rules behind input checks, display text, free tries and pay amounts, calling the
 * helpers directly instead of through screens. Each test feeds edge values such as null, one
 * character too few or too many, or a wrong leading digit, and asserts the exact result.
 */
package net.velrinix.scenemap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

import java.util.Arrays;

import net.velrinix.scenemap.adapter.PayListAdapter;
import net.velrinix.scenemap.model.ConfigResp;
import net.velrinix.scenemap.utils.CommonUtils;
import net.velrinix.scenemap.utils.StringUtils;

public class RulesTest extends AppTestBase {

    @Test
    public void mobileNumbersAreElevenDigitsFromOneThenThreeToNine() {
        assertTrue(StringUtils.isMobileNumber("13800138000"));
        assertTrue(StringUtils.isMobileNumber("19912345678"));
        // The second digit must be 3 to 9, so a 2 there fails even though the length is eleven.
        assertFalse(StringUtils.isMobileNumber("12800138000"));
        assertFalse(StringUtils.isMobileNumber("23800138000"));
        assertFalse(StringUtils.isMobileNumber("1380013800"));
        assertFalse(StringUtils.isMobileNumber("138001380001"));
        assertFalse(StringUtils.isMobileNumber("1380013800a"));
        assertFalse(StringUtils.isMobileNumber(null));
    }

    @Test
    public void passwordsNeedEightToTwentyWithALetterAndADigit() {
        assertTrue(StringUtils.validePassword("abcd1234"));
        assertTrue(StringUtils.validePassword("a1234567890123456789"));
        assertFalse(StringUtils.validePassword("abc1234"));
        assertFalse(StringUtils.validePassword("a12345678901234567890"));
        assertFalse(StringUtils.validePassword("abcdefgh"));
        assertFalse(StringUtils.validePassword("12345678"));
        assertFalse(StringUtils.validePassword(null));
    }

    @Test
    public void phonesShowLocallyAndNicknamesFallBackToAHiddenNumber() {
        // A "+86-" prefix is removed, and a number without it comes back unchanged.
        assertEquals("13800138000", StringUtils.localPhone("+86-13800138000"));
        assertEquals("13800138000", StringUtils.localPhone("13800138000"));
        assertNull(StringUtils.localPhone(null));
        assertEquals("小明", StringUtils.userNickName("小明", "+86-13800138000"));
        assertEquals("138****8000", StringUtils.userNickName(null, "+86-13800138000"));
        // A blank nickname counts as missing, so the masked number is shown, as with null.
        assertEquals("138****8000", StringUtils.userNickName(" ", "13800138000"));
    }

    @Test
    public void coordinatesFallBackWhenMissingOrNotANumber() {
        assertEquals(39.914409, CommonUtils.convertToDouble("39.914409", 0.0), 0);
        assertEquals(0.0, CommonUtils.convertToDouble(null, 0.0), 0);
        // A string that does not parse gives back the caller's default rather than throwing.
        assertEquals(1.5, CommonUtils.convertToDouble("abc", 1.5), 0);
    }

    @Test
    public void freeTriesCountEachGatedUseButNotAVipOne() {
        assertEquals(0, CommonUtils.getFreeCount());
        assertEquals(1, CommonUtils.getFreeCount());
        BaseApplication.config = new ConfigResp.Config();
        BaseApplication.config.vip = 1;
        assertEquals(2, CommonUtils.getFreeCount());
        assertEquals(2, CommonUtils.getFreeCount());
        BaseApplication.config = null;
        assertEquals(2, CommonUtils.getFreeCount());
        assertEquals(3, CommonUtils.getFreeCount());
    }

    @Test
    public void weChatHelpersMakePngThumbsAndUniqueTransactions() {
        Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        byte[] png = CommonUtils.bmpToByteArray(thumb, true);
        // The bytes start with the standard PNG signature, so the bitmap was compressed as PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // Passing true recycles the source bitmap after it is encoded; false leaves it usable.
        assertTrue(thumb.isRecycled());
        Bitmap kept = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        CommonUtils.bmpToByteArray(kept, false);
        assertFalse(kept.isRecycled());

        String first = CommonUtils.buildTransaction("webpage");
        assertTrue(first.startsWith("webpage"));
        // Two calls with the same prefix give different strings.
        assertNotEquals(first, CommonUtils.buildTransaction("webpage"));
    }

    @Test
    public void payAmountsDivideWithHalfUpRoundingAndRefuseANegativeScale() {
        assertEquals(38.0, PayListAdapter.div(3800, 100, 2), 0);
        // 1/8 = 0.125, which rounds half up to 0.13 at scale 2; 2/3 = 0.666… becomes 0.67.
        assertEquals(0.13, PayListAdapter.div(1, 8, 2), 0);
        assertEquals(0.67, PayListAdapter.div(2, 3, 2), 0);
        assertThrows(IllegalArgumentException.class, () -> PayListAdapter.div(1, 3, -1));
    }
}
