/*
 * Splits a text into lines for a given width and font, then serves them one page at a time, where
 * a page holds as many lines as fit the height. Pages are numbered from 1, and pageCount is fixed
 * when the book is built.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Book {
    private Vector paragraph;
    private int linesPerPage;
    public int pageCount;

    public Book(String str, int pageWidth, int pageHeight, Font font)
            throws IllegalArgumentException {
        if (font == null) {
            font = GameScreen2.defaultFont;
        }

        paragraph = GameUtil.splitToVector(str, pageWidth, font);

        linesPerPage = (pageHeight / font.getHeight());

        if (linesPerPage <= 0) {
            throw new IllegalArgumentException(new StringBuffer().append("此异常由Book的构造函数抛出,参数pageHeight不能小于").append(font.getHeight()).append("。").toString());
        }

        // Rounds up but never goes below 1. For example, 10 lines at 4 per page give 9/4+1 = 3,
        // and 0 lines give 1.
        pageCount = Math.max(1, (paragraph.size() - 1) / linesPerPage + 1);
    }

    public final String[] getPage(int pageCode)
            throws IllegalArgumentException {
        if (pageCode > pageCount) {
            throw new IllegalArgumentException("此异常由Book的getPage(int pageCode)方法抛出,参数pageCode不能大于总页数。");
        }

        int line = (pageCode - 1) * linesPerPage;

        String[] pages = new String[Math.min(paragraph.size(), pageCode
                                             * linesPerPage)
                                    - line];

        for (int i = 0; i < pages.length; i++) {
            pages[i] = ((String) paragraph.elementAt(i + line));
        }

        return pages;
    }
}
