// Stand-in for the native SNES core (an engine that is not rebuilt here). It runs no game code and
// draws no pixels: it keeps the loaded ROM, options, key states and a frame count, writes and reads
// state files (ROM path and frame count), and while "soundEnabled" is on feeds com.test.Media
// silent samples as the core did.
package com.test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Emulator {
	private static final int SAMPLE_RATE = 22050;
	private static final int FRAME_MILLIS = 16;
	// one frame of 16-bit mono silence
	private final byte[] samples = new byte[SAMPLE_RATE / 60 * 2];
	private final Map<String, String> options = new HashMap<String, String>();
	private String rom;
	private int keyStates;
	private long frames;
	private boolean paused;
	private boolean quit;

	public boolean initialize(String libPath, String engine) {
		return true;
	}

	public synchronized void setOption(String name, String value) {
		options.put(name, value);
		if (name.equals("soundEnabled")) {
			if (isSoundEnabled())
				Media.audioCreate(SAMPLE_RATE, 16, 1);
			else
				Media.audioStop();
		}
	}

	public void setOption(String name, boolean value) {
		setOption(name, Boolean.toString(value));
	}

	private boolean isSoundEnabled() {
		return "true".equals(options.get("soundEnabled"));
	}

	public synchronized void setKeyStates(int states) {
		keyStates = states;
	}

	public synchronized boolean loadROM(String file) {
		if (file == null || !new File(file).canRead() || new File(file).length() == 0)
			return false;
		rom = file;
		frames = 0;
		notifyAll();
		return true;
	}

	public synchronized void unloadROM() {
		rom = null;
	}

	public synchronized void reset() {
		frames = 0;
	}

	public synchronized boolean saveState(String file) {
		if (rom == null)
			return false;
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeUTF(rom);
				out.writeLong(frames);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized boolean loadState(String file) {
		if (rom == null)
			return false;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				if (!rom.equals(in.readUTF()))
					return false;
				frames = in.readLong();
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized void pause() {
		paused = true;
		Media.audioPause();
	}

	public synchronized void resume() {
		paused = false;
		if (isSoundEnabled())
			Media.audioStart();
		notifyAll();
	}

	public synchronized void cleanUp() {
		quit = true;
		rom = null;
		notifyAll();
	}

	// Runs frames until cleanUp(); idles while paused or without a ROM.
	public synchronized void run() {
		try {
			while (!quit) {
				if (paused || rom == null) {
					wait();
					continue;
				}
				frames++;
				if (isSoundEnabled())
					Media.audioPlay(samples, samples.length);
				wait(FRAME_MILLIS);
			}
		} catch (InterruptedException e) {
		}
		quit = false;
	}
}
