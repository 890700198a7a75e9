/*
 * Turns D-pad/trackball key events into a single direction bit (up 2048, down 1024, left 512,
 * right 256) in keyStates and tells a GameKeyListener when it changes. Mode 1 (dpadKey1) sets the
 * direction on each event and relies on the run() thread to clear it once no press has arrived for
 * cacheTime ms. Mode 2 (dpadKey2) latches a direction on key-down until another direction or
 * center replaces it. switchTrackBallWay picks the mode and starts or stops the release thread to
 * match.
 */
package com.test.snes.input;

import android.view.KeyEvent;

import com.game.util.T;

public class Trackball implements Runnable
{
    private GameKeyListener gameKeyListener;
    /**
     * Holds at most one direction bit, or 0; it is replaced rather than OR-ed.
     */
    private volatile int keyStates;
    /**
     * Time of the last mode-1 key-down; -1 from startDpadKey1 until the first press.
     */
    private volatile long lPressDpadTime;
    private volatile boolean bolRunning;
    /**
     * Release delay in milliseconds; setCacheTime sets it in steps of 100.
     */
    private int cacheTime = 300; 
    public boolean bolEnable;
    /**
     * 1 selects dpadKey1, any other value dpadKey2.
     */
    private int trackballWay = 1;
    
    public Trackball(GameKeyListener gameKeyListener)
    {
        this.gameKeyListener = gameKeyListener;
    }
    
    public int getKeyStates()
    {
        return keyStates;
    }
    
    public void reset()
    {
        keyStates = 0;
    }
    
    public void setEnabled(boolean bolEnable)
    {
        this.bolEnable = bolEnable;
        if (!this.bolEnable)
        {
            // Disabling drops the held direction without notifying the listener.
            keyStates = 0;
            T.DEBUG("setEnabled"+bolEnable);
        }
    }
    
    private int getState(int keyCode)
    {
        switch (keyCode)
        {
        	case KeyEvent.KEYCODE_DPAD_UP:
        		return 2048;
        	case KeyEvent.KEYCODE_DPAD_DOWN:
        		return 1024;
        	case KeyEvent.KEYCODE_DPAD_LEFT:
        		return 512;
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
        		return 256;
        	case KeyEvent.KEYCODE_DPAD_CENTER:
        		// Center maps to the empty mask; dpadKey1 rejects it before this point, while
        		// dpadKey2 uses 0 to release.
        		return 0;
        	default:
        		return -1;
        }
    }
    
    private synchronized boolean dpadKey1(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            return false;
        }
        
        int action = event.getAction();
        int state = getState(keyCode);
        
        if (state == -1)
        {
            return false;
        }
        
        // Up events still set the direction but do not refresh the timer, so only presses keep a
        // direction alive.
        if (action == KeyEvent.ACTION_DOWN)
        {
            lPressDpadTime = System.currentTimeMillis();
        }
        
        if (keyStates != state)
        {
            keyStates = state;
            gameKeyListener.onGameKeyChanged();
        }
        

        return true;
    }
    
    private boolean dpadKey2(int keyCode, KeyEvent event)
    {
        // Repeats and releases are not consumed, so a latched direction survives key-up.
        if (event.getRepeatCount() > 0 || event.getAction() != KeyEvent.ACTION_DOWN)
        {
            return false;
        }
        
        int state;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            state = 0;
        }
        else
        {
            state = getState(keyCode);
        }
        
        if (state == -1)
        {
            return false;
        }

        if (keyStates != state)
        {
            keyStates = state;
            gameKeyListener.onGameKeyChanged();
        }
        
        return true;
    }
    
    public boolean onKey(int keyCode, KeyEvent event)
    {
        // Key codes that do not map to a direction return false so the caller can handle them.
        return (trackballWay == 1) ? dpadKey1(keyCode, event) : dpadKey2(keyCode, event);
    }
    
    public void startDpadKey1()
    {
        // lPressDpadTime of -1 makes the first check see a long gap, which has no effect while
        // keyStates is 0.
        bolRunning = true;
        lPressDpadTime = -1;
        
        new Thread(this).start();
    }
    
    public void stopDpadKey1()
    {
        // Only clears the flag; the thread exits after its current sleep.
        bolRunning = false;
    }
    
    public void setCacheTime(int cacheTime)
    {
        // For example setCacheTime(3) gives 300 ms, which equals the default.
        this.cacheTime = (cacheTime * 100);
    }
    
    public void switchTrackBallWay(int trackBallWay)
    {
        this.trackballWay = trackBallWay;
        
        // Only one release thread is started, because bolRunning is checked first.
        if (trackBallWay == 1 && !bolRunning)
        {
            startDpadKey1();
        }
        
        if (trackBallWay == 2)
        {
            stopDpadKey1();
        }
    }
    
    // Releases the held direction once no press was seen for cacheTime ms
    @Override
    public void run()
    {
        // Polling every 300 ms means a direction is released between cacheTime and cacheTime + 300
        // ms after the last key-down.
        while (bolRunning)
        {
        	try
        	{
        		Thread.sleep(300L);
        	}
        	catch (InterruptedException e)
        	{
        		// An interrupt does not stop the loop; only bolRunning does.
        		e.printStackTrace();
        	}
        	
        	// Held with dpadKey1, so a press between the check and the reset is not wiped.
        	synchronized (this)
        	{
        		if ((System.currentTimeMillis() - lPressDpadTime >= this.cacheTime) && keyStates != 0)
        		{
        			keyStates = 0;
        			gameKeyListener.onGameKeyChanged();
        		}
        	}
        } 
    }
}
