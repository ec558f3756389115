import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * 辅助工具类，为游戏提供数学、获取随机值等外围计算功能。
 */
public final class GameUtil {

    private static final Random random = new Random();

    private GameUtil() {
    }

    /**
     * 字符串分割（按指定像素宽度）。
     *
     * @param word   指定字符串
     * @param length 指定长度
     * @param font   指定字体对象
     * @return 按指定长度分割的字符串集合
     */
    public static Vector splitToVector(String word, int length, Font font) throws IllegalArgumentException {
        Vector vector = new Vector();
        // A width of zero or less could never be reached by any substring, so the inner loop would
        // not stop.
        if (length <= 0) {
            throw new IllegalArgumentException("此异常由Assistant的splitStringToVector(String word,int length,Font font)方法抛出,参数width必须大于0。");
        }
        if (font == null) {
            font = GameScreen2.defaultFont;
        }
        // Empty text returns an empty vector. Null text throws when its length is read.
        int start = 0;
        int textLength = word.length();
        int end = 0;
        int count = 0;
        int newlineIndex = 0;
        for (; start < textLength; ) {
            // Grows the substring one character at a time until it passes the pixel width or the
            // end of the text.
            while (font.substringWidth(word, start, count) <= length) {
                count++;
                if (count + start > textLength) {
                    break;
                }
            }
            // Stopped by the width, the last character is one too many; a line keeps at least one.
            if (count > 1 && count + start <= textLength) {
                count--;
            }
            // Example: start 10, count 6, text length 14 gives end 14, so the last line is cut at
            // the text end.
            end = (textLength - start > count) ? start + count : textLength;
            String line = word.substring(start, end);
            newlineIndex = line.indexOf("\n");
            if (newlineIndex != -1) {
                // Moves end to just after the newline so the next line begins after it. Example:
                // "ab\ncd" with end 5 gives index 2 and end 3.
                end = end - (line.length() - newlineIndex) + 1;
                line = line.substring(0, newlineIndex);
            }
            vector.addElement(line);
            start = end;
            count = 0;
        }
        return vector;
    }

    /**
     * 按像素计算碰撞。
     *
     * @param x1     指定一像素集合的横坐标
     * @param width1 指定一像素集合的宽度
     * @param x2     指定另一像素集合的横坐标
     * @param width2 指定另一像素集合的宽度
     * @return 如果两集合有接触，则返回true；否则返回false。
     */
    public static boolean isInside(int x1, int width1, int x2, int width2) {
        // Edges that only touch count as contact. Example: x1 0, width1 10, x2 10 returns true.
        if (x1 <= x2) {
            if (x2 <= x1 + width1) {
                return true;
            }
        } else {
            if (x1 <= x2 + width2) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取一个指定范围内的随机值。
     *
     * @param min 指定范围的最小值
     * @param max 指定范围的最大值
     * @return 指定范围内的随机值
     */
    public static int randomInRange(int min, int max) {
        if (max < min) {
            throw new IllegalArgumentException("此异常由Assistant的getRandomInt(int min,int max)方法抛出,参数max不能小于参数min。");
        }
        // The result runs from max down to min inclusive. Example: min 3, max 5 gives offset 0 to
        // 2 and a result of 5 to 3.
        int offset = Math.abs(random.nextInt()) % (max - min + 1);
        return max - offset;
    }

    /**
     * 检测一个几率是否发生。
     *
     * @param n 指定效果数值范围
     * @param d 指定几率范围
     * @return 如果满足条件，则返回true（否则返回false）
     */
    public static boolean rollChance(int n, int d) {
        if (d <= 0) {
            throw new IllegalArgumentException("此异常由Assistant的getRandom(int n,int d)方法抛出,参数d必须大于0。");
        }
        // True with a chance of n in d. n of 0 or less is never true, and n of d or more is always
        // true.
        int roll = Math.abs(random.nextInt()) % d;
        if (roll < n) {
            return true;
        } else {
            return false;
        }
    }

}
