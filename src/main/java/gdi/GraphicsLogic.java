/*
 * Applies canvas-style drawing commands to a Graphics2D, one method per command, each reading its
 * arguments from a JSONArray starting at index 1. Pen position, the fill colour with its alpha,
 * the line width and a stack of saved graphics states live on the instance between calls. The
 * commands for one picture must therefore go through the same object in order. Colour strings are
 * parsed by str2color, which also sets alpha as a side effect.
 */
package gdi;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;

import util.Base64Coder;
import util.FF;
import util.Tools;
import util.URLUtil;

public class GraphicsLogic {

	/**
	 * Pen position: set by moveTo, used and advanced by lineTo.
	 */
	public int lastX, lastY;
	Color lastFillColor = Color.white;
	/**
	 * Alpha of the colour most recently parsed by str2color; each parse resets it to 1 first.
	 */
	float alpha = 1;
	// The alpha of lastFillColor: alpha is reset by every colour parsed after it.
	float fillAlpha = 1;

	/**
	 * A fully transparent colour comes back as null and is drawn as white here.
	 */
	public void setStrokeColor(Graphics2D g, JSONArray cmd) {
		Color c = str2color(cmd.getString(1));
		if (c == null) {
			c = Color.white;
		}
		g.setColor(c);
	}

	public void stroke(Graphics2D g, JSONArray cmd) {
	}

	public void setClip(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		// The clip is taller than requested by twice the line width, e.g. height 20 with lineWidth
		// 3 clips 26 pixels.
		Tools.setClip(g, new Rectangle(x, y, width, height + lineWidth * 2));
	}

	/**
	 * fillAlpha must be copied right after parsing, because the next str2color call resets alpha;
	 * a null colour is kept and makes fillRect draw nothing.
	 */
	public void setFillColor(Graphics2D g, JSONArray cmd) {
		Color c = str2color(cmd.getString(1));
		lastFillColor = c;
		fillAlpha = alpha;
		g.setColor(c);
	}

	/**
	 * The string is parsed twice; g ends up with the fill result because it is set last.
	 */
	public void setColor(Graphics2D g, JSONArray cmd) {
		setStrokeColor(g, cmd);
		setFillColor(g, cmd);
	}

	public void setLineCap(Graphics2D g, JSONArray cmd) {
		String capEnum = cmd.getString(1);
	}

	public void moveTo(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		lastX = x;
		lastY = y;
	}

	public void scale(Graphics2D g, JSONArray cmd) {
		double xScale = cmd.getDouble(1);
		double yScale = cmd.getDouble(2);
		g.scale(xScale, yScale);
	}

	public void translate(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		g.translate(x, y);
	}

	/**
	 * Example: moveTo 10,10 then lineTo 50,10 draws a horizontal segment with the current stroke
	 * and leaves the pen at 50,10 for the next lineTo.
	 */
	public void lineTo(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		g.drawLine(lastX, lastY, x, y);
		lastX = x;
		lastY = y;
	}

