/*
 * Stand-in for the PrintPreviewSupport of the outside sos.preview library, which no registry
 * serves: a small working replacement with only the members that print.PrintPreview calls.
 */
package sos.preview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class PrintPreviewSupport {
    private static final int[] PERCENTS = {10, 20, 30, 40, 50, 60, 70, 75, 80, 90, 100, 125, 150, 200, 300, 400};
    private final JPrintPreviewPane pane;

    /**
     * The flag of the library's own constructor is taken and not used.
     */
    public PrintPreviewSupport(JPrintPreviewPane pane, boolean flag) {
        this.pane = pane;
    }

    /**
     * Zoom levels, entry 10 being 100 %; a choice zooms the pane. The flags are taken and not
     * used.
     */
    public JComboBox getZoomComboBox(boolean flag1, boolean flag2) {
        final JComboBox<String> box = new JComboBox<String>();
        for (int p : PERCENTS) {
            box.addItem(p + "%");
        }
        box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pane.setZoom(PERCENTS[box.getSelectedIndex()] / 100.0);
            }
        });
        return box;
    }
}
