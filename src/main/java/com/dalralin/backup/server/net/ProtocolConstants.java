/*
 * Holds protocol constants and static validators for them. FLAG_FALSE and FLAG_TRUE form a
 * two-valued flag that checkFlag, isValidFlag and isFlagValue accept, and checkLevel accepts
 * levels 1 through 9. Each check method throws InvalidArgumentException with a message from
 * STRINGS, and the matching isValid method turns that into a boolean by catching it.
 * checkFlagMatches also ties a true flag to the mode of a KeyBlock.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.KeyBlock;

/**
 * Abstract, with only static members, so callers use it through the class name and never create an
 * instance.
 */
public abstract class ProtocolConstants {

    /**
     * Only these two values pass the flag checks; any other int, such as 2 or -1, is rejected.
     */
    public static final int FLAG_FALSE = 0;
    public static final int FLAG_TRUE = 1;

    /**
     * Both constants hold the same value, so a comparison against one also matches the other, and
     * the two cannot be told apart at run time.
     */
    public static final int CODE_65568_A = 65568;
    public static final int CODE_65568_B = 65568;
    /**
     * Each name restates its value. These values exceed Integer.MAX_VALUE (2147483647), so they
     * are declared long with the L suffix; narrowing one to int needs an explicit cast and does
     * not keep the value.
     */
    public static final long CODE_3790071280 = 3790071280L;
    public static final long CODE_3790071281 = 3790071281L;
    public static final long CODE_3790071283 = 3790071283L;
    public static final long CODE_3790071284 = 3790071284L;
    public static final long CODE_3790071285 = 3790071285L;
    public static final long CODE_3790071286 = 3790071286L;
    public static final long CODE_3790071287 = 3790071287L;
    public static final long CODE_3790071288 = 3790071288L;
    public static final long CODE_3790071289 = 3790071289L;
    public static final long CODE_3790071290 = 3790071290L;
    public static final long CODE_3790071294 = 3790071294L;
    public static final long CODE_3790071295 = 3790071295L;
    public static final long CODE_3790071296 = 3790071296L;
    public static final long CODE_3790071297 = 3790071297L;
    public static final long CODE_3790071298 = 3790071298L;
    public static final long CODE_3790071299 = 3790071299L;
    public static final long CODE_3790071300 = 3790071300L;
    public static final long CODE_3790071301 = 3790071301L;
    public static final long CODE_3790071302 = 3790071302L;
    public static final long CODE_3790071303 = 3790071303L;
    public static final long CODE_3790071304 = 3790071304L;
    public static final long CODE_3790071305 = 3790071305L;
    public static final long CODE_3790071306 = 3790071306L;
    public static final long CODE_3790071307 = 3790071307L;
    public static final long CODE_3790071308 = 3790071308L;
    public static final long CODE_3790071309 = 3790071309L;
    public static final long CODE_3790071310 = 3790071310L;
    public static final long CODE_3790071311 = 3790071311L;
    public static final long CODE_3790071312 = 3790071312L;
    public static final long CODE_3790071313 = 3790071313L;
    public static final long CODE_3790071358 = 3790071358L;
    public static final long CODE_3790071359 = 3790071359L;
    public static final long CODE_3790071534 = 3790071534L;
    public static final long CODE_3790071535 = 3790071535L;
    public static final long CODE_3790071536 = 3790071536L;
    public static final long CODE_3790071537 = 3790071537L;
    public static final long CODE_3790071538 = 3790071538L;
    public static final long CODE_3790071539 = 3790071539L;
    public static final long CODE_3790071540 = 3790071540L;
    public static final long CODE_3790072046 = 3790072046L;
    public static final long CODE_3790072047 = 3790072047L;
    public static final long CODE_3790072048 = 3790072048L;
    public static final long CODE_3790072049 = 3790072049L;
    public static final long CODE_3790072050 = 3790072050L;
    public static final long CODE_3790072051 = 3790072051L;
    public static final long CODE_3790072052 = 3790072052L;
    public static final long CODE_3790072053 = 3790072053L;
    public static final long CODE_3790072126 = 3790072126L;
    public static final long CODE_3790072127 = 3790072127L;
    public static final long CODE_3790072128 = 3790072128L;
    public static final long CODE_3790072129 = 3790072129L;
    public static final long CODE_3790072130 = 3790072130L;
    public static final long CODE_3790072131 = 3790072131L;
    public static final long CODE_3790072132 = 3790072132L;
    /**
     * The value drops here below the line before it, so declaration order is not numeric order;
     * don't treat neighbouring constants as a sorted range.
     */
    public static final long CODE_3790071678 = 3790071678L;
    public static final long CODE_3790071679 = 3790071679L;
    /**
     * 3790071695 sits between 3790071679 and 3790071681, which is again out of numeric order.
     */
    public static final long CODE_3790071695 = 3790071695L;
    public static final long CODE_3790071681 = 3790071681L;
    public static final long CODE_3790072558 = 3790072558L;
    public static final long CODE_3790072559 = 3790072559L;
    public static final long CODE_3790072560 = 3790072560L;
    public static final long CODE_3790072561 = 3790072561L;
    public static final long CODE_3790072814 = 3790072814L;
    public static final long CODE_3790073070 = 3790073070L;
    public static final long CODE_3790073071 = 3790073071L;
    public static final long CODE_3790073072 = 3790073072L;
    public static final long CODE_3790073073 = 3790073073L;
    /**
     * The values fall back from 3790073073 to 3790073058 here.
     */
    public static final long CODE_3790073058 = 3790073058L;
    public static final long CODE_3790073059 = 3790073059L;
    public static final long CODE_3790073060 = 3790073060L;
    public static final long CODE_3790073086 = 3790073086L;
    public static final long CODE_3790073087 = 3790073087L;
    /**
     * The values fall back below the previous group again, from 3790073087 to 3790072832.
     */
    public static final long CODE_3790072832 = 3790072832L;
    public static final long CODE_3790072833 = 3790072833L;
    public static final long CODE_3790072834 = 3790072834L;
    public static final long CODE_3790072835 = 3790072835L;
    public static final long CODE_3790072836 = 3790072836L;
    public static final long CODE_3790073326 = 3790073326L;
    public static final long CODE_3790073327 = 3790073327L;
    public static final long CODE_3790073328 = 3790073328L;
    public static final long CODE_3790073329 = 3790073329L;
    public static final long CODE_3790073330 = 3790073330L;
    public static final long CODE_3790073331 = 3790073331L;
    public static final long CODE_3790073332 = 3790073332L;
    public static final long CODE_3790073333 = 3790073333L;
    public static final long CODE_3790073334 = 3790073334L;
    public static final long CODE_3790073335 = 3790073335L;
    public static final long CODE_3790073336 = 3790073336L;
    public static final long CODE_3790073337 = 3790073337L;
    public static final long CODE_3790073582 = 3790073582L;
    public static final long CODE_3790073583 = 3790073583L;
    public static final long CODE_3790073584 = 3790073584L;
    public static final long CODE_3790073585 = 3790073585L;
    public static final long CODE_3790073838 = 3790073838L;
    public static final long CODE_3790073839 = 3790073839L;
    public static final long CODE_3790073840 = 3790073840L;
    public static final long CODE_3790073841 = 3790073841L;
    public static final long CODE_3790074094 = 3790074094L;
    public static final long CODE_3790074350 = 3790074350L;
    public static final long CODE_3790074351 = 3790074351L;
    public static final long CODE_3790074352 = 3790074352L;
    public static final long CODE_3790074353 = 3790074353L;
    public static final long CODE_3790074453 = 3790074453L;
    public static final long CODE_3790074454 = 3790074454L;
    /**
     * Index 0 is shared by checkFlag and checkLevel. Index 1 is the range error in
     * checkFlagMatches and 4 is its missing-key error, while 3 and 2 wrap the flag value in its
     * mode-mismatch error.
     */
    private static final String[] STRINGS = new String[]{decode(""), decode(""),
            decode(""), decode(""), decode("")};

