/*
 * Checks GraphicsLogic's colour parsing and drawing commands by reading single pixels of a 100x100
 * image that starts white. Commands are JSON arrays built by cmd.
 */
package gdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.junit.Test;

public class GraphicsLogicTest {
    GraphicsLogic logic = new GraphicsLogic();
    BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();

    {
        g.setColor(Color.white);
        g.fillRect(0, 0, 100, 100);
    }

    static JSONArray cmd(String json) {
        return new JSONArray(json);
    }

    @Test
    public void colourForms() {
        assertEquals(Color.red, logic.str2color("#ff0000"));
        assertEquals(new Color(1, 128, 3), logic.str2color("rgb(1, 128, 3)"));
        assertEquals(new Color(4, 5, 6), logic.str2color("[4,5,6]"));
        assertEquals(new Color(7, 8, 9), logic.str2color("rgba(7,8,9,0.5)"));
        // The alpha of the last rgba parsed is kept on the logic object.
        assertEquals(0.5f, logic.alpha, 0);
        assertNull("fully transparent", logic.str2color("rgba(7,8,9,0)"));
        // Empty and unparseable strings both fall back to black.
        assertEquals(Color.black, logic.str2color(""));
        assertEquals(Color.black, logic.str2color("nonsense"));
    }

    @Test
    public void fillRectBlendsItsAlpha() {
        logic.setFillColor(g, cmd("[8,'rgba(0,0,255,0.5)']"));
        logic.setStrokeColor(g, cmd("[7,'rgb(0,0,0)']"));
        logic.fillRect(g, cmd("[20,10,10,20,20]"));
        Color c = new Color(img.getRGB(15, 15));
        assertEquals(255, c.getBlue());
        // Half-transparent blue over white leaves red near 255 × 0.5, with a tolerance of 1 for
        // rounding.
        assertEquals(127, c.getRed(), 1);
        logic.setFillColor(g, cmd("[8,'rgba(0,0,255,0)']"));
        logic.fillRect(g, cmd("[20,50,50,20,20]"));
        assertEquals(Color.white.getRGB(), img.getRGB(55, 55));
    }

    @Test
    public void lineToDrawsFromTheLastPoint() {
        logic.setStrokeColor(g, cmd("[7,'rgb(0,0,0)']"));
        logic.moveTo(g, cmd("[11,10,40]"));
        logic.lineTo(g, cmd("[14,90,40]"));
        logic.lineTo(g, cmd("[14,90,80]"));
        // (50,40) lies on the first horizontal segment. (90,60) lies on the vertical one, which
        // starts where the first ended. (50,60) lies on neither.
        assertEquals(Color.black.getRGB(), img.getRGB(50, 40));
        assertEquals(Color.black.getRGB(), img.getRGB(90, 60));
        assertEquals(Color.white.getRGB(), img.getRGB(50, 60));
    }

    @Test
    public void clearRectWhitensTheAreaAndKeepsTheColour() {
        g.setColor(Color.black);
        g.fillRect(0, 0, 100, 100);
        logic.clearRect(g, cmd("[5,10,10,50,50]"));
        assertEquals(Color.white.getRGB(), img.getRGB(10, 30));
        assertEquals(Color.white.getRGB(), img.getRGB(30, 30));
        assertEquals(Color.black.getRGB(), img.getRGB(70, 70));
        // The colour set before the clear must still be in place afterwards.
        assertEquals(Color.black, g.getColor());
    }

    @Test
    public void restoreGoesBackToTheMatchingSave() {
        logic.setFillColor(g, cmd("[8,'#000000']"));
        logic.contextSave(g, cmd("[1]"));
        logic.translate(g, cmd("[25,10,10]"));
        logic.contextSave(g, cmd("[1]"));
        logic.translate(g, cmd("[25,20,20]"));
        logic.setClip(g, cmd("[19,0,0,5,5]"));
        // Undoes the second translation and the clip, leaving the (10,10) offset of the first
        // save.
        logic.contextRestore(g, cmd("[2]"));
        logic.fillRect(g, cmd("[20,0,0,10,10]"));
        logic.contextRestore(g, cmd("[2]"));
        logic.fillRect(g, cmd("[20,0,0,5,5]"));
        assertEquals("drawn at the first save's offset", Color.black.getRGB(), img.getRGB(18, 18));
        assertEquals(Color.black.getRGB(), img.getRGB(2, 2));
        // This pixel would be black only if the second translation to (30,30) had survived the
        // restore.
        assertEquals(Color.white.getRGB(), img.getRGB(32, 32));
    }

    @Test
    public void clipKeepsDrawingInside() {
        logic.setClip(g, cmd("[19,0,0,20,20]"));
        logic.setFillColor(g, cmd("[8,'#000000']"));
        logic.fillRect(g, cmd("[20,0,0,100,100]"));
        assertEquals(Color.black.getRGB(), img.getRGB(10, 21));
        assertEquals(Color.white.getRGB(), img.getRGB(10, 30));
        assertEquals(Color.white.getRGB(), img.getRGB(30, 10));
    }
}
