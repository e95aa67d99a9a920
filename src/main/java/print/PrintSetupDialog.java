/*
 * Builds a modal dialog with two tabs: one for printer, copies, page range and preview, and one
 * for paper size, margins and orientation. The constructor lays out the controls through initGUI,
 * then fills them from a printer name and a JSON page-setup string in loadSetup, which must run
 * second because it writes into the controls initGUI created. showDialog centres the window and
 * blocks while it is shown. It then returns the isOnOK flag left by the OK or Cancel handler. The
 * OK handler validates the text fields and collects every setting into a new JSONObject, which
 * getPrintConfig returns afterwards.
 */
package print;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

import javax.print.PrintService;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.json.JSONObject;

import util.Tools;

/**
 * Dialog state lives in the Swing controls; the only results kept after dispose are isOnOK and
 * currentPrintSetting.
 */
public class PrintSetupDialog extends javax.swing.JDialog {

    /**
     * These display strings are both the paper combo items and the values stored under the "paper"
     * key. loadSetup and cbo_paperActionPerformed compare the selection to them with equals, so
     * editing the text changes which stored settings match.
     */
    public static String ISO_A4 = "A4     210*297毫米";
    public static String USER_CUSTOM_SIZE = "自定义大小";

    /**
     * These are the values stored under "orientation". The OK handler writes LANDSCAPE when rb_v
     * is selected and PORTRAIT otherwise. loadSetup selects rb_v when the stored value equals
     * LANDSCAPE or the key is absent.
     */
    public static String PORTRAIT = "横向";
    public static String LANDSCAPE = "纵向";

    /**
     * Printers offered in the printer list; if still null when getServiceMode runs, it is replaced
     * by the system lookup.
     */
    PrintService[] services = null;

    private JLabel st1;
    private JComboBox cbo_service;
    private JCheckBox jcb_preview;
    private JLabel jLabel20;
    private JLabel jLabel17;
    private JLabel jLabel16;
    private JTextField sle_copy;
    private JLabel jLabel15;
    private JRadioButton rb_h;
    private JTabbedPane jTabbedPane1;
    private JPanel jPanel2;
    private JPanel jPanel1;
    private ButtonGroup buttonGroup1;
    private JButton cb_cancel;
    private JButton cb_ok;
    private JLabel jLabel19;
    private JTextField sle_end;
    private JLabel jLabel18;
    private JTextField sle_start;
    private JRadioButton rb_range;
    private JRadioButton rb_all;
    private JRadioButton rb_v;
    private JLabel jLabel14;
    private JLabel jLabel13;
    private JTextField sle_top;
    private JLabel jLabel12;
    private JLabel jLabel11;
    private JTextField sle_bottom;
    private JLabel jLabel10;
    private JTextField sle_left;
    private JLabel jLabel9;
    private JLabel jLabel8;
    private JTextField sle_right;
    private JLabel jLabel5;
    private JLabel jLabel7;
    private JLabel jLabel6;
    private JLabel jLabel4;
    private JLabel jLabel3;
    private JLabel jLabel2;
    private JTextField sle_height;
    private JTextField sle_width;
    private JLabel st2;
    private JComboBox cbo_paper;
    private JLabel jLabel1;
    /**
     * Model behind cbo_service; loadSetup selects the saved printer name through it, so it must
     * exist before loadSetup runs.
     */
    private ComboBoxModel cbo_serviceModel;

    /**
     * Standalone launcher for trying the dialog. A look-and-feel or font failure is ignored, so
     * the dialog still opens. The empty setup string makes loadSetup use all defaults, and the
     * null array makes getServiceMode look up the installed printers.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            Tools.initAllFontSon9();
        } catch (Exception e) {

        }
        // The dialog is built and shown on the event dispatch thread, as Swing components require.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Frame frame = new Frame();

                PrintSetupDialog inst = new PrintSetupDialog(frame, "", null, "");
                inst.showDialog();
            }
        });
    }

    /**
     * Modal to the given frame. services is assigned before initGUI because getServiceMode,
     * reached from initGUI through the tabbed pane, reads it. pageSetup must not be null, since
     * loadSetup calls isEmpty on it.
     */
    public PrintSetupDialog(java.awt.Frame frame, String serviceName, PrintService[] services, String pageSetup) {
        super(frame, true);
        this.services = services;
        initGUI();
        loadSetup(serviceName, pageSetup);

    }

