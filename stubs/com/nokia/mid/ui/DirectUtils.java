// Stand-in for Nokia's UI API (com.nokia.mid.ui), a device library that no package registry serves.
// It holds only the one member the game calls; the game does not use what it returns.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static Graphics getDirectGraphics(Graphics g) {
		return g;
	}
}
