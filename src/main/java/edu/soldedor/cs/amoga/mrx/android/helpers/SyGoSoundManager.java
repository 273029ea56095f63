/*
 * Plays a named game sound or a vibration for an action. playSound looks for a bundled raw
 * resource with that name first, then for a previously downloaded .ogg in the app's private files,
 * and otherwise downloads the file through DownloadManager and plays it once the download
 * succeeds. Each playback runs on its own SoundThread, which may set the music stream volume from
 * the action's volume and restore it when the player completes. A volume outside 0..1, such as the
 * -1 default, leaves the device volume unchanged.
 */
package edu.soldedor.cs.amoga.mrx.android.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.DownloadManager;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class SyGoSoundManager {

	private static String mName = "MrX " + SyGoSoundManager.class.getSimpleName();

	private static SyGoSoundManager instance;
	/**
	 * Vibration length in milliseconds used for the "v" identifier.
	 */
	private static long VIBRATE_TIME = 180;
	private static final String SOUND_FORMAT = ".ogg";

	private SyGoSoundManager() {

	}

	/**
	 * Returns an instance of SoundManager
	 */
	public static SyGoSoundManager getInstance() {
		// Created on the first call and reused afterwards.
		if (instance == null) {
			instance = new SyGoSoundManager();
		}
		return instance;
	}

	/**
	 * Play the goal sound. Uses the identifier and volume of the given action.
	 */
	public void playSound(Context context, Action goalAction) {
		String identifier = goalAction.getIdentifier();
		// Stays -1 unless the action carries a parsable value, see getVolume.
		float volume = getVolume(goalAction);

		playSound(context, identifier, volume);
	}
	
	public void playSound(Context context, String identifier, float volume) {
		// The identifier "v" means vibrate instead of playing audio, so no sound file is looked
		// up.
		if (identifier.equals("v")) {
			SyGoLog.v(mName, "Playing vibrate \"sound\"");
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(VIBRATE_TIME);
		} else {
			// A volume of 1 maps to the stream maximum in SoundThread.
			if (identifier.equals("sc")) { // special case
				// load and play the sound with 100% volume level
				volume = 1;
			}
	
			// Reflection on R.raw finds a bundled resource whose field name equals the identifier;
			// a missing field throws NoSuchFieldException, which leads to the file and download
			// fallbacks below.
			try {
				// first try to load the sound from the raw directory
				Field field = R.raw.class.getField(identifier);
				SyGoLog.d(mName, "Playing Sound " + identifier + " form raw directory.");
				SoundThread st = new SoundThread(context, field.getInt(new R.raw()), volume);
				st.start();
			} catch (NoSuchFieldException e) {
				List<String> list = Arrays.asList(context.fileList());
				// Cached files are named identifier plus ".ogg", e.g. "bell" becomes "bell.ogg".
				if (list.contains(identifier + SOUND_FORMAT)) {
					// the sound is saved in the app dir from earlier use, so use that one
					playSoundFormAppDir(context, identifier + SOUND_FORMAT, volume);
				} else {
					// download the sound from the server
					downloadAndStartPlayback(context, identifier, volume);
				}
			} catch (IllegalAccessException e) {
				
			}
		}
	}

	private void downloadAndStartPlayback(Context context, String identifier, float volume) {
		final Context finalContext = context;
		final String filename = identifier + SOUND_FORMAT;
		// The identifier "sc" is forced to full volume for the downloaded file as well.
		final float playbackVolume = filename.equals("sc" + SOUND_FORMAT) ? 1 : volume;
		SyGoLog.v(mName, "Downloading Sound " + identifier + " form server.");
		// Playback happens later in the callback; if the download fails nothing plays and only a
		// debug message is logged.
		DownloadManager.getInstance().downloadFromServer(filename,
			new DownloadManager.DownloadRunnable() {
				@Override
				public void run() {
					if (success()) {
						playSoundFormAppDir(finalContext, filename, playbackVolume);
					} else {
						SyGoLog.d(mName, "Faild to download sound " + filename + " form server.");
		}
	}});
	}

	private float getVolume(Action goalAction) {
		// -1 means no volume: SoundThread changes the stream volume only for values from 0 to 1.
		float volume = -1;
		if (goalAction.getParameters() != null) {
			String stringVolume = null;
			// The volume is read from the action parameters under the key "noKeyYet"; if the value
			// is missing or fails to parse, -1 is kept.
			stringVolume = goalAction.getParameters().get("noKeyYet");
			if (stringVolume != null) {
				try {
					volume = Float.valueOf(stringVolume);
				} catch (Exception e) {
					// no volume available, so use the standard
				}
			}
		}
		return volume;
	}

	private void playSoundFormAppDir(Context context, String filename, float volume) {
		SyGoLog.v(mName, "Playing Sound " + filename + " form download directory.");
		try {
			SoundThread st = new SoundThread(context, context.openFileInput(filename), volume);
			st.start();
		} catch (IOException e) {
			SyGoLog.e(mName, "Failed to play sound " + filename + " form download directory.", e);
		}
	}
	
	/**
	 * Plays one sound and blocks this thread on monitor until onCompletion signals the end, so the
	 * thread lives exactly as long as the playback.
	 */
	private class SoundThread extends Thread implements MediaPlayer.OnCompletionListener {

		private Object monitor = new Object();

		private MediaPlayer mp;

		private FileInputStream file;
		private int resid;
		private float volume = -1;
		/**
		 * Set only for a volume in 0..1; it guards both raising the stream volume and restoring
		 * it.
		 */
		private boolean raiseVolume = false;
		private int oldStreamVolume;

		private Context context;

		private SoundThread(Context context, int resid, float volume) {
			this.context = context;
			this.resid = resid;
			this.volume = volume;
			if (volume >= 0 && volume <= 1) {
				raiseVolume = true;
			}
		}

		private SoundThread(Context context, FileInputStream file, float volume) {
			this.context = context;
			this.file = file;
			this.volume = volume;
			if (volume >= 0 && volume <= 1) {
				raiseVolume = true;
			}
		}

		@Override
		public void run() {
			try {
				synchronized (monitor) {
					if (file != null) {
						mp = new MediaPlayer();
						// The file descriptor is handed to the player, so the stream can be closed
						// right after setDataSource and before prepare.
						mp.setDataSource(file.getFD());
						file.close();
						mp.prepare();
					} else {
						mp = MediaPlayer.create(context, resid);
					}
					mp.setOnCompletionListener(this);
					if (raiseVolume) {
						AudioManager audio = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
						// store old volume
						oldStreamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
						// Scales the fraction to the stream's volume steps and truncates: 0.5 with
						// a maximum of 15 gives (int) 7.5 = 7.
						int playbackVolume = (int) (volume * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, playbackVolume, AudioManager.FLAG_VIBRATE);
					}
					mp.start();
					// wait releases monitor, so onCompletion can enter its synchronized block and
					// notify.
					monitor.wait();
				}
			} catch (IOException e) {
				// release the player and stop this thread
				mp.release();
				return;
			} catch (InterruptedException e) {
				// stop this thread
				return;
			} finally {
				// Clears the field on every exit path; the player itself is released in
				// onCompletion or in the IOException handler.
				mp = null;
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			synchronized (monitor) {
				// The mp parameter shadows the field. The player is released and the volume
				// restored only once playback has stopped; otherwise run keeps waiting.
				if (mp.isPlaying()) {
					SyGoLog.w(mName, "Should stop MediaPlayer, but mp still playing!");
				} else {
					mp.release();
					if (raiseVolume) {
						// restore volume to original value before playing sound
						AudioManager audio = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, oldStreamVolume, AudioManager.FLAG_VIBRATE);
					}
					monitor.notifyAll();
				}
			}
		}
	}

}
