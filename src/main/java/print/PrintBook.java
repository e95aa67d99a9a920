/*
 * Collects print pages for a Pageable where every page is a PagePrintable that draws a
 * WorkSheetView page, each paired by index with its own PageFormat. addPage grows both lists, and
 * getBook copies the current pairs into a java.awt.print.Book. The inner printable reads the
 * view's page count on each call, so the view, not the list size, decides where printing stops.
 */
package print;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public class PrintBook implements Pageable {
	/**
	 * Parallel to pageFormats: entry i of each list forms page i, so both lists must always change
	 * together.
	 */
	private List<Printable> pages = new ArrayList<Printable>();
	private List<PageFormat> pageFormats = new ArrayList<PageFormat>();
	private WorkSheetView View;
	private JFrame pFrame;

	public PrintBook(WorkSheetView view, JFrame frame) {
		this.View = view;
		this.pFrame = frame;
	}

	/**
	 * Returns a new Book built from a snapshot of the lists, so pages added later do not appear in
	 * a Book returned earlier.
	 */
	public Book getBook() {
		Book book = new Book();
		int numPages = getNumberOfPages();
		for (int i = 0; i < numPages; i++) {
			Printable printable = getPrintable(i);
			PageFormat pageFormat = getPageFormat(i);
			book.append(printable, pageFormat);
		}
		return book;
	}

	public void addPage(PageFormat pageFormat) {
		try {
			pageFormats.add(pageFormat);
			pages.add(new PagePrintable());
		} catch (Exception e) {
		}
	}

	public void removePage(int pageIndex) throws IndexOutOfBoundsException {
		// pages is removed first, so an out-of-range index throws here before pageFormats is
		// touched and the lists stay aligned.
		pages.remove(pageIndex);
		pageFormats.remove(pageIndex);
	}

	public int getNumberOfPages() {
		return pages.size();
	}

	public PageFormat getPageFormat(int pageIndex)
			throws IndexOutOfBoundsException {
		return pageFormats.get(pageIndex);
	}

	public Printable getPrintable(int pageIndex)
			throws IndexOutOfBoundsException {
		return pages.get(pageIndex);
	}

	/**
	 * Holds no page number of its own; the pageIndex passed in picks the view page, so one
	 * instance can serve every index.
	 */
	class PagePrintable implements Printable {
		public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
				throws PrinterException {
			Graphics2D g2 = (Graphics2D) graphics;
			// Drawing to a screen device means this is a preview rendering
			boolean isPreview = g2.getDeviceConfiguration().getDevice()
					.getType() == GraphicsDevice.TYPE_RASTER_SCREEN;
			// For a view of 3 pages, indexes 0 to 2 are drawn and index 3 returns NO_SUCH_PAGE
			// without drawing.
			int pageCount = View.getPageCount();

			if (pageIndex < pageCount) {
				View.onPrint(isPreview, g2, pageIndex);
			} else {
				return NO_SUCH_PAGE;
			}

			return pageIndex < pageCount ? PAGE_EXISTS : NO_SUCH_PAGE;
		}
	}
}
