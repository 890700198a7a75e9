/*
 * Callback fired whenever an input source changes its pressed-key mask.
 */
package com.test.snes.input;

public interface GameKeyListener 
{
    public void onGameKeyChanged();
}
