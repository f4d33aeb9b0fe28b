// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain Canvas that
// takes the whole screen. Only what GameCanvas uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		this.setFullScreenMode(true);
	}
}
