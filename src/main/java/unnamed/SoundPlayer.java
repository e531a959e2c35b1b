/*
 * Wraps one Nokia tone-format Sound built from the next block of a ResourceReader. The static
 * playing field follows the listener callbacks, so preparing any player first stops whichever
 * sound is playing.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

/*
 * Uses the Sound API.
 */
public class SoundPlayer implements SoundListener
{
	private Sound sound;
	public static int volume = 64;
	public static SoundPlayer current = null;
	private static Sound playing;

	public SoundPlayer(ResourceReader reader)
	{
		try
		{
			byte[] data = new byte[reader.nextLength()];
			reader.nextStream().readFully(data);
			sound = new Sound(data, Sound.FORMAT_TONE);
			sound.setSoundListener(this);
		}
		catch (Exception e)
		{
			sound = null;
		}
	}

	public static void stopPlaying()
	{
		if (null == playing)
		{
			return;
		}

		if (playing.getState() == Sound.SOUND_PLAYING)
		{
			try
			{
				current = null;
				playing.stop();
			}
			catch (Exception ex)
			{
				playing = null;
			}
		}
	}

	private boolean prepare()
	{
		if (null == sound)
		{
			return false;
		}

		// Volume is capped at 255; zero or below means muted, and nothing plays.
		if (volume > 255)
		{
			volume = 255;
		}
		else if (volume <= 0)
		{
			return false;
		}

		stopPlaying();
		sound.setGain(volume);
		return true;
	}

	public void play()
	{
		if (!prepare())
			return;
		try
		{
			current = this;
			sound.play(1);
		}
		catch (Exception ex)
		{
		}
	}

	public void soundStateChanged(Sound sound, int event)
	{
		switch (event)
		{
			case Sound.SOUND_PLAYING:
				// Set from this callback, so stopPlaying can reach a sound started by any player.
				playing = sound;
				break;
			case Sound.SOUND_STOPPED:
				playing = null;
				break;
		} // switch
	}

	public void playLooped()
	{
		if (!prepare())
			return;
		try
		{
			// A loop count of 0, which the Nokia Sound API treats as endless.
			sound.play(0);
		}
		catch (Exception ex)
		{
		}
	}
}
