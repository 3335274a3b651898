/*
 * Sets up the display and full-screen canvas once, then a separate thread starts the scripts and
 * loops: update the world, scroll the camera, then paint and wait for the paint. The loop ends
 * when destroyApp or a script clears running, or when the sleep is interrupted; after that the
 * music stops and the MIDlet destroys itself.
 */
package RapidM;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Dialogue;
import unnamed.MediaPlayer;
import unnamed.ScriptObject;

/**
 * The MIDlet: shows the canvas and runs the game loop, one tick every 50 ms, until a script ends
 * the game (extended command 5) or crashes.
 */
public class CGame extends MIDlet implements Runnable {
    public static CGame instance;
    public static Display display;
    public static boolean running;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean vibrationSupported;
    /** Made by the first sound command. */
    public static MediaPlayer player;

    private static final int TICK = 50;
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; returning here keeps a second canvas and a second
        // loop thread from being made.
        if (instance != null)
            return;

        instance = this;
        display = Display.getDisplay(this);
        // A zero-length vibrate starts no vibration but still reports whether the device has a
        // vibrator.
        vibrationSupported = display.vibrate(0);
        canvas = new GameCanvas();
        display.setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        ScriptObject.startGame(null);
        while (running) {
            long start = System.currentTimeMillis();
            ScriptObject.updateWorld();
            Dialogue.scroll();
            canvas.repaint();
            // Blocks until paint has run, so the canvas draws this tick's state before the next
            // update changes it.
            canvas.serviceRepaints();
            // Only the unused part of the tick is slept: a 12 ms tick sleeps 38 ms, and a 60 ms
            // tick sleeps not at all.
            long left = TICK - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (player != null)
            player.stop();
        notifyDestroyed();
    }
}
