/*
 * Runs a fixed-rate game loop on its own thread and gives a subclass the services it needs: a
 * 128x128 off-screen buffer, a 30-slot image cache, tone playback, settings saved in a record
 * store, a small random generator, key state and bitmap text. run creates the buffer, loads record
 * 1 into options and values, loads the two font sheets and calls drawScene once. After that it
 * calls updateScene and repaints on each frame while the canvas is shown. Once requestStop sets
 * the flag, the loop calls unloadScene, releases everything, saves record 1 and ends the midlet.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Target frame period in milliseconds; run waits out whatever part of it a frame did not use.
	 */
	public static int frameDelay = 100;
	
	/**
	 * All drawing goes into this off-screen image; paint only copies it to the screen.
	 */
	protected Graphics bufferGraphics = null;
	protected Image buffer = null;
	
	/**
	 * Volatile because requestStop may run on another thread while run polls this once per frame.
	 */
	protected volatile boolean stopRequested = false;
	
	/**
	 * Counts only frames run while the canvas was shown.
	 */
	protected long frameCount = 0;
	
	/**
	 * Parallel arrays of 30 slots: imageNames[i] names the image in images[i], and both are null
	 * for a free slot.
	 */
	protected Image[] images = null;
	protected String[] imageNames = null;
	
	/**
	 * The tone this canvas owns; stopSound stops and drops it before any new one starts.
	 */
	private Sound sound = null;
	
	/**
	 * Tone sequences indexed by the id given to playSound, each passed unchanged to the Sound
	 * class in its tone format.
	 */
	protected static final byte[][] soundData = new byte[][]
	{
		{ 2, 74, 58, 64, 4, 0, 15, 28, 70, 6, 32, -125, 16, 43, 2, 48, 0 },
		{ 2, 74, 58, 64, 4, 0, -11, 18, -126, -116, 46, -60, -110, 98, 11, -80, -93, 11, -79, 36, -104, -126, -20, 36, -62, -20, 56, -62, -20, 36, -62, -20, 56, -62, -20, 40, -62, -20, 73, 38, 32, -69, 10, 48, -69, 18, 73, -120, 46, -62, 76, 46, -61, -116, 46, -62, 76, 46, -61, -116, 46, -62, -116, 46, -60, -110, 98, 11, -80, -93, 11, -79, 36, -104, -126, -20, 36, -62, -20, 56, -62, -20, 36, -62, -20, 56, -62, -20, 40, -62, -20, 73, 38, 32, -69, 10, 48, -69, 18, 73, -120, 46, -62, 76, 46, -61, -116, 46, -62, 76, 46, -61, -116, 46, -62, -116, 46, -60, -110, 98, 11, -80, -93, 11, -79, 36, -104, -126, -20, 36, -62, -20, 56, -62, -20, 36, -62, -20, 56, -62, -20, 40, -62, -20, 73, 38, 32, -69, 10, 48, -69, 18, 73, -120, 46, -62, 76, 46, -61, -116, 46, -62, 76, 46, -61, -116, 46, -64, 0 },
		{ 2, 74, 58, 64, 4, 0, -117, 32, 77, -123, 88, 93, -123, 88, 77, -123, 88, 97, -124, -40, 85, -123, -40, 85, -120, 56, -60, -109, 98, 13, 49, 36, -40, 85, -124, 88, 77, -120, 52, -61, 12, 73, 22, 19, 97, 86, 23, 97, 86, 19, 97, 86, 24, 97, 54, 21, 97, 118, 21, 97, 54, 21, 97, -122, 19, 97, 86, 23, 97, 86, 32, -29, 18, 77, -120, 52, -60, -109, 97, 86, 17, 97, 54, 32, -45, 12, 49, 36, 88, 77, -123, 88, 93, -123, 88, 77, -123, 88, 97, -128, 0 },
		{ 2, 74, 58, 64, 4, 0, -107, 28, 81, -120, 54, -60, -106, 98, 13, -79, 37, 24, -125, 108, 73, 102, 32, -37, 18, 97, -120, 54, -60, -102, 98, 13, -79, 38, 24, -125, 108, 73, -90, 32, -37, 18, 81, -120, 54, -60, -106, 98, 13, -79, 37, 24, -125, 108, 73, 102, 32, -37, 18, 97, -120, 54, -60, -102, 98, 13, -79, 38, 24, -125, 108, 73, -90, 32, -37, 18, 81, 8, 54, -124, -106, 66, 13, -95, 37, 0, 0 },
		{ 2, 74, 58, 93, 81, -55, -123, -115, -84, -128, -60, 4, 0, 9, 28, -59, 24, -96, 0 },
		{ 2, 74, 58, 93, 81, -55, -123, -115, -84, -128, -60, 4, 0, 15, 28, -59, 18, -95, 122, 36, -27, 0, 0 },
		{ 2, 74, 58, 93, 81, -55, -123, -115, -84, -128, -60, 4, 0, 55, 24, -60, -107, 97, -58, 40, -85, 18, 113, -118, 34, -60, -100, 97, -122, 28, 1, 86, 28, 98, -118, -79, 39, 24, -94, 44, 73, -58, 24, 97, -64, 0, 0 }
	};
	
	/**
	 * Saved settings, written and read as record 1: three flags, then one int. options[0] gates
	 * every sound in playSound.
	 */
	protected boolean[] options = null;
	protected int[] values = null;
	
	/**
	 * Static, so all instances share one sequence, seeded from the clock.
	 */
	private static int seed = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
	
	/**
	 * keyCode is the key now down and drops to 0 on release. inputState is the event the scene
	 * reads; each press sets it, and with inputHeld on, repeat copies keyCode into it on each
	 * frame once 500 ms pass after the last press.
	 */
	private int keyCode = 0;
	private int inputState = 0;
	private long lastInputTime = 0;
	private boolean inputHeld = false;
	
	/**
	 * Per-font metrics indexed by fontType. charWidths is the glyph cell width in the sheet and
	 * charAdvance the pen step, so font 0 glyphs overdraw one column of the glyph before them.
	 * charSets gives each glyph's cell index.
	 */
	protected static final int[] charWidths = new int[] { 5, 5 };
	protected static final int[] charAdvance = new int[] { 4, 5 };
	protected static final int[] charHeights = new int[] { 7, 9 };
	protected static final String[] charSets = new String[] { "0123456789", "ABCÇDEFGĞHIİJKLMNOÖPQRSŞTUÜVWXYZ0123456789.,!?:;/-()*\' " };
	
	/**
	 * Loaded in run from the images named n and f; each sheet holds its glyphs side by side in one
	 * row.
	 */
	protected static final Image[] fontImages = new Image[] { null, null };
	
	/**
	 * When set, drawText moves each glyph by -1, 0 or +1 pixel on each axis, using nextRandom.
	 */
	protected boolean shaking = false;
	
	public void run()
	{
		// The buffer must exist before drawScene and the first paint, both of which use it.
		this.buffer = Image.createImage(128, 128);
		this.bufferGraphics = this.buffer.getGraphics();
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		this.options = new boolean[3];
		this.values = new int[1];
		// options and values must be allocated before loadRecord fills them from the store or
		// writes the defaults.
		loadRecord(1);
		this.images = new Image[30];
		this.imageNames = new String[30];
		for (int i = 0; i < 30; ++i)
		{
			this.images[i] = null;
			this.imageNames[i] = null;
		}
		// The image cache has to exist before the fonts load through getImage.
		fontImages[0] = getImage("n");
		fontImages[1] = getImage("f");
		this.drawScene();
		
		while (true)
		{
			long t = System.currentTimeMillis();
			
			// a held key repeats after half a second
			if (t - this.lastInputTime > 500 && this.inputHeld)
			{
				this.inputState = this.keyCode;
			}
			
			// While hidden, no frame is drawn or counted, but the loop still checks for a stop.
			if (this.isShown())
			{
				// Restores the full clip so a clip left by the scene cannot cut off the next
				// frame.
				this.bufferGraphics.setClip(0, 0, 128, 128);
				this.updateScene();
				this.repaint();
				// serviceRepaints waits until the pending paint has copied the buffer, so the next
				// update does not draw into it during the copy.
				this.serviceRepaints();
				++this.frameCount;
			}
			
			// Teardown order matters: unloadScene runs while images and buffer still exist, and
			// saveRecord runs before options and values are dropped, because it serializes them.
			if (this.stopRequested)
			{
				this.unloadScene();
				fontImages[0] = null;
				fontImages[1] = null;
				this.stopSound();
				this.clearImages();
				this.images = null;
				this.imageNames = null;
				this.saveRecord(1);
				this.options = null;
				this.values = null;
				this.bufferGraphics = null;
				this.buffer = null;
				
				if (GameMidlet.instance != null)
				{
					// destroyApp clears the static instance, so keep a local reference
					GameMidlet midlet = GameMidlet.instance;
					midlet.destroyApp(false);
					midlet.notifyDestroyed();
				}
				
				break;
			}
			
			// t becomes the time the frame took. A 30 ms frame then waits 70 ms; a frame of 100 ms
			// or more only yields.
			t = System.currentTimeMillis() - t;
			
			if (t < frameDelay)
			{
				// wait needs this object's monitor, hence the synchronized block.
				synchronized (this)
				{
					try { this.wait(frameDelay - t); }
					catch (InterruptedException e) {}
				}
			}
			else
			{
				Thread.yield();
			}
		}
	}
	
	protected abstract void drawScene();
	
	protected abstract void updateScene();
	
	protected abstract void unloadScene();
	
	/**
	 * The screen only ever receives finished frames, because drawing happens in bufferGraphics.
	 */
	protected void paint(Graphics g)
	{
		g.drawImage(this.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Only sets the flag; run sees it within one frame and does the teardown on its own thread.
	 */
	public void requestStop()
	{
		this.stopRequested = true;
	}
	
	/**
	 * Loads into the first free slot of the 30 and returns the image. A name already present is
	 * left as is. With all slots named, nothing loads. A failed load leaves the slot empty. Both
	 * return null.
	 */
	protected Image loadImage(String filename)
	{
		// The first empty slot ends the scan, so names in later slots are not checked.
		for (int i = 0; i < 30; ++i)
		{
			if (this.images[i] == null)
			{
				// The name is stored only if createImage succeeds, so a failure returns the slot's
				// null.
				try { this.images[i] = Image.createImage("/res/img/" + filename + ".png"); this.imageNames[i] = filename; }
				catch (Exception e) {}
				return this.images[i];
			}
			else if (this.imageNames[i] == null)
			{
				// A slot with an image but no name is cleared, and i = -1 restarts the scan at
				// slot 0 after ++i.
				this.images[i] = null;
				i = -1;
			}
			else if (this.imageNames[i].compareTo(filename) == 0)
			{
				return this.images[i];
			}
		}
		// Reached only when every slot is named and none matches.
		return null;
	}
	
	/**
	 * Frees the first slot holding this name; an unknown name does nothing.
	 */
	protected void unloadImage(String filename)
	{
		for (int i = 0; i < 30; ++i)
		{
			if (this.imageNames[i] != null && this.imageNames[i].compareTo(filename) == 0)
			{
				this.images[i] = null;
				this.imageNames[i] = null;
				return;
			}
		}
	}
	
	protected void clearImages()
	{
		for (int i = 0; i < 30; ++i)
		{
			this.images[i] = null;
			this.imageNames[i] = null;
		}
	}
	
	/**
	 * Searches every slot by name before falling back to loadImage. A named slot whose image is
	 * null loses its name, and the scan restarts from slot 0.
	 */
	protected Image getImage(String filename)
	{
		for (int i = 0; i < 30; ++i)
		{
			if (this.imageNames[i] != null && this.imageNames[i].compareTo(filename) == 0)
			{
				if (this.images[i] != null)
				{
					return this.images[i];
				}
				
				this.imageNames[i] = null;
				i = -1;
			}
		}
		
		return this.loadImage(filename);
	}
	
	/**
	 * The current tone stops even when sound is off, so clearing options[0] silences playback at
	 * the next call.
	 */
	protected void playSound(int id, boolean loop)
	{
		this.stopSound();
		
		if (this.options[0])
		{
			// id indexes soundData; an id outside 0..6 throws.
			this.sound = new Sound(soundData[id], Sound.FORMAT_TONE);
			// a count of 0 repeats forever
			this.sound.play(loop ? 0 : 1);
		}
	}
	
	protected void playSoundOnce(int id)
	{
		this.playSound(id, false);
	}
	
	protected void stopSound()
	{
		// The reference is dropped even when the tone has already ended.
		if (this.sound != null)
		{
			if (this.sound.getState() == Sound.SOUND_PLAYING)
			{
				this.sound.stop();
			}
			
			this.sound = null;
		}
	}
	
	/**
	 * Record 1 holds three booleans, then one int, read in the order writeState writes them; other
	 * ids read nothing.
	 */
	protected void readState(int id, DataInputStream dis) throws Exception
	{
		if (id == 1)
		{
			for (int i = 0; i < 3; ++i)
			{
				this.options[i] = dis.readBoolean();
			}
			
			for (int i = 0; i < 1; ++i)
			{
				this.values[i] = dis.readInt();
			}
		}
	}
	
	/**
	 * With newState true the fields are reset to false and 0 before they are written, so the
	 * stored defaults match the in-memory ones.
	 */
	protected void writeState(int id, DataOutputStream dos, boolean newState) throws Exception
	{
		if (id == 1)
		{
			for (int i = 0; i < 3; ++i)
			{
				if (newState)
				{
					this.options[i] = false;
				}
				
				dos.writeBoolean(this.options[i]);
			}
			
			for (int i = 0; i < 1; ++i)
			{
				if (newState)
				{
					this.values[i] = 0;
				}
				
				dos.writeInt(this.values[i]);
			}
		}
	}
	
	/**
	 * Serialization goes through these protected wrappers, so a subclass can override them to add
	 * fields to a record.
	 */
	protected void readRecord(int id, DataInputStream dis) throws Exception
	{
		this.readState(id, dis);
	}
	
	protected void writeRecord(int id, DataOutputStream dos, boolean newState) throws Exception
	{
		this.writeState(id, dos, newState);
	}
	
	/**
	 * Exceptions are swallowed; a read that fails partway keeps the fields read so far.
	 */
	protected void loadRecord(int id)
	{
		try
		{
			RecordStore rs = this.openRecordStore(id);
			byte[] data = rs.getRecord(1);
			this.deserializeState(id, data);
			rs.closeRecordStore();
		}
		catch (Exception e) {}
	}
	
	/**
	 * openRecordStore adds the record on first use, and RMS gives the first record id 1, so
	 * setRecord(1) finds it.
	 */
	protected void saveRecord(int id)
	{
		try
		{
			RecordStore rs = this.openRecordStore(id);
			byte[] data = this.serializeState(id, false);
			rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception e) {}
	}
	
	/**
	 * The store is named by the id as text, "1" for record 1. On first use it is created with a
	 * default record built with newState true, which also resets the in-memory fields.
	 */
	protected RecordStore openRecordStore(int id) throws Exception
	{
		try
		{
			return RecordStore.openRecordStore(String.valueOf(id), false);
		}
		catch (RecordStoreNotFoundException e)
		{
			RecordStore rs = RecordStore.openRecordStore(String.valueOf(id), true);
			byte[] data = this.serializeState(id, true);
			rs.addRecord(data, 0, data.length);
			return rs;
		}
	}
	
	private byte[] serializeState(int id, boolean newState) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		this.writeRecord(id, dos, newState);
		byte[] byteData = baos.toByteArray();
		dos.close();
		baos.close();
		return byteData;
	}
	
	private void deserializeState(int id, byte[] data) throws Exception
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		this.readRecord(id, dis);
		dis.close();
		bais.close();
	}
	
	/**
	 * Linear congruential step kept within 16 bits by %. The product can overflow and turn
	 * negative, and Math.abs after /10 makes the result 0..6553. Example: seed 1 becomes 10422 and
	 * returns 1042.
	 */
	protected int nextRandom()
	{
		seed = (seed * 10421 + 1) % (1 << 16);
		return Math.abs(seed / 10);
	}
	
	/**
	 * Clears both the held key and the pending event, so nothing repeats until a new press.
	 */
	protected void resetInput()
	{
		this.keyCode = 0;
		this.inputState = 0;
	}
	
	/**
	 * Changing repeat mode also drops the pending event, so the press that caused the change is
	 * not handled twice.
	 */
	protected void setHeld(boolean held)
	{
		this.inputHeld = held;
		this.inputState = 0;
	}
	
	protected void hold()
	{
		this.setHeld(true);
	}
	
	protected boolean hasInput()
	{
		return this.inputState != 0;
	}
	
	protected boolean isPrevious()
	{
		return this.isLeft() || this.isUp();
	}
	
	protected boolean isNext()
	{
		return this.isRight() || this.isDown();
	}
	
	protected boolean isSoftKey()
	{
		return this.isSoftLeft() || this.isSoftRight();
	}
	
	protected boolean isDown()
	{
		return this.inputState == DOWN;
	}
	
	protected boolean isFire()
	{
		return this.inputState == FIRE;
	}
	
	protected boolean isUp()
	{
		return this.inputState == UP;
	}
	
	protected boolean isLeft()
	{
		return this.inputState == LEFT;
	}
	
	protected boolean isRight()
	{
		return this.inputState == RIGHT;
	}
	
	/**
	 * keyPressed stores the raw codes -6 and -7 without mapping, and the two soft-key tests read
	 * them back.
	 */
	protected boolean isSoftLeft()
	{
		return this.inputState == -6;
	}
	
	protected boolean isSoftRight()
	{
		return this.inputState == -7;
	}
	
	/**
	 * -6 and -7 stay raw. Any other code becomes its game action if it has one; otherwise the raw
	 * code is kept.
	 */
	protected void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
			case -6:
			case -7:
				this.keyCode = keyCode;
				break;
				
			default:
				switch (this.keyCode = this.getGameAction(keyCode))
				{
					case UP:
					case LEFT:
					case RIGHT:
					case DOWN:
					case FIRE:
					case GAME_A:
					case GAME_B:
					case GAME_C:
					case GAME_D:
						break;
						
					default:
						this.keyCode = keyCode;
						break;
				}
		}
		
		// Each press sets the event and restarts the 500 ms repeat delay.
		this.inputState = this.keyCode;
		this.lastInputTime = System.currentTimeMillis();
	}
	
	/**
	 * Only keyCode clears. inputState keeps the press until resetInput or setHeld clears it, or
	 * until repeat, with inputHeld on, copies the 0 in.
	 */
	protected void keyReleased(int keyCode)
	{
		this.keyCode = 0;
	}
	
	/**
	 * Anchor bits: 1 right-aligns, 4 centres horizontally, 2 bottom-aligns and 8 centres
	 * vertically; with none set, x, y is the top-left. Example: font 1, "AB", anchor 4 at x 64
	 * starts at 64 - 2*5/2 = 59.
	 */
	protected void drawText(int fontType, String text, int x, int y, int anchor)
	{
		int len = text.length();
		
		if ((anchor & 1) != 0)
		{
			x -= len * charAdvance[fontType];
		}
		else if ((anchor & 4) != 0)
		{
			x -= len * charAdvance[fontType] / 2;
		}
		
		if ((anchor & 2) != 0)
		{
			y -= charHeights[fontType];
		}
		else if ((anchor & 8) != 0)
		{
			y -= charHeights[fontType] / 2;
		}
		
		for (int i = 0; i < len; ++i)
		{
			// A character missing from the font's set draws nothing but still takes one advance.
			int id = charSets[fontType].indexOf(text.charAt(i));
			
			if (id >= 0)
			{
				int dx = 0, dy = 0;
				
				if (this.shaking)
				{
					dx = this.nextRandom() % 3 - 1;
					dy = this.nextRandom() % 3 - 1;
				}
				
				// The clip shows one glyph cell, and the sheet is shifted left by id cells.
				// Example: font 0 digit 3 at x 10 draws the sheet at 10 - 15 = -5, showing sheet
				// columns 15..19.
				this.bufferGraphics.setClip(x + dx, y + dy, charWidths[fontType], charHeights[fontType]);
				this.bufferGraphics.drawImage(fontImages[fontType], x + dx - id * charWidths[fontType], y + dy, 0);
			}
			
			x += charAdvance[fontType];
		}
		
		// Restores the full clip for whatever draws next.
		this.bufferGraphics.setClip(0, 0, 128, 128);
	}
}
