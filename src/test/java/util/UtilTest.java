/*
 * Checks the util helpers: URL encoding, string encryption, INIFile rewriting, saving to a full
 * device, DelayRun timers, text placement by Tools.DrawString, and the page format and print
 * attributes built from a JSON setup. The drawing tests render into a 400 by 200 white image and
 * measure where dark pixels land with inkColumns. The page tests compare sizes in points, at 72
 * per inch, with millimetre values.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.file.Files;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PageRanges;

import org.json.JSONObject;
import org.junit.Test;

public class UtilTest {

    @Test
    public void urlEncoderEncodesEachValueOnce() throws Exception {
        String url = "fileServer?objectName=凭证 归档/2021[v5].pdf&serverIndex=1";
        // Only the objectName value is encoded: its space becomes ~-~ before URL encoding, and the
        // slash and brackets are percent-encoded, e.g. [ becomes %5B; a second call must leave an
        // already encoded address as it is.
        String once = URLUtil.URLEncoder(url);
        assertEquals("fileServer?objectName=" + java.net.URLEncoder.encode("凭证~-~归档/2021[v5].pdf", "UTF-8") + "&serverIndex=1", once);
        assertEquals(once, URLUtil.URLEncoder(once));
    }

    @Test
    public void encryptedTextIsBase32AndDecrypts() {
        String secret = FF.encryptString("0123456789abcdef");
        // The result uses only the Base32 alphabet with = padding; a Base32 text that is not an
        // encrypted value decrypts to the empty string.
        assertTrue(secret, secret.matches("[A-Z2-7]+=*"));
        assertEquals("0123456789abcdef", FF.decryptString(secret));
        assertEquals("", FF.decryptString("NOTDES=="));
    }

    @Test
    public void iniFileKeepsTheOtherKeysAndComments() throws Exception {
        File f = new File(Files.createTempDirectory("ini").toFile(), "a.ini");
        // One key is changed, one is added with a comment, and a new section is created; the
        // expected text shows the added comment and key placed after the last key of their section
        // and before its blank line, the new section appended at the end, and CRLF line endings.
        FF.SaveToFile(f.getPath(), "; top\n[printAgent]\n;端口\nport=1\nhome=x\n\n[other]\nport=9\n");
        INIFile ini = new INIFile(f.getPath());
        ini.setStringProperty("printAgent", "port", "2", "端口");
        ini.setBooleanProperty("printAgent", "autoRun", false, "自动启动");
        ini.setStringProperty("new", "k", "v", null);
        ini.save();
        ini = new INIFile(f.getPath());
        assertEquals("2", ini.getStringProperty("printAgent", "port", ""));
        assertEquals("x", ini.getStringProperty("printAgent", "home", ""));
        assertEquals("9", ini.getStringProperty("other", "port", ""));
        assertEquals("v", ini.getStringProperty("new", "k", ""));
        assertFalse(ini.getBooleanProperty("printAgent", "autoRun", true));
        // A key that is not in the file returns the default given.
        assertTrue(ini.getBooleanProperty("printAgent", "missing", true));
        assertEquals("; top|[printAgent]|;端口|port=2|home=x|;自动启动|autoRun=false||[other]|port=9|[new]|k=v",
                FF.ReadFile(f.getPath()).replace("\r\n", "|"));
    }

    @Test
    public void aFailedSaveClosesTheFile() throws Exception {
        // A write to /dev/full fails for lack of space; afterwards no entry in /proc/self/fd may
        // still point at it, a check that needs Linux.
        FF.SaveToFile("/dev/full", new String(new char[100000]));
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals("/dev/full"));
        }
    }

    static Thread delayRun(final LinkedBlockingQueue<Thread> ran, final boolean fail) throws Exception {
        // The task records the thread that runs it, which is the timer's thread; the poll gives up
        // after five seconds and then returns null.
        DelayRun.delayRun("utilTest", new TimerTask() {
            public void run() {
                ran.add(Thread.currentThread());
                if (fail) {
                    throw new IllegalStateException("failed");
                }
            }
        }, 10);
        return ran.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void delayRunEndsItsTimerAndRunsAgainAfterAFailure() throws Exception {
        LinkedBlockingQueue<Thread> ran = new LinkedBlockingQueue<Thread>();
        Thread timer = delayRun(ran, false);
        // The thread ending after the run shows that the timer stops once its task is done.
        timer.join(5000);
        assertFalse("the timer's thread ends", timer.isAlive());
        delayRun(ran, true).join(5000);
        // After a task under the same key has thrown, a new one must still run.
        assertNotNull("a failed task does not block its key", delayRun(ran, false));
    }

    /**
     * The columns that hold a dark pixel within the rows y0 to y1.
     */
    static int[] inkColumns(BufferedImage img, int y0, int y1) {
        // Dark means a blue channel under 128; if no pixel is dark the result stays {MAX_VALUE,
        // -1}.
        int left = Integer.MAX_VALUE, right = -1;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = y0; y < y1; y++) {
                if ((img.getRGB(x, y) & 0xff) < 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return new int[]{left, right};
    }

    static BufferedImage draw(String text, Rectangle r, int hAlign, boolean multiLine, int style) {
        BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, 200);
        // The rectangle spans x 100 to 300, so ink past 300 has overflowed it and ink near 100 is
        // left-aligned.
        Tools.DrawString(g, r, text, 0, null, Color.black, "Dialog", 12, false, false, false, hAlign, ALIGNMENT.Top, multiLine, -1, style);
        return img;
    }

    @Test
    public void drawStringAlignsWrapsAndShortens() {
        Rectangle r = new Rectangle(100, 0, 200, 100);
        // With automatic alignment a number starts to the right of x 200, while text starts within
        // 10 pixels of the left edge.
        assertTrue("a number goes right", inkColumns(draw("12345", r, ALIGNMENT.Auto, false, 0), 0, 200)[0] > 200);
        assertTrue("text goes left", inkColumns(draw("abcde", r, ALIGNMENT.Auto, false, 0), 0, 200)[0] < 110);
        String longText = "a long line of text that is much wider than the rectangle it is drawn in";
        // With style 0 a long single line runs past the right edge; with style 1 it must not.
        assertTrue(inkColumns(draw(longText, r, ALIGNMENT.Left, false, 0), 0, 200)[1] > 300);
        assertTrue("the end is cut", inkColumns(draw(longText, r, ALIGNMENT.Left, false, 1), 0, 200)[1] <= 300);
        BufferedImage wrapped = draw(longText, r, ALIGNMENT.Left, true, 0);
        assertTrue(inkColumns(wrapped, 0, 200)[1] <= 300);
        // Rows 18 to 40 hold the second line of the wrapped 12-point text.
        assertTrue("a second line", inkColumns(wrapped, 18, 40)[1] > 0);
        // A rectangle 30 pixels high fits two lines, so with style 2 no ink may appear from row 31
        // down.
        BufferedImage middle = draw(longText + " " + longText, new Rectangle(100, 0, 200, 30), ALIGNMENT.Left, true, 2);
        assertEquals("no line below the two that fit", -1, inkColumns(middle, 31, 200)[1]);
    }

    @Test
    public void pageFormatFromTheSetup() {
        PrinterJob pj = PrinterJob.getPrinterJob();
        PageFormat pf = Tools.createPageFormat(pj, new JSONObject("{width:'100',height:'200',left:'10',right:'20',top:'30',bottom:'40',orientation:'纵向'}"));
        // Points per millimetre, so 100 mm is about 283.46 points.
        double mm = 72 / 25.4;
        assertEquals(PageFormat.PORTRAIT, pf.getOrientation());
        assertEquals(100 * mm, pf.getWidth(), 0.01);
        assertEquals(200 * mm, pf.getHeight(), 0.01);
        assertEquals(10 * mm, pf.getImageableX(), 0.01);
        assertEquals(30 * mm, pf.getImageableY(), 0.01);
        // The imageable width is 100 mm minus 10 left and 20 right, 70 mm; the height is 200 mm
        // minus 30 and 40, 130 mm.
        assertEquals(70 * mm, pf.getImageableWidth(), 0.01);
        assertEquals(130 * mm, pf.getImageableHeight(), 0.01);
        pf = Tools.createPageFormat(pj, new JSONObject("{orientation:'横向'}"));
        assertEquals(PageFormat.LANDSCAPE, pf.getOrientation());
        // With only an orientation given, the page is A4 turned, 297 mm wide, and the margins
        // default to 25.4 mm; the paper's imageable X is read because the page format's own values
        // are rotated.
        assertEquals(297 * mm, pf.getWidth(), 0.01);
        assertEquals(25.4 * mm, pf.getPaper().getImageableX(), 0.01);
    }

    @Test
    public void printAttributesFromTheOptions() {
        HashPrintRequestAttributeSet set = Tools.createHashPrintRequestAttributeSet(
                new JSONObject("{copy:'3',range:'selected',start:'2',end:'9'}"), "sheet", 5);
        assertEquals("sheet", ((JobName) set.get(JobName.class)).getValue());
        assertEquals(3, ((Copies) set.get(Copies.class)).getValue());
        // The range 2 to 9 is cut to the five pages, giving 2-5; with range all no PageRanges is
        // set at all.
        assertEquals("2-5", set.get(PageRanges.class).toString());
        assertNull(Tools.createHashPrintRequestAttributeSet(new JSONObject("{range:'all',start:'2'}"), "s", 5).get(PageRanges.class));
    }
}
