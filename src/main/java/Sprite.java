/*
 * Holds a frame-sheet image with a position, speed and spare counters, and draws one frame of it
 * inside a 128x128 area. Movement is counted in thousandths of a pixel through speedX and speedY.
 * Drawing can be offset by the shared static camera. overlaps tests frame rectangles, and
 * collidesWith tests circles set by setCenter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public boolean visible = true;
	
	public Image image;
	
	/**
	 * The sheet splits into equal frames: sequence picks the row and frame the column when
	 * drawing.
	 */
	public int rows, columns;
	public int frameWidth, frameHeight;
	
	public int x, y;
	public int speedX, speedY;
	public int fractionX = 0, fractionY = 0;
	
	/**
	 * Shared by every sprite; paintWithCamera subtracts it, so moving the camera shifts the whole
	 * scene.
	 */
	public static int cameraX = 0, cameraY = 0;
	
	public int sequence = 0, frame = 0;
	
	public int[] flags = new int[3];
	
	public int counter = 0;
	public int timer = 0;
	public int state = 0;
	public int tick = 0;
	
	public int radius;
	public int centerOffsetX, centerOffsetY;
	
	public int boxX, boxY, boxWidth, boxHeight;
	
	public Sprite() {}
	
	public Sprite(Image image, int rows, int columns)
	{
		this.setImage(image, rows, columns);
	}
	
	public Sprite(Image image, int rows, int columns, int centerOffsetX, int centerOffsetY, int radius)
	{
		this.setImage(image, rows, columns);
		this.setCenter(centerOffsetX, centerOffsetY, radius);
	}
	
	/**
	 * Frame size uses integer division: a 50-pixel-wide sheet with 3 columns gives 16-pixel frames
	 * and drops the last 2 pixels.
	 */
	public void setImage(Image image, int rows, int columns)
	{
		this.image = image;
		this.rows = rows;
		this.columns = columns;
		this.frameWidth = this.image.getWidth() / this.columns;
		this.frameHeight = this.image.getHeight() / this.rows;
	}
	
	/**
	 * Each call adds speedX and speedY thousandths; a hidden sprite does not move.
	 */
	public void update()
	{
		if (this.visible)
		{
			this.move(this.speedX, this.speedY);
		}
	}
	
	public void move(int dx, int dy)
	{
		if (this.visible)
		{
			this.moveX(dx);
			this.moveY(dy);
		}
	}
	
	/**
	 * The position is fixed point in thousandths: speedX 1500 adds 1 pixel and keeps 500, so the
	 * next step adds 2. Java division truncates toward zero, so -1500 moves -1 and keeps -500.
	 */
	public void moveX(int dx)
	{
		this.fractionX += dx;
		this.x += this.fractionX / 1000;
		this.fractionX = this.fractionX % 1000;
	}
	
	public void moveY(int dy)
	{
		this.fractionY += dy;
		this.y += this.fractionY / 1000;
		this.fractionY = this.fractionY % 1000;
	}
	
	public void paintWithCamera(Graphics g)
	{
		if (this.visible)
		{
			drawFrame(g, this.x - cameraX, this.y - cameraY);
		}
	}
	
	public void draw(Graphics g)
	{
		if (this.visible)
		{
			drawFrame(g, this.x, this.y);
		}
	}
	
	private void drawFrame(Graphics g, int x, int y)
	{
		// Frames lying fully outside the 128x128 area are skipped.
		if (x + this.frameWidth > 0 && x < 128 && y + this.frameHeight > 0 && y < 128)
		{
			// The clip limits drawing to one frame. The sheet is shifted so that frame (sequence,
			// frame) lands at x, y.
			g.setClip(x, y, this.frameWidth, this.frameHeight);
			g.drawImage(this.image, x - this.frame * this.frameWidth, y - this.sequence * this.frameHeight, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 128, 128);
		}
	}
	
	/**
	 * Edges count as touching (>=), so frames that share only a border overlap. Only this sprite's
	 * visibility is checked.
	 */
	public boolean overlaps(Sprite t)
	{
		return this.visible && (this.x + this.frameWidth >= t.x && this.x <= t.x + t.frameWidth && this.y + this.frameHeight >= t.y && this.y <= t.y + t.frameHeight);
	}
	
	public void setCenter(int centerOffsetX, int centerOffsetY, int radius)
	{
		this.centerOffsetX = centerOffsetX;
		this.centerOffsetY = centerOffsetY;
		this.radius = radius;
	}
	
	/**
	 * Compares squared distance with the squared radius sum, so no square root is needed. Example:
	 * centres 3 and 4 apart on the two axes, with radii 2 and 3, give 25 <= 25, a hit.
	 */
	public boolean collidesWith(Sprite t)
	{
		if (this.visible)
		{
			int sx = this.x + this.centerOffsetX, sy = this.y + this.centerOffsetY, sr = this.radius;
			int tx = t.x + t.centerOffsetX, ty = t.y + t.centerOffsetY, tr = t.radius;
			return (sx - tx) * (sx - tx) + (sy - ty) * (sy - ty) <= (sr + tr) * (sr + tr);
		}
		
		return false;
	}
}
