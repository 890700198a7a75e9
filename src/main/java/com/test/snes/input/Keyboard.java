/*
 * Merges hardware key presses and orientation-sensor tilt into one bitmask of pressed game keys,
 * keyStates. Key codes below 128 are mapped to mask bits through keysMap; unmapped codes go to an
 * optional fallback View.OnKeyListener. Tilt readings set or clear bits 0x100/0x200 and
 * 0x400/0x800 in the same mask. Each time a bit changes, the GameKeyListener is told, and it can
 * read the result through getKeyStates.
 */
package com.test.snes.input;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;

import com.game.util.T;
import com.test.GameSNes;

public class Keyboard  implements SensorEventListener
{
    private GameKeyListener gameKeyListener;
    private View.OnKeyListener keyListener;
    /**
     * Counts low-accuracy sensor events to space out sensor re-registration.
     */
    int count;
    SensorManager mSensorManager ;
    Activity activity; 
	/**
	 * Indexed by Android key code; each entry is the mask bit for that key, or 0 when unmapped.
	 */
	private int[] keysMap = new int[128];
    /**
     * Bits set by mapped keys and by tilt share this one mask, so a mapped key using one of the
     * tilt bits can be set or cleared by either source.
     */
    private int keyStates;
    
	public Keyboard(Activity mactivity)
	{
		activity=mactivity;
		mSensorManager=(SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}
    public Keyboard(GameKeyListener gameKeyListener, Activity mactivity)
    {
        this.gameKeyListener = gameKeyListener;
        activity=mactivity;
        mSensorManager=(SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        
    }
    
    public int getKeyStates()
    {
        return this.keyStates;
    }
    
    public void reset()
    {
        // Drops all pressed bits without notifying the listener.
        this.keyStates = 0;
    }
    public void registerSensor()
    {
    	 Sensor mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
         // Fastest delay so tilt changes reach the mask with as little lag as the device allows.
         mSensorManager.registerListener(this, mOrientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }
    public void setOnKeyListener(View.OnKeyListener keyListener)
    {
        this.keyListener = keyListener;
    }
    
    public void clearKeyMap()
    {
        for (int i = 0; i < keysMap.length; i++)
        {
            keysMap[i] = 0;
        }
    }
    
    public void mapKey(int key, int keyCode)
    {
        // Codes outside 0..127 are ignored silently, so such keys stay unmapped. For example
        // mapKey(0x10, KeyEvent.KEYCODE_A) stores 0x10 at index 29.
        if (keyCode < 0 || keyCode >= keysMap.length)
        {
            return;
        }
        keysMap[keyCode] = key;
    }
    
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        // Codes past the table are left unhandled, without reaching the fallback listener.
        if (keyCode >= keysMap.length)
        {
            return false;
        }
        
    	int key = keysMap[keyCode];
        if (key == 0)
        {
            if (keyListener != null)
            {
                return keyListener.onKey(view, keyCode, event);
            }
            else
            {
                return false;
            }
        }
        
        // Auto-repeat events are still consumed by returning true but leave the mask unchanged, so
        // the listener hears only the first down and the up.
        if (event.getRepeatCount() == 0)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                keyStates |= key;
            }
            else
            {
                // Any action other than down, such as up, clears the bit; with A mapped to 0x10, a
                // down then an up turns the mask 0x10 on and back off.
                keyStates &= ~key;
            }
            
            gameKeyListener.onGameKeyChanged();
        }
        
        return true;
    }
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}
	public void setActivity(Activity mactivity) {
		activity=mactivity;
		
	}
	public void unregisterSensor() {
		mSensorManager.unregisterListener(this);
		
	}
	// Tilt on values[1] drives 0x100/0x200, tilt on values[2] drives 0x800/0x400
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		float[] values=event.values;
    	 // Only orientation events are used; other sensor types fall through with no effect.
    	 if(event.sensor.getType()==Sensor.TYPE_ORIENTATION){
    		 if(event.accuracy<1){
    			 GameSNes.instance.showEmpty(View.VISIBLE);
    			 // count starts at 0, so the first low-accuracy event and every 80th after it
    			 // re-register the sensor.
    			 if(count++%80==0){
    				 unregisterSensor();
    				 registerSensor();
    			 }
    		 }else{
    			 // Tilt is only evaluated while accuracy is at least 1.
    			 GameSNes.instance.showEmpty(View.GONE);
    		 
    	 if(values[1]<=-6){
    		 // Each direction bit is set only if it was clear, and its opposite bit is cleared at
    		 // the same time, so the pair is never both set and the listener hears only real
    		 // changes.
    		 if((keyStates & 0x100)==0){
    	 		keyStates |= 0x100;
    	 		keyStates &=~0x200;
    	 		 gameKeyListener.onGameKeyChanged();
    		 }
    	 }
    	 else if(values[1]>=11){
    		 if((keyStates & 0x200)==0){
    	 		keyStates |= 0x200;
    	 		keyStates &=~0x100;
    	 		 gameKeyListener.onGameKeyChanged();
    	 	 }
    	 	}
    	 else if(T.bolInside(values[1], -3, 7)){
    		 // Both bits are dropped together, and the listener is notified only if one of them
    		 // was set.
    		 if((keyStates & 0x100) == 0x100|| (keyStates & 0x200) == 0x200){
    		 
    		 keyStates &=~0x100;
    		 keyStates &=~0x200;
    		 gameKeyListener.onGameKeyChanged();
    		 }
    	 	}
    	 
    	 // values[2] is handled independently of values[1], so both axes can hold a bit at once.
    	 if(values[2]<=-16){
    		 if((keyStates & 0x800 )==0){
    	 		keyStates |= 0x800;
    	 		keyStates &=~0x400;
    	 		 gameKeyListener.onGameKeyChanged();
    	 		 T.DEBUG("A"+values[1]);
    		 }
    	 }
    	 else if(values[2]>=16){
    		 if((keyStates & 0x400)==0){
    	 		keyStates |=0x400;
    	 		keyStates &=~0x800;
    	 		 gameKeyListener.onGameKeyChanged();
    			 T.DEBUG("A"+values[1]);
    	 	 }
    	 	}
    	 else if(T.bolInside(values[2], -10, 10)){
    		 if((keyStates & 0x800) == 0x800|| (keyStates & 0x400) == 0x400){
    		 keyStates &=~0x800;
    		 keyStates &=~0x400;
    		 T.DEBUG("releaset RL"+values[2]);
    		 gameKeyListener.onGameKeyChanged();
    		 }
    	 	}} }
    	
	}
    
}
