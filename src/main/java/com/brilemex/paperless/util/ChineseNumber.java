/*
 * Writes a non-negative int as Chinese numerals. toChinese splits the number into four-digit
 * groups, starting at the low end. Each group is converted by convertBelowTenThousand and gets 万
 * or 亿 when the group is nonzero. Zeros that fall between groups become a single 零. A negative
 * input never enters the loop and yields an empty string.
 */
package com.brilemex.paperless.util;

public class ChineseNumber {
    private static String[] DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七",
            "八", "九" };

    private static String[] UNITS = { "", "十", "百", "千" };

    private static String[] BIG_UNITS = { "", "万", "亿" };

    /*
     * 数字转换为中文
     */
    public static String toChinese(int number) {
        String chinese = "";
        if (number == 0) {
            chinese = DIGITS[0];
        } else {
            // Set after a nonzero group below 1000, so the next, higher group ends with 零. For
            // 10050: "五十" sets it, then group 1 becomes "一万零", giving "一万零五十".
            boolean haveZero = false;
            int i = 0;
            while (number > 0) {
                int n = number % 10000;
                String groupText = "";
                if (haveZero) {
                    groupText = DIGITS[0] + groupText;
                    haveZero = false;
                }
                // A zero group adds no unit, but it can still carry a pending 零, as in 100000050 →
                // "一亿零五十".
                groupText = convertBelowTenThousand(n) + (n != 0 ? BIG_UNITS[i] : "") + groupText;
                switch (n) {
                    case 0:
                        break;
                    default:
                        // This only matters when a higher group follows; for the top group the
                        // loop ends first.
                        if (n < 1000) {
                            haveZero = true;
                            break;
                        }
                }
                number /= 10000;
                chinese = groupText + chinese;
                i++;
            }
            if (chinese.length() == 2 || chinese.length() == 3) {
                if (chinese.contains("一十")) {
                    chinese = chinese.substring(1, chinese.length());
                }
            }
            // Drops a leading 一 before 十, so 15 → "十五" and 100000 → "十万".
            if(chinese.indexOf("一十")==0)
            	chinese = chinese.replaceFirst("一", "");
        }
        return chinese;
    }

    /*
     * 最大千位的数字转换为中文 0 - 千
     */
    public static String convertBelowTenThousand(int number) {
        StringBuilder sb = new StringBuilder();

        // pre starts true, so trailing zeros are skipped. Runs of inner zeros also collapse to one
        // 零; for example, 1005 → "一千零五". An input of 0 returns "".
        boolean pre = true;
        int unitIndex = 0;
        while (number > 0) {
            int n = number % 10;
            switch (n) {
                case 0:
                    if (!pre) {
                        sb.insert(0, DIGITS[0]);
                        pre = true;
                    }
                    break;

                default:
                    sb.insert(0, UNITS[unitIndex]);
                    sb.insert(0, DIGITS[n]);
                    pre = false;
            }
            number /= 10;
            unitIndex++;
        }

        return sb.toString();
    }

}
