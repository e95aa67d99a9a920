/*
 * Integer codes for drawing operations, one static field each, named like the GraphicsLogic
 * methods that take the matching command array. The codes are not in declaration order, and 4 and
 * 9 are not assigned.
 */
package gdi;

public class CMD {
	public static int contextSave = 1;
	public static int contextRestore = 2;
	public static int clearRect = 5;
	public static int setColor = 6;
	public static int setStrokeColor = 7;
	public static int setFillColor = 8;
	public static int setLineWidth = 3;
	public static int drawRect = 10;
	public static int moveTo = 11;
	public static int setLineCap = 12;
	public static int setLineDash = 13;
	public static int lineTo = 14;
	public static int drawLine = 15;
	public static int beginPath = 16;
	public static int closePath = 17;
	public static int scale = 18;
	public static int setClip = 19;
	public static int fillRect = 20;
	public static int stroke = 21;
	public static int drawImage = 22;
	public static int drawStringWordwrap = 23;
	public static int drawStringSingleRow = 24;
	public static int translate = 25;
}