    /**
     * Reverses the XOR scrambling applied to the message strings.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with a key chosen by its index modulo 5; this class uses its
            // own key set, so its strings must be decoded here and not with another class's
            // helper.
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Accepts exactly 0 and 1 and throws the general message for any other value.
     */
    public static void checkFlag(int flag) throws InvalidArgumentException {
        if ((flag != FLAG_FALSE) && (flag != FLAG_TRUE)) {
            throw new InvalidArgumentException(STRINGS[0]);
        }
    }

    /**
     * Gives the same answer as isFlagValue, but gets it by calling checkFlag and catching the
     * exception.
     */
    public static boolean isValidFlag(int flag) {
        try {
            checkFlag(flag);
            return true;
        } catch (final InvalidArgumentException e) {
            return false;
        }
    }

    /**
     * The bounds are inclusive: 1 and 9 pass, while 0 and 10 throw.
     */
    public static void checkLevel(int level) throws InvalidArgumentException {
        if ((level < 1) || (level > 9)) {
            throw new InvalidArgumentException(STRINGS[0]);
        }
    }

    /**
     * Boolean form of checkLevel; the thrown exception becomes false.
     */
    public static boolean isValidLevel(int level) {
        try {
            checkLevel(level);
            return true;
        } catch (final InvalidArgumentException e) {
            return false;
        }
    }

    /**
     * A false flag needs no key block and accepts null; a true flag needs a non-null block whose
     * getMode() equals the flag.
     */
    public static void checkFlagMatches(int flag, KeyBlock keyBlock)
            throws InvalidArgumentException {
        // Checked first, so an out-of-range flag fails with its own message before the key block
        // is looked at.
        if ((flag != FLAG_FALSE) && (flag != FLAG_TRUE)) {
            throw new InvalidArgumentException(STRINGS[1]);
        }

        // Only FLAG_TRUE reaches this branch, because the check above has already rejected
        // everything but 0 and 1.
        if (flag != FLAG_FALSE) {
            if (keyBlock == null) {
                throw new InvalidArgumentException(STRINGS[4]);
            }
            // For example, flag 1 with a block whose mode is 0 fails, and the message carries the
            // flag value 1 between two fixed fragments.
            if (keyBlock.getMode() != flag) {
                throw new InvalidArgumentException(STRINGS[3] + flag
                        + STRINGS[2]);
            }
        }
    }

    /**
     * Makes the same test as checkFlag without building an exception, so rejected values cost less
     * here than in isValidFlag.
     */
    public static boolean isFlagValue(int flag) {
        return ((flag == FLAG_FALSE) || (flag == FLAG_TRUE));
    }
}
