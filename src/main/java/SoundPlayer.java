/*
 * Loads four sound players from resources, one MIDI and three WAVs, and plays one at a time by
 * index. play returns early when saveFlags[0] is off, the index is out of range or that player
 * failed to load. Otherwise it stops the current sound, applies the static volume and starts the
 * new one. stop saves the media time of a started player in a static field before stopping it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * SoundPlayer
 */
public final class SoundPlayer
{
	// volume: value in 0-100 range
	public static int volume = 80;

	private Player[] players;
	private int currentIndex = 0;
	private static long mediaTime = -1;

	public SoundPlayer()
	{
		players = new Player[4];
		// A loop count of -1 makes the MIDI repeat indefinitely, while the WAVs play once.
		players[0] = loadPlayer("/0.mid", 0, -1);
		players[1] = loadPlayer("/1.wav", 1, 1);
		players[2] = loadPlayer("/2.wav", 1, 1);
		players[3] = loadPlayer("/3.wav", 1, 1);
	}

	private final Player loadPlayer(String file, int type, int count)
	{
		Player p = null;
		InputStream is;

		if ((is = getClass().getResourceAsStream(file)) != null) {
			try {
				p = Manager.createPlayer(is, (type == 0 ? "audio/midi" : "audio/x-wav"));
				if(p!=null)
					p.prefetch();
				p.setLoopCount(count);
			} catch (Exception e) {
				System.out.println("wrong sound:" + file);
				e.printStackTrace();
				p = null;
			}

			// close stream, we don't need enymore
			try { is.close(); } catch (Exception e1) { }
		}

		return p;
	}

	public final void play(int sid)
	{
		// don't play if sounds are disabled, and sound number out of bounds
		if (!RaceCanvas.saveFlags[0] || players == null || sid < 0 ||
			sid >= players.length || players[sid] == null)
			return;

		// check if same sound is playing, then do not restart it...
		try {
			// The same index already in the STARTED state returns here, so repeated calls do not
			// restart a playing sound.
			if (currentIndex == sid && players[sid].getState() == Player.STARTED)
				return;
			stop();
			currentIndex = sid;
			VolumeControl vc = (VolumeControl) players[sid].getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume);
			// With volume 0 the level is still set, but the player is left stopped.
			if (volume > 0) {
				players[sid].start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop()
	{
		// stop current sound
		if (players == null || currentIndex < 0 ||
			players[currentIndex] == null)
			return;

		try {
			// save time
			if (players[currentIndex].getState() == Player.STARTED)
				mediaTime = players[currentIndex].getMediaTime();

			players[currentIndex].stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
