/*
 * Wraps MMAPI playback of bundled sounds and display vibration, both gated by the SettingsStore
 * switches. The constructor realizes one player per source pair at the stored level. play reuses
 * the current track or releases all players before prefetching a new one.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Basic wrapper for sound playback using the MMAPI.
 */
public final class SoundPlayer {

	/**
	 * Pairs of resource path and MIME type; player i uses entries i*2 and i*2+1.
	 */
	static String[] beepSource = { "/beep.mid", "audio/midi" };

	private Player[] players;
	private int[] volumes;
	private Display display;
	private boolean ready = false;
	private int currentTrack = -1;

	public SoundPlayer(Mabber20 app) {

		int level = SettingsStore.getLevel();
		display = Display.getDisplay(app);
		ready = true;
		try {
			int alerts = 1;
			players = new Player[alerts];
			volumes = new int[alerts];
			for (int i = 0; i < alerts; i++) {
				players[i] = Manager.createPlayer(getClass()
						.getResourceAsStream(beepSource[i * 2]),
						beepSource[i * 2 + 1]);
				players[i].realize();

				VolumeControl vCtrl = (VolumeControl) players[i]
						.getControl("VolumeControl");

				vCtrl.setLevel(level);
			}
		} catch (Exception e) {
			// Any failure while building players leaves ready false, which turns play into a
			// no-op.
			ready = false;
		}

	}

	public final void play(int p) {
		if (!SettingsStore.isSoundOn()) {
			return;
		}
		if (!ready) {
			return;
		}
		try {
			int no = findPlayingPlayer();
			// If nothing is started, or p is already the current track, p plays at once,
			// prefetched only when switching tracks.
			if (no == -1 || p == currentTrack) {
				if (p != currentTrack) {
					release();
					players[p].prefetch();
					currentTrack = p;
				}
				players[p].start();
				return;
			}
			// While another player is started, p replaces it only if its volume is at least as
			// high.
			if (volumes[no] > volumes[p]) {
			} else {
				if (p != currentTrack) {
					release();
					players[p].prefetch();
					currentTrack = p;
				}
				players[p].start();
			}
		} catch (Exception e) {
			return;
		}
	}

	public final void stop() {
		release();
	}

	public final void vibrate() {
		if (!SettingsStore.isVibrationOn()) {
			return;
		}
		try {
			display.vibrate(300);
		} catch (Exception e) {
			return;
		}

	}

	private int findPlayingPlayer() {
		for (int i = 0; i < 1; i++) {
			if (players[i] == null)
				continue;
			int state = players[i].getState();
			if (state == Player.STARTED) {
				return i;
			}
		}
		return -1;
	}

	private void release() {
		for (int i = 0; i < 1; i++) {
			try {
				players[i].stop();
				players[i].deallocate();
			} catch (Exception e) {

			}
		}
		// Resetting to -1 makes the next play prefetch its player again.
		currentTrack = -1;
	}

}
