package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset maker's full-screen canvas, which no registry serves. It is a plain
 * MIDP Canvas left in normal mode, because MicroEmulator shows a canvas's commands on the soft
 * keys only outside full-screen mode, and the game's Menu and Restart commands must be reachable.
 */
public abstract class FullCn extends Canvas {

    public FullCn(){
        super();
    }
}
