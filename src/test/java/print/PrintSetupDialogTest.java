/*
 * Shows a PrintSetupDialog for a service named "PDF", clicks its buttons through Agent and checks
 * the settings that getPrintConfig returns. show builds the dialog with invokeAndWait, then starts
 * the blocking showDialog with invokeLater and polls until the window is showing, so the test
 * thread stays free to click. The result of showDialog lands in the ok field once a button closes
 * the dialog.
 */
package print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import main.Agent;

import org.json.JSONObject;
import org.junit.Test;

public class PrintSetupDialogTest {
    boolean ok;

    /**
     * Shows the dialog as a caller does; showDialog returns when a button closes it.
     */
    PrintSetupDialog show(final String setup) throws Exception {
        // An array, so the Runnable can hand back the dialog it builds.
        final PrintSetupDialog[] dialog = new PrintSetupDialog[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog[0] = new PrintSetupDialog(new Frame(), "PDF", null, setup);
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ok = dialog[0].showDialog();
            }
        });
        while (!dialog[0].isShowing()) {
            Thread.sleep(50);
        }
        return dialog[0];
    }

    void clickAndWait(PrintSetupDialog d, String button) throws Exception {
        Agent.click(d, button);
        while (d.isShowing()) {
            Thread.sleep(50);
        }
    }

    @Test
    public void okReturnsTheLoadedSettings() throws Exception {
        // left comes back as "5.0" and top, which is not given, as "25.4"; width and height keep
        // the text they were given.
        PrintSetupDialog d = show("{paper:'自定义大小',width:100,height:150,left:5,orientation:'横向',needpreview:1}");
        clickAndWait(d, "确定");
        JSONObject config = d.getPrintConfig();
        assertTrue(ok);
        assertEquals("100", config.getString("width"));
        assertEquals("150", config.getString("height"));
        assertEquals("5.0", config.getString("left"));
        assertEquals("25.4", config.getString("top"));
        assertEquals("横向", config.getString("orientation"));
        assertEquals("1", config.getString("needpreview"));
        assertEquals("PDF", config.getString("service"));

        // A4 paper overrides the given size with 210 by 297.
        d = show("{paper:'" + PrintSetupDialog.ISO_A4 + "',width:100,height:150}");
        clickAndWait(d, "确定");
        assertEquals("210", d.getPrintConfig().getString("width"));
        assertEquals("297", d.getPrintConfig().getString("height"));
    }

    @Test
    public void aLetterInCopiesIsRefusedAndCancelReturnsNothing() throws Exception {
        final PrintSetupDialog d = show("");
        // The copies field is private, so reflection reaches it; its text is then set on the Swing
        // thread.
        java.lang.reflect.Field copies = PrintSetupDialog.class.getDeclaredField("sle_copy");
        copies.setAccessible(true);
        final JTextField field = (JTextField) copies.get(d);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                field.setText("x");
            }
        });
        Agent.click(d, "确定");
        // A letter in copies brings up an error box and leaves the dialog open; cancel then yields
        // an empty config and ok false.
        assertEquals("打印份数不是合法的数字", Agent.answer(null, 0));
        assertTrue(d.isShowing());
        clickAndWait(d, "取消");
        assertEquals(0, d.getPrintConfig().length());
        assertTrue(!ok);
    }
}
