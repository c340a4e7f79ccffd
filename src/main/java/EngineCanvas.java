/*
 * Provides a base game canvas for a handset: a frame loop on its own thread, a key bitmask, a
 * record-store backed settings array, and name-keyed caches of images and sounds shared through
 * static fields. A subclass supplies loadContent and updateFrame. startGame must run after
 * attachMidlet; it resets the caches, calls loadContent and only then sets ready, which lets run
 * call updateFrame on each pass. Key handlers set and clear bits in keyState that the static is*
 * queries read, and playSound checks the first saved setting before starting any player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Class skeleton to start handset engine
 */
public abstract class EngineCanvas extends GameCanvas implements Runnable {
        
    public static MainMidlet midlet = null;
    
    /**
     * Flags shared with the midlet: running ends run when cleared, ready gates updateFrame, and
     * paused is toggled by visibility and midlet state callbacks.
     */
    public static boolean paused = true;
    public static boolean ready = false;
    public static boolean running = true;
    
    public static Image screenImage = null;
    public static int screenWidth, screenHeight;
    public static Graphics graphics = null;
    public static Thread gameThread = null;
    
    /**
     * Bitmask of held keys: bits 0x2 to 0x200 hold game actions (up, down, left, right, fire, A to
     * D) and 0x400 to 0x200000 hold number keys 0 to 9, star and pound.
     */
    public static int keyState = 0;
    public static boolean soundEnabled = true;
    
    public static Image[] images;
    public static String[] imageNames;
    
    /**
     * Starts outside the slot range 0 to 9, so playSound's bounds check skips stopping a previous
     * player until some sound has been started.
     */
    public static int currentSoundIndex = 11;
    public static Player[] sounds = new Player[10];
    public static String[] soundNames = new String[10];
    
    /**
     * Settings mirrored from record store "s"; the first entry enables sound in playSound. Each is
     * persisted as a single signed byte, so a value such as 200 reads back as -56.
     */
    public static int[] savedSettings = {1, 1, 1};
    
    public long frameStartTime;
    public long frameTime;
    
    public EngineCanvas() {
        super(false);
    }
    
    public abstract void loadContent();
    public abstract void updateFrame();

