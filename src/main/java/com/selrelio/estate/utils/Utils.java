package com.selrelio.estate.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.aldelin.lib.util.UtilLibrary;

public class Utils {

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * True when the text holds something other than blanks.
     */
    public static boolean validateString(String text) {
        return !TextUtils.isEmpty(text) && text.trim().length() > 0;
    }

    public static void showTip(String message, boolean longTime) {
        Toast.makeText(UtilLibrary.getContext(), message, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks an 18-digit ID number: 17 digits, a birth date in the 7th to 14th, and the check digit
     * (0-9 or X) that the weighted sum of the first 17 gives.
     */
    public static boolean iDCardValidate(String idCard) {
        if (idCard == null || !idCard.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int month = Integer.parseInt(idCard.substring(10, 12));
        int day = Integer.parseInt(idCard.substring(12, 14));
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(idCard.charAt(17)) == ID_CHECK_CODES.charAt(sum % 11);
    }
}
