package application;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/**
 * Plays the game's sounds: WAV files named by their type, each on a thread of its own.
 */
public class SoundPlayer {
	String dir;			// the folder of the sound files
	String types[];		// the file names of the sound types

	public SoundPlayer(String dir, String[] types) {
		this.dir = dir;
		this.types = types;
	}

	// play a sound at a volume in decibels, and wait for its end when asked to
	public Thread play(int type, boolean wait, float volume) {
		Thread t = new Thread(() -> {
			// The path is a plain concatenation, so dir must end with a separator. For example,
			// "sounds/" and "deal" give "sounds/deal.wav".
			try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(dir + types[type] + ".wav"))) {
				Clip clip = AudioSystem.getClip();
				clip.open(in);
				FloatControl gain = (FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);
				// The gain is in decibels. A value outside the control's range throws, and the
				// catch below then plays nothing.
				gain.setValue(volume);
				clip.start();
				// The clip length is in microseconds, so /1000 gives milliseconds. The extra 50 ms
				// keeps the clip from closing before it has played out.
				Thread.sleep(clip.getMicrosecondLength()/1000 + 50);
				clip.close();
			} catch (Exception ex) {
				// no sound device or no sound file: play nothing, the game goes on
			}
		});
		// As a daemon thread, a sound still playing does not keep the program from ending.
		t.setDaemon(true);
		t.start();
		if (wait) {
			try {
				// An interrupted wait returns early while the sound plays on.
				t.join();
			} catch (InterruptedException ex) {
			}
		}
		return t;
	}
}
