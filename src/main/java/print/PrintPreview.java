/*
 * Shows the WorkSheetView's pages in a preview window and sends them to a chosen print service. A
 * call to print runs run, which builds the frame, a PrintBook with one entry per view page, the
 * preview pane and a toolbar, then either shows the frame maximized or schedules doPrint on the
 * event thread. setPrintParameter has to be called before doPrint runs, since doPrint uses the
 * stored service, format and attributes. doPrint always disposes the frame, and the close handler
 * sends printCancel over the WebSocket when the view's allPageOK is false, then clears the view
 * cache.
 */
package print;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import sos.preview.JPrintPreviewPane;
import sos.preview.PrintPreviewSupport;

import util.FF;

public class PrintPreview implements Printable {
	public JFrame frame;
	public JPrintPreviewPane printPreviewPane;
	private PrintBook sampleBook;
	public WorkSheetView View;

	/**
	 * Set only by setPrintParameter and read only in doPrint; they stay null until then.
	 */
	PrintService Service;
	PageFormat page;
	HashPrintRequestAttributeSet config;
	WebSocket conn;
	/**
	 * May be null, in which case setPrintTimes posts nothing.
	 */
	JSONObject moreInfo;
	private boolean needPreview = true;

	public PrintPreview(WorkSheetView view, boolean preview, WebSocket conn,
			JSONObject moreInfo) {
		super();
		this.View = view;
		this.needPreview = preview;
		this.conn = conn;
		this.moreInfo = moreInfo;
	}

	public void setPrintParameter(PrintService service, PageFormat page,
			HashPrintRequestAttributeSet config) {
		this.Service = service;
		this.page = page;
		this.config = config;
	}