	/**
	 * The image is scaled into dx, dy, dw, dh; any read or decode error is swallowed and nothing
	 * is drawn.
	 */
	public void drawImage(Graphics2D g, JSONArray cmd) {
		String imgSource = cmd.getString(1);
		int sx = cmd.getInt(2);
		int sy = cmd.getInt(3);
		int sw = cmd.getInt(4);
		int sh = cmd.getInt(5);
		int dx = cmd.getInt(6);
		int dy = cmd.getInt(7);
		int dw = cmd.getInt(8);
		int dh = cmd.getInt(9);
		String origin = cmd.getString(10);
		// data:image/png;base64
		int p = imgSource.indexOf("base64,");
		// Data URLs are decoded from the text after "base64," and are not fetched.
		if (p >= 0) {
			String t = imgSource.substring(p + 7);
			char[] cs = t.toCharArray();
			byte[] b = Base64Coder.decode(cs);
			try {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
				g.drawImage(img, dx, dy, dw, dh, null);
			} catch (Exception e) {
			}
			return;
		}
		if (imgSource.indexOf("://") < 0) {
			// E.g. origin "base/" and source "a.png" give "base/a.png".
			imgSource = origin + imgSource;// 支持相对路径
		}
		if (imgSource.indexOf("fileServer") >= 0) {
			String params = URLUtil.getParameterStringOfURL(imgSource);
			LinkedHashMap<String, String> paramMap = URLUtil.splitParameter(params);
			String objectName = paramMap.get("objectName");
			String serverIndex = paramMap.get("serverIndex");
			if (objectName == null) {
				objectName = "";
			}
			if (serverIndex == null) {
				serverIndex = "1";
			}
			// Signs serverIndex.objectName with missing values defaulted, e.g. only objectName=x
			// signs "1.x"; the sign is appended with &, so the URL is expected to carry a query
			// already.
			String sign = FF.encryptString(serverIndex + "." + objectName, "YOUR_SIGN_KEY");
			imgSource += "&sign=" + sign;
		}
		BufferedInputStream bis = null;
		try {
			URL url = new URL(imgSource);
			DataInputStream dataInputStream = new DataInputStream(url.openStream());
			bis = new BufferedInputStream(dataInputStream);
			BufferedImage preImage = ImageIO.read(bis);
			g.drawImage(preImage, dx, dy, dw, dh, null);
		} catch (Exception e) {
		} finally {
			try {
				bis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Empty gives black; "#rrggbb" goes through Color.decode. Otherwise the text inside [] or ()
	 * is taken, quotes are removed and it is split on commas, so "rgba(255,0,0,0.5)" gives red
	 * with alpha 0.5. A fourth component of 0 returns null, and fewer than three parts or any
	 * parse error gives black.
	 */
	public Color str2color(String s) {
		try {
			alpha = 1;
			if (s.isEmpty()) {
				return Color.black;
			}
			if (s.isEmpty()) {
				return Color.white;
			}
			if (s.startsWith("#")) {
				return Color.decode(s);
			}
			int p = s.indexOf("[");
			if (p >= 0) {
				s = s.substring(p + 1);
				p = s.indexOf("]");
				if (p > 0) {
					s = s.substring(0, p);
				}
			}
			p = s.indexOf("(");
			if (p >= 0) {
				s = s.substring(p + 1);
				p = s.indexOf(")");
				if (p > 0) {
					s = s.substring(0, p);
				}
			}
			if (s.equals("b,l,a,c")) {
				return Color.black;
			}

			if (s.equals("#,0,0,0")) {
				return Color.black;// 简单替换
			}
			if (s.equals("#,c,0,0")) {
				return Color.black;// 简单替换
			}
			if (s.equals("#,0,0,c")) {
				return Color.black;// 简单替换
			}
			s = FF.replaceAll(s, "\"", "");// 可能是"xxx"
			String[] c = s.split(",");
			if (c.length >= 3) {
				int r = Integer.valueOf(c[0].trim());
				int g = Integer.valueOf(c[1].trim());
				int b = Integer.valueOf(c[2].trim());
				if (c.length == 4) {// 透明色
					alpha = Float.valueOf(c[3].trim());
					if (alpha == 0) {
						return null;
					}
				}
				return new Color(r, g, b);
			} else {
				return Color.black;
			}
		} catch (Exception e) {
			return Color.black;
		}
	}

	public int lineWidth = 1;
	// contextSave pushes stroke, colour, transform and clip; contextRestore pops the latest.
	ArrayDeque<Object[]> savedContexts = new ArrayDeque<Object[]>();

	/**
	 * lineWidth is remembered for setLineDash and setClip.
	 */
	public void setLineWidth(Graphics2D g, JSONArray cmd) {
		int width = cmd.getInt(1);
		lineWidth = width;
		g.setStroke(Tools.getStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
	}

	/**
	 * A single dash length gives equal dashes and gaps, e.g. 4 on and 4 off, with butt caps; a
	 * later setLineWidth replaces it with a solid stroke.
	 */
	public void setLineDash(Graphics2D g, JSONArray cmd) {
		int dash = cmd.getInt(1);
		g.setStroke(Tools.getStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
				new float[] { dash }, 1));
	}

	public void contextSave(Graphics2D g, JSONArray cmd) {
		savedContexts.push(new Object[] { g.getStroke(), g.getColor(), g.getTransform(), g.getClip() });
	}

	/**
	 * Restores only state held by g; pen position, fill colour and lineWidth are not part of a
	 * saved entry. A restore without a matching save throws NoSuchElementException.
	 */
	public void contextRestore(Graphics2D g, JSONArray cmd) {
		Object[] saved = savedContexts.pop();
		g.setStroke((Stroke) saved[0]);
		g.setColor((Color) saved[1]);
		g.setTransform((AffineTransform) saved[2]);
		g.setClip((Shape) saved[3]);
	}

	public void drawRect(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		g.drawRect(x, y, width, height);
	}

	/**
	 * Clears by painting white, then puts the previous colour back.
	 */
	public void clearRect(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Color oldColor = g.getColor();
		g.setColor(Color.white);

		g.fillRect(x, y, width, height);
		g.setColor(oldColor);
	}

	/**
	 * Uses the colour from the last setFillColor or setColor, not g's current colour, and leaves g
	 * set to it. A fillAlpha of 0.5 paints through a SRC_OVER composite that is removed
	 * afterwards.
	 */
	public void fillRect(Graphics2D g, JSONArray cmd) {
		if (lastFillColor == null) {
			return;
		}
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		if(this.fillAlpha>0&&this.fillAlpha!=1) {
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.fillAlpha);
			Composite oldAlpha = g.getComposite();
			g.setComposite(composite);
			g.setColor(lastFillColor);
			g.fillRect( x, y, width, height);
			g.setComposite(oldAlpha);
		}else {
			boolean noColor=false;
			if (noColor) {
				Color nc = pureColor(lastFillColor);
				g.setColor(nc);
			} else {
				g.setColor(lastFillColor);
			}
			g.fillRect(x, y, width, height);
		}
	}

	/**
	 * Weighted grey 0.30R+0.59G+0.11B is compared with 128: (200,200,200) gives 60+118+22=200, so
	 * white; (100,100,100) gives 100, so black.
	 */
	public Color pureColor(Color c) {
		int threshold = 128;
		int r = (int) (c.getRed() * 0.30);
		int g = (int) (c.getGreen() * 0.59);
		int b = (int) (c.getBlue() * 0.11);
		int rgb = r + g + b;// 得到灰色值
		if (rgb > threshold) {
			// 高于阀值显示白色 ;
			return Color.white;
		} else {
			// 低于阀值显示黑色 ;
			return Color.black;
		}
	}

	public void drawStringSingleRow(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Rectangle rc = new Rectangle(x, y, width, height);
		String s = cmd.getString(5);
		int bkMode = cmd.getInt(6);// 0=透明 1=不透明
		// Each str2color call resets alpha, and a zero-alpha colour arrives here as null.
		Color bkcolor = str2color(cmd.getString(7));
		Color textColor = str2color(cmd.getString(8));
		String FontName = cmd.getString(9);
		int FontSize = cmd.getInt(10);
		boolean FontBold = cmd.getBoolean(11);
		boolean FontItalic = cmd.getBoolean(12);
		boolean FontUnderline = cmd.getBoolean(13);
		int hAlign = cmd.getInt(14);
		int vAlign = cmd.getInt(15);
		boolean MultiLine = false;
		// 0=nomal 1=末尾省略 2=中间
		Tools.DrawString(g, rc, s, bkMode, bkcolor, textColor, FontName, FontSize, FontBold, FontItalic, FontUnderline,
				hAlign, vAlign, MultiLine, -1, 1);
	}

	/**
	 * Same layout as drawStringSingleRow plus optional index 16 (line spacing, default -1) and 17
	 * (wrap style, default 2); a 17-element array sets only the spacing.
	 */
	public void drawStringWordwrap(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Rectangle rc = new Rectangle(x, y, width, height);
		String s = cmd.getString(5);
		int bkMode = cmd.getInt(6);// 0=透明 1=不透明
		Color bkcolor = str2color(cmd.getString(7));
		Color textColor = str2color(cmd.getString(8));
		String FontName = cmd.getString(9);
		int FontSize = cmd.getInt(10);
		boolean FontBold = cmd.getBoolean(11);
		boolean FontItalic = cmd.getBoolean(12);
		boolean FontUnderline = cmd.getBoolean(13);
		int hAlign = cmd.getInt(14);
		int vAlign = cmd.getInt(15);
		boolean MultiLine = true;
		int lineSpacing = -1;
		if (cmd.length() > 16) {
			lineSpacing = cmd.getInt(16);
		}
		int wordWrapStyle = 2;
		if (cmd.length() > 17) {
			wordWrapStyle = cmd.getInt(17);
		}
		// 0=nomal 1=末尾省略 2=中间
		Tools.DrawString(g, rc, s, bkMode, bkcolor, textColor, FontName, FontSize, FontBold, FontItalic, FontUnderline,
				hAlign, vAlign, MultiLine, lineSpacing, wordWrapStyle);
	}

}
