/*
 * Shows a new GameView as the activity's only content, and calls the static GameView.resetGame
 * once the activity is destroyed.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: shows the game view.
 */

public final class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new GameView(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GameView.resetGame();
	}
}