    /**
     * Opens the store, creating it if needed. An empty store is seeded with the current defaults;
     * otherwise each entry is read back. Record ids start at 1, so setting i lives in record i +
     * 1. Any failure, including a store with fewer records than settings, returns false and leaves
     * the later entries unchanged.
     */
    public static boolean loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("s", true);
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < savedSettings.length; i++) {
                    byte[] data = new byte[]{(byte)savedSettings[i]};
                    store.addRecord(data, 0, data.length);
                }
            }
            else {
                for (int i = 0; i < savedSettings.length; i++) {
                    byte[] data = store.getRecord(i + 1);
                    // The stored byte is signed and widens to an int in the range -128 to 127.
                    savedSettings[i] = data[0];
                }
            }
            
            store.closeRecordStore();
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads first so the store exists and holds all records before setRecord overwrites one. An
     * index outside 0 to 2 throws and yields false.
     */
    public static boolean saveSetting(int index, int value) {
        if (loadSettings()) {
            try {
                savedSettings[index] = value;
                byte[] data = new byte[]{(byte)value};
                RecordStore store = RecordStore.openRecordStore("s", true);
                store.setRecord(index + 1, data, 0, data.length);
                store.closeRecordStore();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        else {
            return false;
        }
    }
    
    public void attachMidlet(MainMidlet midlet) {
        EngineCanvas.midlet = midlet;
        // Fixed logical screen size used by run as the clip rectangle; it is not read from the
        // canvas.
        screenWidth = 240;
        screenHeight = 320;
        graphics = getGraphics();
    }

    /**
     * Order matters: caches are emptied before loadContent fills them, and ready is set last so
     * the already running loop never calls updateFrame on half-loaded content.
     */
    public void startGame() {
        setFullScreenMode(true);
        // The switch to full screen gives the canvas a new off-screen buffer, so the loop's
        // graphics are taken from it again.
        graphics = getGraphics();
        initImageCache();
        clearSounds();
        loadContent();
        ready = true;
        paused = false;
    }
    
    /**
     * Each pass clips to the screen, lets the subclass draw when ready, pushes the off-screen
     * buffer and sleeps out the rest of an 85 ms frame. A frame that takes 30 ms sleeps 55 ms; one
     * taking 85 ms or more does not sleep, capping the rate near 11 frames per second. Exceptions
     * from a frame are swallowed, so the loop keeps going until running is cleared.
     */
    public void run() {
        while (running) {
            try {
                this.frameStartTime = System.currentTimeMillis();
                if (graphics != null)
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                if (ready)
                    updateFrame();
                flushGraphics();
                frameTime = System.currentTimeMillis() - frameStartTime;
                if (frameTime < 85) { 
                    try {
                        synchronized(this) {
                            Thread.sleep(85 - frameTime);
                        }
                    } catch(Exception e) {
                        System.out.println(e);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    public static void shutdown() {
        System.gc();
        midlet.exit();
    }

    public void hideNotify() {
        paused = true;
    }
    
    public void showNotify() {
        paused = false;
    }
    
    /**
     * Sets the bit for the raw key code and then, separately, the bit for whatever game action the
     * handset maps the code to. One press can therefore set two bits, for instance a number key
     * the device also reports as UP.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                keyState |= 0x00000400;
                break;
            case KEY_NUM1:
                keyState |= 0x00000800;
                break;
            case KEY_NUM2:
                keyState |= 0x00001000;
                break;
            case KEY_NUM3:
                keyState |= 0x00002000;
                break;
            case KEY_NUM4:
                keyState |= 0x00004000;
                break;
            case KEY_NUM5:
                keyState |= 0x00008000;
                break;
            case KEY_NUM6:
                keyState |= 0x00010000;
                break;
            case KEY_NUM7:
                keyState |= 0x00020000;
                break;
            case KEY_NUM8:
                keyState |= 0x00040000;
                break;
            case KEY_NUM9:
                keyState |= 0x00080000;
                break;
            case KEY_STAR:
                keyState |= 0x00100000;
                break;
            case KEY_POUND:
                keyState |= 0x00200000;
                break;
            default:
                break;
        }
        
        switch (getGameAction(keyCode)) {
            case UP:
                keyState |= 0x00000002;
                break;
            case LEFT:
                keyState |= 0x00000008;
                break;
            case DOWN:
                keyState |= 0x00000004;
                break;
            case RIGHT:
                keyState |= 0x00000010;
                break;
            case FIRE:
                keyState |= 0x00000020;
                break;
            case GAME_A:
                keyState |= 0x00000040;
                break;
            case GAME_B:
                keyState |= 0x00000080;
                break;
            case GAME_C:
                keyState |= 0x00000100;
                break;
            case GAME_D:
                keyState |= 0x00000200;
                break;
            default:
                break;
        }
    }
    
    /**
     * Clears the same bits keyPressed set, so a bit stays set from press to release. The codes -6
     * and -7 instead set the GAME_A and GAME_C bits on release. Those bits stay set until a
     * release mapped to that game action, or resetKeys, clears them.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                keyState &= ~0x00000400;
                break;
            case KEY_NUM1:
                keyState &= ~0x00000800;
                break;
            case KEY_NUM2:
                keyState &= ~0x00001000;
                break;
            case KEY_NUM3:
                keyState &= ~0x00002000;
                break;
            case KEY_NUM4:
                keyState &= ~0x00004000;
                break;
            case KEY_NUM5:
                keyState &= ~0x00008000;
                break;
            case KEY_NUM6:
                keyState &= ~0x00010000;
                break;
            case KEY_NUM7:
                keyState &= ~0x00020000;
                break;
            case KEY_NUM8:
                keyState &= ~0x00040000;
                break;
            case KEY_NUM9:
                keyState &= ~0x00080000;
                break;
            case KEY_STAR:
                keyState &= ~0x00100000;
                break;
            case KEY_POUND:
                keyState &= ~0x00200000;
                break;
            case -6: // left soft key
                keyState |= 0x00000040;
                break;
            case -7: // right soft key
                keyState |= 0x00000100;
                break;
            default:
                break;
        }
        
        switch (getGameAction(keyCode)) {
            case UP:
                keyState &= ~0x00000002;
                break;
            case LEFT:
                keyState &= ~0x00000008;
                break;
            case DOWN:
                keyState &= ~0x00000004;
                break;
            case RIGHT:
                keyState &= ~0x00000010;
                break;
            case FIRE:
                keyState &= ~0x00000020;
                break;
            case GAME_A:
                keyState &= ~0x00000040;
                break;
            case GAME_B:
                keyState &= ~0x00000080;
                break;
            case GAME_C:
                keyState &= ~0x00000100;
                break;
            case GAME_D:
                keyState &= ~0x00000200;
                break;
            default:
                break;
        }
    }
    
    /**
     * Empties all ten slots so loadSound fills from slot 0 again.
     */
    public static void clearSounds() {
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = null;
            soundNames[i] = null;
        }
    }

    /**
     * Does nothing when the name is already loaded. Otherwise it takes the first empty slot and
     * builds a player for /snd/<name>.amr, so slots fill in load order. A player that cannot be
     * created is stored as null under the name, and later playSound calls for it fail silently.
     */
    public static void loadSound(String name, int count) {
        int soundIndex;
        for (soundIndex = 0; soundIndex < soundNames.length; soundIndex++) {
            if (soundNames[soundIndex] != null && soundNames[soundIndex].compareTo(name) == 0)
                return;
        }
        
        if (soundIndex == soundNames.length) {
            for (soundIndex = 0; soundIndex < soundNames.length; soundIndex++) {
                if (soundNames[soundIndex] == null)
                    break;
            }
        }
        
        soundNames[soundIndex] = name;
        sounds[soundIndex] = createPlayer("/snd/" + name + ".amr", count);
    }

    public static Player createPlayer(String path, int count) {
        try {
            // The leading slash makes the path absolute within the jar; any failure is printed and
            // gives null.
            return Manager.createPlayer(midlet.getClass().getResourceAsStream(path), "audio/amr");
        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        }
    }
    
    /**
     * Acts only when the sound setting is above zero. It finds the named slot, stops the
     * previously started player if that is a different slot, sets the loop count and starts. With
     * slot 2 playing, a request for slot 5 stops 2 and makes 5 current; asking for slot 2 again
     * restarts it without a stop. Unknown names and player errors are ignored.
     */
    public static void playSound(String name, int loops) {
        try {
            if (savedSettings[0] > 0) {
                for (int soundIndex = 0; soundIndex < soundNames.length; soundIndex++) {
                    if (soundNames[soundIndex] != null && soundNames[soundIndex].compareTo(name) == 0) {
                        if (currentSoundIndex < sounds.length) {
                            if (currentSoundIndex != soundIndex) {
                                sounds[currentSoundIndex].stop();
                            }
                        }
                        sounds[soundIndex].setLoopCount(loops);
                        sounds[soundIndex].start();
                        currentSoundIndex = soundIndex;
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 100 fixed slots; a slot is in use when its image is non-null.
     */
    public static void initImageCache() {
        images = new Image[100];
        imageNames = new String [100];
        for (int i = 0; i < 100; i++) {
            images[i] = null;
            imageNames[i] = null;
        }
    }
    
    /**
     * Returns at once if the name is cached; otherwise loads /img/<name>.png into the first free
     * slot. A failed load leaves that slot empty and still returns, so the next load reuses it.
     */
    public static void loadImage(String name) {
        for (int i = 0; i < 100; i++) {
            if (images[i] != null && imageNames[i].compareTo(name) == 0) {
                return;
            }
        }
        
        int i;
        for (i = 0; i < 100; i++) {
            if (images[i] == null) {
                try {
                    images[i] = Image.createImage("/img/" + name + ".png");
                    imageNames[i] = name;
                } catch (Exception e) {
                }
                return;
            }
        }
        
        // Reached only when every slot is full.
        if (i == 100) {
            logError("maximum number of bitmaps reached");
        }
    }
    
    /**
     * Lazy lookup: a miss loads the image and searches again.
     */
    public static Image getImage(String name) {
        for (int i = 0; i < 100; i++) {
            if (images[i] != null && imageNames[i].compareTo(name) == 0) {
                return images[i];
            }
        }
        
        loadImage(name);
        try {
            // look up once more; an image that could not be loaded yields null
            for (int i = 0; i < 100; i++) {
                if (images[i] != null && imageNames[i].compareTo(name) == 0) {
                    return images[i];
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void logError(String error) {
        try {
            throw new Exception(error);
        } catch (Exception e) {
        }
    }
    
    /**
     * Clears every held-key bit, including the soft-key bits that a release sets.
     */
    public static void resetKeys() {
        keyState = 0;
    }
    
    /**
     * Each query tests one keyState bit and stays true from the recorded press until a matching
     * release or resetKeys clears it.
     */
    public static boolean isUp() {
        if ((keyState & 0x00000002) > 0)
            return true;
        return false;
    }
    
    public static boolean isDown() {
        if ((keyState & 0x00000004) > 0)
            return true;
        return false;
    }
    
    public static boolean isLeft() {
        if ((keyState & 0x00000008) > 0)
            return true;
        return false;
    }
    
    public static boolean isRight() {
        if ((keyState & 0x00000010) > 0)
            return true;
        return false;
    }
    
    public static boolean isFire() {
        if ((keyState & 0x00000020) > 0)
            return true;
        return false;
    }
    
    public static boolean isGameA() {
        if ((keyState & 0x00000040) > 0)
            return true;
        return false;
    }
    
    public static boolean isGameC() {
        if ((keyState & 0x00000100) > 0)
            return true;
        return false;
    }
    
    public static boolean isKey1() {
        if ((keyState & 0x00000800) > 0)
            return true;
        return false;
    }

    public static boolean isKey2() {
        if ((keyState & 0x00001000) > 0)
            return true;
        return false;
    }
    
    public static boolean isKey3() {
        if ((keyState & 0x00002000) > 0)
            return true;
        return false;
    }
    
    public static boolean isKey4() {
        if ((keyState & 0x00004000) > 0)
            return true;
        return false;
    }
    
    public static boolean isKey9() {
        if ((keyState & 0x00080000) > 0)
            return true;
        return false;
    }
    
}
