package belvaza.games.CasinoBonanza;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CasinoBonanza320 extends MIDlet{

	private GameScreen gameCanvas;
	private Display display;

	public void startApp() {
		// The game screen is created and started only once; later resumes just show it again
		if (gameCanvas == null) {
			gameCanvas = new GameScreen(this);
			gameCanvas.start();
		}
		display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
	}

	/**
	 * Call only after startApp, which assigns display; before that, display is null.
	 */
	public void vibrate(int duration){
		display.vibrate(duration);
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		// The screen is absent if destroyApp comes before startApp.
		if (gameCanvas != null) {
			gameCanvas.stop();
		}
	}
}