	/**
	 * Builds the toolbar row: a print button, four mode toggles, the zoom list from
	 * PrintPreviewSupport, and one-page and two-page layout buttons.
	 */
	private JPanel createZoomTab(final PrintPreviewSupport support,
			final JFrame pFrame) {
		JPanel zoomingPanel = new JPanel();

		zoomingPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		JButton print = new JButton("打印");
		print.setName("print");
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doPrint();
			}
		});
		zoomingPanel.add(print);

		{
			JToggleButton selectionButton = new JToggleButton(new AbstractAction(
					"选择") {
				public void actionPerformed(ActionEvent event) {
					printPreviewPane.setMode(0);
				}
			});

			selectionButton.setSelected(true);
			selectionButton
					.setToolTipText("<html>切换到选择模式<blockquote><font size=2>在选择模式中，通过左键点击可以加亮当前页.</font></blockquote></html>");
			zoomingPanel.add(selectionButton);

			JToggleButton zoomInButton = new JToggleButton(new AbstractAction(
					"放大") {
				public void actionPerformed(ActionEvent event) {
					printPreviewPane.setMode(2);
				}
			});
			zoomingPanel.add(zoomInButton);

			JToggleButton zoomOutButton = new JToggleButton(new AbstractAction(
					"缩小") {
				public void actionPerformed(ActionEvent event) {
					printPreviewPane.setMode(3);
				}
			});
			zoomingPanel.add(zoomOutButton);

			JToggleButton zoomButton = new JToggleButton(new AbstractAction("缩放") {
				public void actionPerformed(ActionEvent event) {
					printPreviewPane.setMode(1);
				}
			});
			zoomingPanel.add(zoomButton);

			// The group keeps at most one of the four toggles selected, so picking one clears the
			// others.
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(selectionButton);
			buttonGroup.add(zoomInButton);
			buttonGroup.add(zoomOutButton);
			buttonGroup.add(zoomButton);
		}

		JComboBox zoomComboBox = support.getZoomComboBox(true, true);
		zoomComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Lays the content pane out again so the pane's new zoomed size is reflected in
				// the scroll area.
				pFrame.getContentPane().doLayout();
			}
		});
		zoomComboBox.setSelectedIndex(10);
		zoomingPanel.add(zoomComboBox);

		JButton simplePage = new JButton(new AbstractAction("单页") {
			public void actionPerformed(ActionEvent event) {
				// A 1 by 1 matrix shows one page at a time; the two-page button uses 1 by 2 for
				// two side by side.
				printPreviewPane.setLayout(printPreviewPane.getUtility()
						.createMatrixLayout(printPreviewPane, 1, 1));
			}
		});

		JButton twoPage = new JButton(new AbstractAction("两页") {
			public void actionPerformed(ActionEvent event) {
				printPreviewPane.setLayout(printPreviewPane.getUtility()
						.createMatrixLayout(printPreviewPane, 1, 2));
			}
		});

		zoomingPanel.add(simplePage);
		zoomingPanel.add(twoPage);

		return zoomingPanel;
	}

	public void doPrint() {
		try {
			frame.setVisible(false);
			final Pageable book = sampleBook.getBook();
			PrinterJob pj = PrinterJob.getPrinterJob();
			// Only the first printable is handed to the job, which keeps calling it with higher
			// indexes until NO_SUCH_PAGE, so all view pages print through it. With zero view pages
			// getPrintable(0) throws, which lands in the catch below.
			pj.setPrintable(book.getPrintable(0), page);

			pj.setPrintService(Service);

			pj.print(config);
			setPrintTimes();
		} catch (Exception ex) {
			FF.log("打印失败 " + FF.exceptionMessage(ex));
			// Nothing was printed: marked as before the last page, so windowClosed sends
			// printCancel.
			View.allPageOK = false;
		}
		// Runs on success and failure alike; disposing fires windowClosed, which sends printCancel
		// when allPageOK is false and clears the view cache.
		frame.dispose();
		frame = null;
	}

	public void setPrintTimes() {
		if (moreInfo == null)
			return;
		try {
			// Sends moreInfo as the request body; without a homeURL key the target becomes just
			// the path. Any failure is only logged.
			FF.postStringToURL(moreInfo.optString("homeURL", "")
					+ "/increaseBillPrintTimes", moreInfo.toString(), "UTF-8",
					false);
		} catch (Exception ex) {
			FF.log(ex.getMessage());
		}
	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		run(pf);
		return NO_SUCH_PAGE;
	}

	public void run(PageFormat pageFormat) {
		frame = new JFrame("打印预览");
		frame.setAlwaysOnTop(true);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// Checking isOpen keeps the cancel message from being sent on a socket that has
				// already closed.
				if (!View.allPageOK && conn.isOpen()) {
					conn.send(new JSONObject().put("action", "printCancel")
							.toString());
				}
				View.clearCache();
			}
		});
		// The page count is read once here, so each entry gets the same pageFormat and pages added
		// to the view later are not in this book.
		sampleBook = new PrintBook(View, frame);
		int pn = View.getPageCount();
		for (int i = 0; i < pn; i++) {
			sampleBook.addPage(pageFormat);
		}
		final Pageable book = sampleBook.getBook();
		printPreviewPane = new JPrintPreviewPane(book);
		JScrollPane scrollPane = new JScrollPane(printPreviewPane);
		PrintPreviewSupport support = new PrintPreviewSupport(printPreviewPane,
				false);
		final JToolBar toolbar = new JToolBar();
		JPanel zoomingPanel = createZoomTab(support, frame);
		toolbar.add(zoomingPanel);

		frame.getContentPane().setLayout(new BorderLayout());

		frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
		frame.getContentPane().add(toolbar, BorderLayout.NORTH);

		if (needPreview) {
			// Opened on top so the window appears in front; the call queued below lifts that once
			// the frame is showing.
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			frame.setVisible(true);
			// Bring the window to front once, then let other windows overlap it
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					frame.setAlwaysOnTop(false);
				}
			});
		} else {
			// Without preview the frame is never shown; printing runs later on the event thread,
			// after this print() call has returned. pack() makes it displayable, so that dispose
			// fires windowClosed here too.
			frame.pack();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doPrint();
				}
			});
		}
	}
}
