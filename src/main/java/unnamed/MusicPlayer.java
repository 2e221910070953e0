package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Music player for the game.
 */

public final class MusicPlayer {

	/** Reference to the media player instance. */
	private static MediaPlayer player = null;

	/** Reference to the applications context. */
	private static Context context;
	
	/** Id of a default music resource. */
	private static int resId;
	
	/** If the player has been stopped. */
	private static boolean paused = false;
	
	/** Volume of the music player. */
	private static int volume;
	
	/** Path to the current audio resource. */
	private static String path;

	/**
	 * Stops the current playback and releases the player resources.
	 */
	public static void stop() {
		
		// After stop() the field still refers to the released player; play() sees paused and
		// builds a new one through prepare().
		if (player == null) {return;}
		try {
			player.stop();
			player.release();
		} catch (Exception e) {
			Log.e("MusicHandler", "Stopping Error:" + e.getMessage());	
		}
		// Set even if stopping or releasing threw, so the next play() always rebuilds the player.
		paused = true;
		Log.d("MusicHandler", "Stopped");
		
	}
	
	
	/**
	 * Adjust the volume of the media playback on this player.
	 */
	public static void setVolume(final int aVolume) {
		
		// Stored before the null check so play() can apply it to a player created later.
		volume = aVolume;
		if (player == null) {return;}
		player.setVolume(volume, volume);						

	}


	/**
	 * Load a music resource so it is ready for playing.
	 */
	public static void load(final Context aContext, final String aPath) {
		
		// -1 makes prepare() load from path instead of a resource.
		resId = -1;
		path = aPath;
		
		context = aContext;
		prepare();
		
	}
	
	
	/**
	 * Play the loaded or default audio resource.
	 */
	public static void play(final boolean loop) {
		
		// Does nothing until load() has created a player.
		if (player == null) {return;}
		if (paused == true) {
			prepare();
			// prepare() leaves no player when the file cannot be opened.
			if (player == null) {return;}
			setVolume(volume);
			
			paused = false;
			Log.d("MusicHandler", "Reinitialized");
		}

		player.setLooping(loop);
		player.start();  // start last played
		Log.d("MusicHandler", "Started");

	}
	
	
	/**
	 * Destroys the player instance by releasing all resources associated
	 * with it.
	 */
	public static void release() {
		
		if (player == null) {return;}
		// Clearing the field makes later stop(), play() and setVolume() calls return early.
		player.release();		
		player = null;
		
	}
	

	/**
	 * Prepare the player instance.
	 */
	private static void prepare() {
		
		// The current player is released before a new one replaces it
		release();

		// Initialize a new player
		if (resId >= 0) {
			// Load default resource
			player = MediaPlayer.create(context, resId);
		} else {
			// Load file from filesystem
			if (path != null) {
				// setDataSource() needs the idle state, which reset() ensures.
				player = new MediaPlayer();
				player.reset();
					
				try {
					player.setDataSource(path);
					player.prepare();
				} catch (IOException e) {
					Log.e("MusicHandler", "Invalid filepath audio resource. Error:" + e.getMessage());
					// stop() catches its own errors and sets paused; release() clears the field, so
					// play() and setVolume() return early until a later load() succeeds.
					stop(); // make sure player is marked as stopped
					release();
				}
			}
		}
		
	}
	
	
}
