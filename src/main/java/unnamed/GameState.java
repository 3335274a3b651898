package unnamed;

/**
 * Tick counter and key input. A key index (the key code for 0..59, else the game action, UP 1 to
 * GAME_D 12) maps to a switch number through keyTable. Pressing a key whose switch is n sets
 * switches[n] to 1 and events[n] to the tick; releasing it sets switches[n] to 0 and timers[n] to
 * the tick. Base commands 15, 16 and 17 test the three arrays.
 */
public class GameState {
    public static boolean ready;
    public static int state;
    public static int tick;

    public static int[] switches = new int[128];
    public static int[] events = new int[128];
    public static int[] timers = new int[128];
    /** The switch number of the last key pressed. */
    public static int lastValue;

    private static int[] keyTable = new int[60];

    static {
        for (int i = 0; i < 60; i++)
            keyTable[i] = i;
    }

    /** Maps key index i to switch number v (extended command 31). */
    public static void storeValue(int i, int v) {
        keyTable[i] = v;
    }

    public static void clearTimers() {
        for (int i = 0; i < timers.length; i++)
            timers[i] = 0;
    }

    public static void keyPressed(int key) {
        int n = keyTable[key];
        lastValue = n;
        switches[n] = 1;
        events[n] = tick;
    }

    public static void keyReleased(int key) {
        int n = keyTable[key];
        switches[n] = 0;
        timers[n] = tick;
    }
}