    /**
     * Set true only by a successful OK; showDialog reads it after the modal wait ends.
     */
    private boolean isOnOK = false;

    /**
     * Because the dialog is modal, setVisible(true) returns only after the OK or Cancel handler
     * disposes it, or after the window is closed. Closing the window by other means leaves the
     * flag false on a first showing.
     */
    public boolean showDialog() {

        Tools.MoveToScreenCenter(this);
        this.setVisible(true);
        return isOnOK;
    }

    /**
     * Starts empty. OK replaces it with the collected settings, and Cancel replaces it with a
     * fresh empty object.
     */
    private JSONObject currentPrintSetting = new JSONObject();

    public JSONObject getPrintConfig() {
        return currentPrintSetting;
    }

    /**
     * Uses absolute layout, so every control is placed by setBounds. Any exception while building
     * is caught and ignored.
     */
    private void initGUI() {
        try {
            getContentPane().setLayout(null);
            {
                this.setTitle("页面及打印设置");
                this.setResizable(false);
                this.setModal(true);

            }
            {
                cb_ok = new JButton();
                getContentPane().add(cb_ok);
                cb_ok.setText("确定");
                cb_ok.setBounds(278, 256, 142, 29);
                cb_ok.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        cb_okActionPerformed(evt);
                    }
                });
            }
            {
                cb_cancel = new JButton();
                getContentPane().add(cb_cancel);
                // Adding the tabbed pane creates it lazily, which in turn builds both tab panels
                // and the printer list.
                getContentPane().add(getJTabbedPane1());
                cb_cancel.setText("取消");
                cb_cancel.setBounds(438, 256, 71, 29);
                cb_cancel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        cb_cancelActionPerformed(evt);
                    }
                });
            }

            this.setSize(530, 343);

        } catch (Exception e) {
        }
    }

    /**
     * Builds the page tab on first call: paper combo, width and height fields in millimetres, four
     * margin fields and the two orientation buttons. Later calls return the same panel.
     */
    private JPanel getJPanel1() {
        if (jPanel1 == null) {
            jPanel1 = new JPanel();
            jPanel1.setBounds(10, 130, 557, 194);
            jPanel1.setLayout(null);
            jPanel1.setPreferredSize(new java.awt.Dimension(437, 290));
            {
                jLabel1 = new JLabel();
                jPanel1.add(jLabel1);
                jLabel1.setText("纸张大小：");
                jLabel1.setBounds(11, 29, 62, 21);
            }
            {
                // The paper list has only these two entries.
                ComboBoxModel jComboBox1Model
                        = new DefaultComboBoxModel(new String[]{ISO_A4, USER_CUSTOM_SIZE});
                cbo_paper = new JComboBox();
                jPanel1.add(cbo_paper);
                cbo_paper.setModel(jComboBox1Model);
                cbo_paper.setBounds(77, 28, 345, 23);
                // Every selection change runs cbo_paperActionPerformed, which fills and locks the
                // size fields or unlocks them.
                cbo_paper.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        cbo_paperActionPerformed(evt);
                    }
                });
            }
            {
                st2 = new JLabel();
                jPanel1.add(st2);
                st2.setText("宽  度：");
                st2.setBounds(75, 62, 53, 17);
            }
            {
                sle_width = new JTextField();
                jPanel1.add(sle_width);
                sle_width.setBounds(131, 61, 59, 20);
            }
            {
                jLabel3 = new JLabel();
                jPanel1.add(jLabel3);
                jLabel3.setText("毫米");
                jLabel3.setBounds(197, 62, 41, 17);
            }
            {
                jLabel2 = new JLabel();
                jPanel1.add(jLabel2);
                jLabel2.setText("高  度：");
                jLabel2.setBounds(276, 62, 49, 17);
            }
            {
                sle_height = new JTextField();
                jPanel1.add(sle_height);
                sle_height.setBounds(325, 61, 59, 20);
            }
            {
                jLabel4 = new JLabel();
                jPanel1.add(jLabel4);
                jLabel4.setText("毫米");
                jLabel4.setBounds(396, 62, 41, 17);
            }
            {
                rb_h = new JRadioButton();
                jPanel1.add(rb_h);
                rb_h.setText("横向");
                rb_h.setBounds(126, 173, 69, 21);
                // The orientation buttons are not in a ButtonGroup, so each handler keeps its own
                // button on and clears its partner to keep them mutually exclusive.
                rb_h.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        rb_h.setSelected(true);
                        rb_v.setSelected(false);
                    }
                });
            }
            {
                rb_v = new JRadioButton();
                jPanel1.add(rb_v);
                rb_v.setText("纵向");
                rb_v.setBounds(71, 173, 53, 21);
                // rb_v starts selected; loadSetup then overrides it from the stored orientation.
                rb_v.setSelected(true);
                rb_v.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        rb_v.setSelected(true);
                        rb_h.setSelected(false);
                    }
                });
            }
            {
                jLabel14 = new JLabel();
                jPanel1.add(jLabel14);
                jLabel14.setText("打印方向：");
                jLabel14.setBounds(10, 173, 63, 21);
            }
            {
                jLabel13 = new JLabel();
                jPanel1.add(jLabel13);
                jLabel13.setText("上边距：");
                jLabel13.setBounds(75, 132, 53, 21);
            }
            {
                sle_top = new JTextField();
                jPanel1.add(sle_top);
                sle_top.setBounds(130, 133, 59, 20);
            }
            {
                jLabel12 = new JLabel();
                jPanel1.add(jLabel12);
                jLabel12.setText("毫米");
                jLabel12.setBounds(197, 134, 41, 17);
            }
            {
                jLabel11 = new JLabel();
                jPanel1.add(jLabel11);
                jLabel11.setText("下边距：");
                jLabel11.setBounds(276, 134, 49, 17);
            }
            {
                sle_bottom = new JTextField();
                jPanel1.add(sle_bottom);
                sle_bottom.setBounds(325, 133, 59, 20);
            }
            {
                jLabel10 = new JLabel();
                jPanel1.add(jLabel10);
                jLabel10.setText("毫米");
                jLabel10.setBounds(396, 134, 41, 17);
            }
            {
                sle_left = new JTextField();
                jPanel1.add(sle_left);
                sle_left.setBounds(130, 106, 59, 20);
            }
            {
                jLabel9 = new JLabel();
                jPanel1.add(jLabel9);
                jLabel9.setText("毫米");
                jLabel9.setBounds(197, 107, 41, 17);
            }
            {
                jLabel8 = new JLabel();
                jPanel1.add(jLabel8);
                jLabel8.setText("右边距：");
                jLabel8.setBounds(276, 107, 49, 17);
            }
            {
                sle_right = new JTextField();
                jPanel1.add(sle_right);
                sle_right.setBounds(325, 106, 59, 20);
            }
            {
                jLabel7 = new JLabel();
                jPanel1.add(jLabel7);
                jLabel7.setText("毫米");
                jLabel7.setBounds(396, 107, 41, 17);
            }
            {
                jLabel6 = new JLabel();
                jPanel1.add(jLabel6);
                jLabel6.setText("左边距：");
                jLabel6.setBounds(75, 105, 53, 21);
            }
            {
                jLabel5 = new JLabel();
                jPanel1.add(jLabel5);
                jLabel5.setText("设置边距：");
                jLabel5.setBounds(10, 105, 65, 21);
            }

        }
        return jPanel1;
    }

    /**
     * Builds the print tab on first call: printer combo, copies field, all and range buttons with
     * start and end page fields, and the preview checkbox. It also assigns cbo_serviceModel, which
     * loadSetup relies on.
     */
    private JPanel getJPanel2() {
        if (jPanel2 == null) {
            jPanel2 = new JPanel();
            jPanel2.setBounds(10, 5, 597, 119);
            jPanel2.setLayout(null);
            jPanel2.setPreferredSize(new java.awt.Dimension(500, 196));
            {
                jLabel19 = new JLabel();
                jPanel2.add(jLabel19);
                jLabel19.setText("页");
                jLabel19.setBounds(295, 139, 40, 21);
            }
            {
                sle_end = new JTextField();
                jPanel2.add(sle_end);
                sle_end.setBounds(247, 140, 38, 20);
            }
            {
                jLabel18 = new JLabel();
                jPanel2.add(jLabel18);
                jLabel18.setText("页到第");
                jLabel18.setBounds(204, 140, 40, 21);
            }
            {
                sle_start = new JTextField();
                jPanel2.add(sle_start);
                sle_start.setBounds(160, 140, 38, 20);
            }
            {
                rb_range = new JRadioButton();
                jPanel2.add(rb_range);
                rb_range.setText("仅打印第");
                rb_range.setBounds(82, 139, 77, 21);
                rb_range.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        rb_range_onclick();
                    }
                });
            }
            {
                rb_all = new JRadioButton();
                jPanel2.add(rb_all);
                rb_all.setText("全部");
                rb_all.setBounds(82, 112, 63, 21);
                rb_all.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        rb_all_onclick();
                    }
                });
                // Selected after the listener is attached. setSelected does not fire action
                // listeners, so the page fields stay enabled until loadSetup calls rb_all_onclick.
                rb_all.setSelected(true);
            }
            {
                jLabel17 = new JLabel();
                jPanel2.add(jLabel17);
                jLabel17.setText("打印范围：");
                jLabel17.setBounds(10, 112, 69, 21);
            }
            {
                jLabel16 = new JLabel();
                jPanel2.add(jLabel16);
                jLabel16.setText("份");
                jLabel16.setBounds(131, 73, 41, 17);
            }
            {
                sle_copy = new JTextField();
                jPanel2.add(sle_copy);
                sle_copy.setBounds(85, 71, 42, 20);
            }
            {
                jLabel15 = new JLabel();
                jPanel2.add(jLabel15);
                jLabel15.setText("打印份数：");
                jLabel15.setBounds(10, 71, 69, 21);
            }
            // The model is built before the combo because it becomes the combo's data; this is
            // where the printer lookup happens.
            cbo_serviceModel = getServiceMode();
            {

                cbo_service = new JComboBox();
                jPanel2.add(cbo_service);
                cbo_service.setModel(cbo_serviceModel);
                cbo_service.setBounds(84, 27, 396, 23);
            }
            {
                st1 = new JLabel();
                jPanel2.add(st1);
                // The label and checkbox come from lazy getters, so loadSetup and the OK handler
                // can reach the same checkbox through getJcb_preview.
                jPanel2.add(getJLabel20());
                jPanel2.add(getJcb_preview());
                st1.setText("打 印 机：");
                st1.setBounds(12, 28, 69, 21);
            }
        }
        return jPanel2;
    }

    /**
     * The print tab is added first and the page tab second, which fixes their order.
     */
    private JTabbedPane getJTabbedPane1() {
        if (jTabbedPane1 == null) {
            jTabbedPane1 = new JTabbedPane();
            jTabbedPane1.setBounds(10, 5, 499, 245);
            jTabbedPane1.addTab("打印设置", null, getJPanel2(), null);
            jTabbedPane1.addTab("页面设置", null, getJPanel1(), null);
        }
        return jTabbedPane1;
    }

    /**
     * Adds the name of each print service to a list, in array order. services is looked up only
     * when null, and the result is kept in the field, so later calls reuse it. An empty array
     * gives an empty combo.
     */
    public DefaultComboBoxModel getServiceMode() {
        ArrayList service = new ArrayList();
        PrinterJob.getPrinterJob();
        if (services == null) {
            services = PrinterJob.lookupPrintServices();
        }
        for (int i = 0; i < services.length; i++) {
            String s = services[i].getName();
            service.add(s);
        }
        return new DefaultComboBoxModel(service.toArray());
    }

    /**
     * Resets the print tab to one copy, all pages and the range 1 to 9999, then applies pageSetup.
     * pageSetup is a JSON object string using the keys the OK handler writes. Missing keys fall
     * back to A4, 25.4 mm margins, the LANDSCAPE value and no preview. A non-empty string that is
     * not valid JSON makes the JSONObject constructor throw.
     */
    public void loadSetup(String serviceName, String pageSetup) {
        //设置默认值
        cbo_serviceModel.setSelectedItem(serviceName);
        sle_copy.setText("1");
        sle_start.setText("1");
        sle_end.setText("9999");
        rb_all.setSelected(true);
        // Called directly because setSelected fires no action event; this disables the start and
        // end fields.
        rb_all_onclick();
        JSONObject js = pageSetup.isEmpty() ? new JSONObject() : new JSONObject(pageSetup);
        // The paper combo is not editable, so a stored name that is not one of its two entries
        // leaves the selection unchanged.
        cbo_paper.setSelectedItem(js.optString("paper", ISO_A4));
        // Run explicitly so the size fields always match the selected paper, whether or not the
        // combo fired its own event.
        cbo_paperActionPerformed(null);
        // Only the custom size reads width and height from the setup, defaulting to 210 by 297. A4
        // keeps the fixed values just written.
        if (((String) cbo_paper.getSelectedItem()).equals(USER_CUSTOM_SIZE)) {
            sle_width.setText(js.optString("width", "210"));
            sle_height.setText(js.optString("height", "297"));
        }
        // Margins go through optDouble and string concatenation, so a stored "20" shows as "20.0"
        // and the default shows as "25.4".
        sle_left.setText("" + js.optDouble("left", 25.4));
        sle_right.setText("" + js.optDouble("right", 25.4));
        sle_top.setText("" + js.optDouble("top", 25.4));
        sle_bottom.setText("" + js.optDouble("bottom", 25.4));
        // With no orientation key, the LANDSCAPE default selects rb_v. rb_h is set to the opposite
        // so exactly one is on.
        rb_v.setSelected(js.optString("orientation", LANDSCAPE).equals(LANDSCAPE));
        rb_h.setSelected(!rb_v.isSelected());

        // The OK handler stores needpreview as the string "1" or "0"; optInt parses "1" back to 1,
        // which ticks the box.
        this.getJcb_preview().setSelected(js.optInt("needpreview", 0) == 1);
    }

    /**
     * The range radio buttons are also ungrouped. Choosing a range keeps it on, enables the page
     * fields and clears "all".
     */
    private void rb_range_onclick() {
        rb_range.setSelected(true);
        sle_start.setEnabled(true);
        sle_end.setEnabled(true);
        rb_all.setSelected(false);
    }

    /**
     * Mirror of rb_range_onclick. It selects all, disables the page fields and clears the range
     * button. The fields keep their text, so OK still validates and stores start and end.
     */
    private void rb_all_onclick() {
        rb_all.setSelected(true);
        sle_start.setEnabled(false);
        sle_end.setEnabled(false);
        rb_range.setSelected(false);

    }

    /**
     * Checks that s parses as a double and returns the original text, so the JSON gets strings,
     * not numbers. Any failure, including null input, is rethrown with tip as the message.
     * parseDouble trims whitespace, so " 12 " passes and is stored with its spaces.
     */
    private String getNumber(String s, String tip) throws Exception {
        try {
            Double.parseDouble(s);
            return s;
        } catch (Exception e) {
            throw new Exception(tip);
        }
    }

    /**
     * Same contract using Integer.parseInt: "3" passes, while "3.0", "" or a value beyond the int
     * range throws with tip. parseInt does not trim, so " 3" fails.
     */
    private String getInteger(String s, String tip) throws Exception {
        try {
            Integer.parseInt(s);
            return s;
        } catch (Exception e) {
            throw new Exception(tip);
        }
    }

    /**
     * Discards any settings and clears the flag before dispose, which ends the modal wait in
     * showDialog.
     */
    private void cb_cancelActionPerformed(ActionEvent evt) {
        currentPrintSetting = new JSONObject();
        isOnOK = false;
        dispose();
    }

    /**
     * Builds a fresh JSONObject field by field. The first invalid field throws, and the catch
     * shows that field's name while the dialog stays open and isOnOK stays false. Start and end
     * are checked even when "all" is chosen, and width and height even for A4, where they hold 210
     * and 297.
     */
    private void cb_okActionPerformed(ActionEvent evt) {
        try {

            currentPrintSetting = new JSONObject();
            // Stores the displayed printer name, not the PrintService itself.
            currentPrintSetting.put("service", cbo_service.getSelectedItem().toString());
            currentPrintSetting.put("copy", getInteger(sle_copy.getText(), "打印份数"));

            // range is "all" or "selected", and start and end are stored in both cases.
            currentPrintSetting.put("range", rb_all.isSelected() ? "all" : "selected");
            currentPrintSetting.put("start", getInteger(sle_start.getText(), "开始页码"));
            currentPrintSetting.put("end", getInteger(sle_end.getText(), "结束页码"));

            currentPrintSetting.put("paper", cbo_paper.getSelectedItem().toString());
            currentPrintSetting.put("width", getNumber(sle_width.getText(), "纸张宽度"));
            currentPrintSetting.put("height", getNumber(sle_height.getText(), "纸张高度"));
            currentPrintSetting.put("left", getNumber(sle_left.getText(), "左边距"));
            currentPrintSetting.put("right", getNumber(sle_right.getText(), "右边距"));
            currentPrintSetting.put("top", getNumber(sle_top.getText(), "上边距"));
            currentPrintSetting.put("bottom", getNumber(sle_bottom.getText(), "下边距"));
            currentPrintSetting.put("orientation", rb_v.isSelected() ? LANDSCAPE : PORTRAIT);

            // Stored as a string; loadSetup reads it back with optInt.
            currentPrintSetting.put("needpreview", this.getJcb_preview().isSelected() ? "1" : "0");

            // Reached only after every put succeeded, so a true flag means a complete setting
            // object.
            isOnOK = true;
            dispose();

        } catch (Exception e) {
            // The message is the field name carried in tip, followed by a fixed suffix.
            Tools.ShowInfo(this, e.getMessage() + "不是合法的数字");
        }
    }

    /**
     * For A4 it writes 210 and 297 and disables both fields. For the custom size it only enables
     * them and keeps their text, so switching from A4 starts the custom size at 210 by 297. It
     * reads only the combo selection, so loadSetup can pass null.
     */
    private void cbo_paperActionPerformed(ActionEvent evt) {
        String paper = (String) cbo_paper.getSelectedItem();
        if (paper.equals(ISO_A4)) {
            sle_width.setText("210");
            sle_height.setText("297");
            sle_width.setEnabled(false);
            sle_height.setEnabled(false);
        }
        if (paper.equals(USER_CUSTOM_SIZE)) {
            sle_width.setEnabled(true);
            sle_height.setEnabled(true);
        }

    }

    private JLabel getJLabel20() {
        if (jLabel20 == null) {
            jLabel20 = new JLabel();
            jLabel20.setText("打印预览：");
            jLabel20.setBounds(10, 160, 60, 40);
        }
        return jLabel20;
    }

    /**
     * Lazy getter, so getJPanel2, loadSetup and the OK handler all share the one checkbox,
     * whichever reaches it first.
     */
    private JCheckBox getJcb_preview() {
        if (jcb_preview == null) {
            jcb_preview = new JCheckBox();
            jcb_preview.setText("打印前先预览");
            jcb_preview.setBounds(82, 169, 97, 23);
        }
        return jcb_preview;
    }
}
