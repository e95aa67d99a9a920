/*
 * Stand-in for the JPrintPreviewPane of the outside sos.preview library, which no registry serves:
 * a small working replacement with only the members that print.PrintPreview and websocket.Server
 * call.
 */
package sos.preview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * One component a page of the book, each painting its page on white paper at the current zoom
 * through the book's own Printable. Modes: 0 selection, 1 zoom (fit or 100 %), 2 zoom in, 3 zoom
 * out, each on a left click.
 */
public class JPrintPreviewPane extends JPanel {
    private static final double STEP = 1.25;
    private final Pageable book;
    private final ArrayList<JComponent> pages = new ArrayList<JComponent>();
    private double zoom = 1;
    private int mode = 0;
    private int selected = -1;

    public JPrintPreviewPane(Pageable book) {
        this.book = book;
        setBackground(Color.gray);
        setLayout(getUtility().createMatrixLayout(this, 1, 1));
        for (int i = 0; i < book.getNumberOfPages(); i++) {
            PageComponent page = new PageComponent(i);
            pages.add(page);
            add(page);
        }
    }

    public JComponent getPageComponent(int pageIndex) {
        return pages.get(pageIndex);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
        revalidate();
        repaint();
    }

    public double getZoom() {
        return zoom;
    }

    @Override
    public void setLayout(LayoutManager mgr) {
        super.setLayout(mgr);
        revalidate();
        repaint();
    }

    public Utility getUtility() {
        return new Utility();
    }

    public static class Utility {
        /**
         * Pages in that many columns, as many rows as they need.
         */
        public LayoutManager createMatrixLayout(JPrintPreviewPane pane, int rows, int columns) {
            return new GridLayout(0, columns, 10, 10);
        }
    }

    class PageComponent extends JComponent {
        final int index;

        PageComponent(int index) {
            this.index = index;
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    onClick(PageComponent.this.index);
                }
            });
        }

        PageFormat format() {
            return book.getPageFormat(index);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension((int) (format().getWidth() * zoom) + 10, (int) (format().getHeight() * zoom) + 10);
        }

        @Override
        protected void paintComponent(Graphics g) {
            int w = (int) (format().getWidth() * zoom);
            int h = (int) (format().getHeight() * zoom);
            Graphics2D g2 = (Graphics2D) g.create((getWidth() - w) / 2, 5, w, h);
            g2.setColor(Color.white);
            g2.fillRect(0, 0, w, h);
            g2.scale(zoom, zoom);
            g2.setColor(Color.black);
            try {
                book.getPrintable(index).print(g2, format(), index);
            } catch (Exception e) {
            }
            g2.dispose();
            if (index == selected) {
                g.setColor(Color.blue);
                g.drawRect((getWidth() - w) / 2 - 2, 3, w + 3, h + 3);
            }
        }
    }

    private void onClick(int index) {
        if (mode == 0) {
            selected = index;
            repaint();
        } else if (mode == 1) {
            PageFormat pf = book.getPageFormat(index);
            Dimension view = getParent().getSize();
            double fit = Math.min(view.width / pf.getWidth(), view.height / pf.getHeight());
            setZoom(zoom == 1 ? fit : 1);
        } else if (mode == 2) {
            setZoom(zoom * STEP);
        } else if (mode == 3) {
            setZoom(zoom / STEP);
        }
    }
}
