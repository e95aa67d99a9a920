/*
 * Shared Swing and printing helpers: UI fonts and window placement, strokes, text drawn inside a
 * rectangle, and JSON print settings turned into Java print objects. DrawString lays the text out
 * into lines. When the text overflows and an ellipsis style is set, it binary-searches for the
 * longest ellipsis version that fits, then aligns and paints each line. It restores the caller's
 * font and colour at the end. The print helpers keep no state and read lengths in millimetres.
 */
package util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PageRanges;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.json.JSONObject;

public class Tools {

    /**
     * Every Swing UI font becomes 宋体, plain, 12: the 9-point size of Windows dialogs.
     */
    public static void initAllFontSon9() {
        FontUIResource font = new FontUIResource("宋体", Font.PLAIN, 12);
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (UIManager.get(key) instanceof FontUIResource) {
                UIManager.put(key, font);
            }
        }
    }

    public static void ShowInfo(Component parent, String info) {
        JOptionPane.showMessageDialog(parent, info);
    }

    public static void MoveToScreenCenter(Component c) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Uses the component's current size, so it must already be sized. An 800x600 screen and a
        // 200x100 window give (300, 250).
        c.setLocation((screen.width - c.getWidth()) / 2, (screen.height - c.getHeight()) / 2);
    }

    public static void setClip(Graphics2D g, Rectangle rect) {
        g.setClip(rect);
    }

    public static Stroke getStroke(float width, int cap, int join) {
        return new BasicStroke(width, cap, join);
    }

    /**
     * A dash of zero length draws a solid line.
     */
    public static Stroke getStroke(float width, int cap, int join, float miterLimit, float[] dash, float dashPhase) {
        // BasicStroke rejects a dash whose entries are all zero. So {0, 0} and an empty array give
        // a solid stroke, while {4, 0} gives a dashed one.
        for (float d : dash) {
            if (d > 0) {
                return new BasicStroke(width, cap, join, miterLimit, dash, dashPhase);
            }
        }
        return new BasicStroke(width, cap, join, miterLimit);
    }

    /**
     * One line of text with no ellipsis.
     */
    public static void DrawString(Graphics2D g, Rectangle rect, String text, int bkMode, Color bkColor, Color textColor,
                                  String fontName, int fontSize, boolean bold, boolean italic, boolean underline,
                                  int hAlign, int vAlign) {
        DrawString(g, rect, text, bkMode, bkColor, textColor, fontName, fontSize, bold, italic, underline, hAlign,
                vAlign, false, -1, 0);
    }

    /**
     * Draws text inside rect. bkMode 1 fills rect with bkColor first; a null textColor draws no
     * text. hAlign and vAlign take ALIGNMENT values. multiLine wraps at the width and at line
     * breaks; lineSpacing is the line height, -1 the font's own. wordWrapStyle: 0 normal, 1 an
     * ellipsis at the end of text that does not fit, 2 an ellipsis in its middle.
     */
    public static void DrawString(Graphics2D g, Rectangle rect, String text, int bkMode, Color bkColor, Color textColor,
                                  String fontName, int fontSize, boolean bold, boolean italic, boolean underline,
                                  int hAlign, int vAlign, boolean multiLine, int lineSpacing, int wordWrapStyle) {
        // Saved so that the caller's colour and font come back whatever is drawn below.
        Color oldColor = g.getColor();
        Font oldFont = g.getFont();
        if (bkMode == 1 && bkColor != null) {
            g.setColor(bkColor);
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
        if (textColor != null && text != null && !text.isEmpty()) {
            Font font = new Font(fontName, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), fontSize);
            if (underline) {
                font = font.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
            }
            FontMetrics fm = g.getFontMetrics(font);
            int lineHeight = lineSpacing < 0 ? fm.getHeight() : lineSpacing;
            // Example: a rect height of 50 with a line height of 16 allows 3 lines. A rect shorter
            // than one line still allows 1, and a line height of 0 is divided as 1.
            int maxLines = multiLine ? Math.max(1, rect.height / Math.max(1, lineHeight)) : 1;
            ArrayList<String> lines = layout(fm, text, rect.width, multiLine);
            if (wordWrapStyle != 0 && !fits(fm, lines, rect.width, maxLines)) {
                // The longest shortening that still fits: kept characters, binary searched.
                int low = 0, high = text.length() - 1;
                while (low < high) {
                    // mid rounds up so that low = mid always makes progress. high starts one below
                    // the length because keeping every character would need no ellipsis.
                    int mid = (low + high + 1) / 2;
                    if (fits(fm, layout(fm, ellipsis(text, mid, wordWrapStyle), rect.width, multiLine), rect.width, maxLines)) {
                        low = mid;
                    } else {
                        high = mid - 1;
                    }
                }
                // When even an empty prefix fails, low stays 0 and the text becomes the ellipsis
                // alone.
                lines = layout(fm, ellipsis(text, low, wordWrapStyle), rect.width, multiLine);
            }
            // Text such as -1,234.50, +3, .5 or 12% counts as a number and right-aligns under
            // ALIGNMENT.Auto. The test uses the original text, not the shortened lines.
            boolean isNumber = text.trim().matches("[-+]?[\\d,]*\\.?\\d+%?");
            int total = lines.size() * lineHeight;
            // Example: with bottom alignment, rect y 0, height 50 and 2 lines of 16, drawing
            // starts at 18. A block taller than the rect starts above rect.y when bottom or centre
            // aligned.
            int y = vAlign == ALIGNMENT.Bottom ? rect.y + rect.height - total
                    : vAlign == ALIGNMENT.Center ? rect.y + (rect.height - total) / 2 : rect.y;
            g.setFont(font);
            g.setColor(textColor);
            for (String line : lines) {
                int w = fm.stringWidth(line);
                int x = rect.x;
                if (hAlign == ALIGNMENT.Right || (hAlign == ALIGNMENT.Auto && isNumber)) {
                    x = rect.x + rect.width - w;
                } else if (hAlign == ALIGNMENT.Center) {
                    x = rect.x + (rect.width - w) / 2;
                }
                // drawString takes a baseline. The font's height is centred in each lineHeight
                // box, and the ascent is added. Lines of 20 with a font height of 16 and an ascent
                // of 12 put the baseline 14 below the box top.
                g.drawString(line, x, y + (lineHeight - fm.getHeight()) / 2 + fm.getAscent());
                y += lineHeight;
            }
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    private static String ellipsis(String text, int keep, int wordWrapStyle) {
        if (wordWrapStyle == 1) {
            return text.substring(0, keep) + "…";
        }
        // Keeps the front half, rounded up, and the back half. Keeping 5 of "abcdefghij" gives
        // "abc…ij".
        return text.substring(0, (keep + 1) / 2) + "…" + text.substring(text.length() - keep / 2);
    }

    private static boolean fits(FontMetrics fm, ArrayList<String> lines, int width, int maxLines) {
        // For several lines only the count is checked, because layout already holds their widths.
        // A single line, wrapped or not, is also measured against the width.
        return lines.size() <= maxLines && (lines.size() != 1 || fm.stringWidth(lines.get(0)) <= width);
    }

    /**
     * The lines of text: with multiLine, split at line breaks and wrapped to the width, breaking
     * after the last space where a line has one.
     */
    private static ArrayList<String> layout(FontMetrics fm, String text, int width, boolean multiLine) {
        ArrayList<String> lines = new ArrayList<String>();
        if (!multiLine) {
            lines.add(text);
            return lines;
        }
        // The -1 limit keeps trailing empty strings, so text ending in a line break gets a final
        // blank line.
        for (String paragraph : text.split("\r\n|\r|\n", -1)) {
            // A part that fits, or is only one character long, is kept whole, even when that one
            // character is wider than the rect.
            while (fm.stringWidth(paragraph) > width && paragraph.length() > 1) {
                int n = 1;
                // n ends as the length of the longest prefix that fits, and is at least 1.
                while (n < paragraph.length() && fm.stringWidth(paragraph.substring(0, n + 1)) <= width) {
                    n++;
                }
                int space = paragraph.lastIndexOf(' ', n);
                // Moves the break to just after the last space unless the cut already falls on
                // one. In "ab cdef" with "ab c" fitting, n is 4, the space at 2 makes n 3, and the
                // parts are "ab " and "cdef".
                if (space > 0 && n < paragraph.length() && paragraph.charAt(n) != ' ') {
                    n = space + 1;
                }
                lines.add(paragraph.substring(0, n));
                paragraph = paragraph.substring(n);
            }
            lines.add(paragraph);
        }
        return lines;
    }

    /**
     * The service with that name, else the default print service, else the first.
     */
    public static PrintService findPrintService(PrintService[] services, String name) {
        for (PrintService service : services) {
            if (service.getName().equals(name)) {
                return service;
            }
        }
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        // A default is returned even if it is not among services. null comes back only when there
        // is no default and the array is empty.
        if (service != null || services.length == 0) {
            return service;
        }
        return services[0];
    }

    private static double mm2pt(double mm) {
        // 72 points per inch and 25.4 mm per inch, so 210 mm is about 595.3 pt.
        return mm * 72 / 25.4;
    }

    /**
     * Paper size and margins in millimetres, as PrintSetupDialog writes them; orientation 横向 is
     * landscape and 纵向 portrait.
     */
    public static PageFormat createPageFormat(PrinterJob pj, JSONObject paper) {
        PageFormat pf = pj.defaultPage();
        Paper p = new Paper();
        double width = mm2pt(paper.optDouble("width", 210));
        double height = mm2pt(paper.optDouble("height", 297));
        double left = mm2pt(paper.optDouble("left", 25.4));
        double top = mm2pt(paper.optDouble("top", 25.4));
        p.setSize(width, height);
        // The imageable size is what the margins leave: 210 mm wide with 25.4 mm on each side
        // leaves 159.2 mm.
        p.setImageableArea(left, top, width - left - mm2pt(paper.optDouble("right", 25.4)),
                height - top - mm2pt(paper.optDouble("bottom", 25.4)));
        pf.setPaper(p);
        // Width and height are meant in portrait terms. LANDSCAPE rotates the whole page, margins
        // included.
        pf.setOrientation("横向".equals(paper.optString("orientation", "")) ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        return pf;
    }

    /**
     * Job name, copies, and the page range when "range" is "selected", kept within pageCount.
     */
    public static HashPrintRequestAttributeSet createHashPrintRequestAttributeSet(JSONObject printOption, String sheetName, int pageCount) {
        HashPrintRequestAttributeSet set = new HashPrintRequestAttributeSet();
        if (!sheetName.isEmpty()) {
            set.add(new JobName(sheetName, null));
        }
        // Copies throws below 1, so 0 or a negative count becomes 1.
        set.add(new Copies(Math.max(1, printOption.optInt("copy", 1))));
        if ("selected".equals(printOption.optString("range", ""))) {
            int start = Math.max(1, printOption.optInt("start", 1));
            // Example: start 0 and end 50 on 10 pages prints pages 1 to 10. Start 12 on 10 pages
            // adds no range, so the whole document prints.
            int end = Math.min(pageCount, printOption.optInt("end", pageCount));
            if (start <= end) {
                set.add(new PageRanges(start, end));
            }
        }
        return set;
    }
}
