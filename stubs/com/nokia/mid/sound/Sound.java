// Stand-in for the Nokia UI API's Sound, which no registry serves. It stands for the phone's
// tone device: it plays nothing and keeps the state that play and stop set. Only the members
// GameCanvas uses are here.
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {}

	public void play(int loop)
	{
		this.state = SOUND_PLAYING;
	}

	public void stop()
	{
		this.state = SOUND_STOPPED;
	}

	public int getState()
	{
		return this.state;
	}
}
