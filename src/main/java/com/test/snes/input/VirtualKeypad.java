/*
 * Draws an on-screen game pad, made of a direction pad plus face, shoulder, start, select and RUN
 * buttons, and turns touches into a bit mask held in keyStates. initMotion must run before drawing
 * or touching: it picks the IMotion handler by SDK level, builds every control through
 * initControls and may load an extra promotional bitmap. resetButtonsSize and resetKeypadSize then
 * lay the controls out. onTouch hands events to the IMotion object, while onDpadTouch and
 * onTouchButtons edit the mask and notify the GameKeyListener, so setGameKeyListener must be
 * called before any key changes.
 */
package com.test.snes.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvilin.motion.IMotion;
import com.melvilin.motion.Motion;
import com.melvilin.motion.Motion5;
import com.free.snes.emu.Bugs.R;
import com.free.snes.emu.Promotion;
import com.game.util.T;
import com.test.GameSNes;

import java.util.ArrayList;
import java.util.List;

public class VirtualKeypad extends View {
	/**
	 * Half-width in pixels of the band around the pad centre where getGameKey reports no direction
	 * on that axis.
	 */
	private static final int DEAD_ZONE = 20;
	/**
	 * Set by initMotion, so it holds the most recently initialized keypad.
	 */
	public static VirtualKeypad instance;
	/**
	 * ORed into the direction bits while bolRun is on; it equals controlY's keyCode, so run mode
	 * holds the same bit as the Y button.
	 */
	private static int runCode = 16384;
	private int keyStates;
	private GameKeyListener gameKeyListener;
	static int backColor = 0x55CFD0D1;
	static int focusColor = 0xDDCFD0D1;
	public int lastX;
	public int lastX2;
	public int lastY;
	public int lastY2;
	private IMotion motion;
	/**
	 * Non-null only when initMotion loads it; its bounds below serve both for drawing and as the
	 * tap area checked in onTouch.
	 */
	private Bitmap papaya;
	private int papayaW;
	private int papayaH;
	private int papayaX;
	private int papayaY;
	private Context con;

	public VirtualKeypad(Context context) {
		super(context);
		con = context;
	}

	public boolean bolRun;
	/**
	 * Needs controlRun, so it only works after initMotion. Hiding RUN also clears bolRun, so the
	 * pad stops adding runCode and the button no longer draws as active.
	 */
	public void setShowRun(boolean bol){
		controlRun.bolHide = !bol;
		if(!bol){
			bolRun = false;
		}
	}

	public VirtualKeypad(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		con = ctx;
	}
	
	
	public void initMotion(){
		instance = this;
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			motion = new Motion5(this);
		} else {
			motion = new Motion(this);
		}
		initControls();
		// The bitmap is loaded only when T.bolHasPapayaGame is false and T.bolPaid is false. It is
		// centred vertically and placed 10 px in from the right edge.
		if(!T.bolHasPapayaGame(con) && !T.bolPaid){
			papaya = BitmapFactory.decodeResource(con.getResources(), R.drawable.farm_hd);
			papayaW = T.IW(papaya);
			papayaH = T.IH(papaya);
			papayaX = T.SCREEN_WIDTH - papayaW - 10;
			papayaY = (T.SCREEN_HEIGHT - papayaH)/2;
		}
	}

	/**
	 * Together with getDpadMaxY this gives the range a caller should keep setDpadY within: below
	 * the L button, and high enough that the pad ends above the start and select row.
	 */
	public int getDpadMinY(){
		return controlL.y + controlL.h;
	}
	public int getDpadMaxY(){
		return T.SCREEN_HEIGHT - controlSelect.h - dpad.getShowHeight();
	}
	public int getDpadY(){
		return dpad.getShowTop();
	}
	/**
	 * Moves showRect while keeping its height, with no clamping. For example, a height of 200 and
	 * newy of 300 give top 300 and bottom 500.
	 */
	public int setDpadY(int newy){
		int h = dpad.getShowHeight();
		dpad.showRect.bottom = newy + h;
		dpad.showRect.top = newy;
		return newy;
	}
	/**
	 * Order matters because each setXY reads w and h, so updateWHFromButtonSize or
	 * updateWHFromBitmap must run first. B is placed from A, X and Y are placed from B, and select
	 * and RUN chain after start. The pad's rect is placed last from L and the Y button.
	 */
	public void resetButtonsSize(int width){
		int padding = 8;
		if(T.SCREEN_WIDTH>=800){
			padding = 14;
		}
		controlA.updateWHFromButtonSize();
		// On a 480x320 screen with buttonsize 60 and padding 8, A lands at (412,252), B at
		// (344,252), X at (344,184) and Y at (276,252).
		controlA.setXY(T.SCREEN_WIDTH - controlA.w - padding, T.SCREEN_HEIGHT - controlA.h - padding);
		controlB.updateWHFromButtonSize();
		controlB.setXY(controlA.x - controlA.w - padding, controlA.y);
		controlX.updateWHFromButtonSize();
		controlX.setXY(controlB.x, controlB.y - controlB.h - padding);
		controlY.updateWHFromButtonSize();
		controlY.setXY(controlB.x - controlB.w - padding, controlB.y);
		controlStart.updateWHFromBitmap();
		if(T.SCREEN_WIDTH>=800){
			// Wide screens start the row just after the pad's shown width, while narrower screens
			// use a fixed x of 140.
			controlStart.setXY(dpad.getShowWidth(), T.SCREEN_HEIGHT - controlStart.h);
		}else{
			controlStart.setXY(140, T.SCREEN_HEIGHT - controlStart.h);
		}
		controlSelect.updateWHFromBitmap();
		controlSelect.setXY(controlStart.x + controlStart.w + 4, controlStart.y);
		controlRun.updateWHFromBitmap();
		controlRun.setXY(controlSelect.x + controlSelect.w + 4, controlSelect.y);
		
		controlL.updateWHFromBitmap();
		if(T.SCREEN_WIDTH>=800){
			controlL.setXY(0, 80);
		}else{
			controlL.setXY(0, 62);
		}
		controlR.updateWHFromBitmap();
		controlR.setXY(T.SCREEN_WIDTH - controlR.w, controlL.y);
		
		// Only the top and right of the touch rect are set here. Its left of 0 and its bottom of
		// SCREEN_HEIGHT-34 come from the Dpad constructor.
		dpad.rect.top = controlL.y + controlL.h;
		dpad.rect.right = controlY.x - 10;
		
		
		T.DEBUG("resetButtonSize"+width);
	}
	/**
	 * Makes the shown pad a w-by-w square anchored at its current left and top.
	 */
	public void resetKeypadSize(int w){
		T.DEBUG("resetKeypadsize"+w);
		dpad.resetRect(w);
	}
	/**
	 * Holds two rects: rect, which checkTouched uses, and showRect, which is drawn and which
	 * onDpadTouch uses for directions. Its title stays null because it uses the no-argument
	 * constructor.
	 */
	public class Dpad extends Control{
		public Rect showRect; //for touch outside or inside, with alpha
		public Dpad() {
			super();
			bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.keypad);
			rect = new Rect(0, 0, 0, T.SCREEN_HEIGHT - 34);
			showRect = new Rect(0, T.SCREEN_HEIGHT - 100 -T.keypadsizeint, bitmap.getWidth(), T.SCREEN_HEIGHT );
		}
		public void resetRect(int w){
			showRect.right = w;
			showRect.bottom = showRect.top + w;
		}
		public void draw(Canvas canvas) {
			if (!bolHide) {
				// T.paint is shared with Control.draw, which sets its own alpha, so each draw call
				// sets the alpha before using the paint.
				T.paint.setAlpha(0x77);
				canvas.drawBitmap(bitmap, null, showRect, T.paint);
			}
		}
		public int getWidth(){
			return rect.right - rect.left;
		}
		public int getHeight(){
			return rect.bottom - rect.top;
		}
		public int getLeft(){
			return rect.left;
		}
		public int getTop(){
			return rect.top;
		}
		public int getShowWidth(){
			return showRect.right - showRect.left;
		}
		public int getShowHeight(){
			return showRect.bottom - showRect.top;
		}
		public int getShowLeft(){
			return showRect.left;
		}
		public int getShowTop(){
			return showRect.top;
		}
	}
	public Dpad dpad;
	private Control controlA;
	private Control controlB;
	private Control controlX;
	private Control controlY;
	private Control controlRun;
	private Control controlSelect;
	private Control controlStart;
	private Control controlL;
	private Control controlR;
	public List<Control> controlList;
	
	/**
	 * The order of the list sets the drawing order, with the pad first. Each button's keyCode is a
	 * distinct bit that onTouchButtons ORs into or clears from keyStates.
	 */
	private void initControls(){
		T.DEBUG("initcontrols");
		this.controlList = new ArrayList<VirtualKeypad.Control>();
		this.dpad = new Dpad();
		this.controlList.add(this.dpad );
		
		this.controlY = new Control("Y");
		this.controlX = new Control("X");
		this.controlB = new Control("B");
		this.controlA = new Control("A");
		
		this.controlY.keyCode = 16384;
		this.controlList.add(this.controlY);
		
		this.controlX.keyCode = 64;
		this.controlList.add(this.controlX);
		
		this.controlB.keyCode = 32768;
		this.controlList.add(this.controlB);
		
		this.controlA.keyCode = 128;
		this.controlList.add(this.controlA);

		this.controlL = new Control("TL");
		this.controlL.keyCode = 32;
		this.controlList.add(this.controlL);
		this.controlR = new Control("TR");
		this.controlR.keyCode = 16;
		this.controlList.add(this.controlR);
		
		this.controlStart = new Control("start");
		this.controlStart.keyCode = 4096;
		this.controlList.add(this.controlStart);
		
		this.controlRun = new Control("RUN");
		this.controlRun.keyCode = -9999;
		this.controlList.add(this.controlRun);
		
		this.controlSelect = new Control("select");
		this.controlSelect.keyCode = 8192;
		this.controlList.add(this.controlSelect);
		
	}
	/**
	 * Returns a copy of keyStates with bits 8 to 11 cleared, which are the bits getGameKey can
	 * set. The field itself is untouched until the caller passes the result to setKeyStates.
	 */
	private int releaseDirKeys(){
		int newkeyStates = keyStates;
		newkeyStates &= (~0x800);
		newkeyStates &= (~0x400);
	
		newkeyStates &= (~0x200);
		newkeyStates &= (~0x100);
		return newkeyStates;
	}
	
	
	
	/**
	 * Controls are painted in list order, and the optional bitmap is drawn last so it sits on top.
	 */
	public void draw(Canvas canvas){
		for(int i = 0 ; i<this.controlList.size(); i++){
			this.controlList.get(i).draw(canvas);
		}
		if(papaya!=null){
			canvas.drawBitmap(papaya, papayaX, papayaY, T.brightPaint);
		}
	}

	/**
	 * A control needs w and h set by an updateWH method before setXY, because setXY builds its
	 * rect from them.
	 */
	public class Control {
		public Control(){
		}
		int x;
		int y;
		int w;
		int h;
		Bitmap bitmap;
		public Rect rect;
		public int keyCode;
		boolean bolHide;
		public boolean bolTouched;
		public int action;
		public void updateWHFromButtonSize(){
			this.w = T.buttonsize;
			this.h = T.buttonsize;
		}
		public void updateWHFromBitmap(){
			this.w = this.bitmap.getWidth();
			this.h = this.bitmap.getHeight();
			
		}
		/**
		 * The existing Rect is reused after the first call.
		 */
		public void setXY(int x, int y){
			this.x = x;
			this.y = y;
			if(this.rect == null){
				this.rect = new Rect();
			}
			this.rect.set(this.x, this.y, this.x + this.w, this.y + this.h);
		}
		String title;
		/**
		 * The title picks the bitmap. Any other title leaves bitmap null, so draw skips the
		 * control. A null title, as in Dpad, is never passed here.
		 */
		public Control(String str) {
			title = str;
			if(str.equals("A")){
				bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.a);
			}else if(str.equals("B")){
				bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.b);
			}else if(str.equals("X")){
				bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.x);
			}else if(str.equals("Y")){
				bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.y);
			}else if(str.equals("select")){
				bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.select);
			}else if(str.equals("start")){
				bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.start);
			}else if(str.equals("RUN")){
				bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.run);
			}else if(str.equals("TL")){
				bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.tl);
			}else if(str.equals("TR")){
				bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.tr);
			}
		}
		public void draw(Canvas canvas) {
			if (!bolHide) {
				T.paint.setAlpha(0xAA);
				if (bitmap != null) {
					boolean bolPaint = false;
					if(bolTouched){
						bolPaint = true;
					}else if(title.equals("RUN")){
						if(bolRun){
							bolPaint = true;
						}
					}
					// A touched button, or RUN while run mode is on, is drawn with the bright
					// paint to show it as active.
					if(bolPaint){
						canvas.drawBitmap(bitmap, null, rect, T.brightPaint);
					}else{
						canvas.drawBitmap(bitmap, null, rect, T.paint);
					}
				}
				
			}
		}
		
		/**
		 * Hidden controls never count as touched. Buttons other than select and start get a box
		 * that starts 40 px higher and is 40 px taller. The pad, with its null title, tests its
		 * rect with the touch shifted 10 px down, and select and start use their exact rect.
		 */
		public boolean checkTouched(int x, int y) {
			boolean touched = false;
			if(bolHide){
				// do nothing, touched is false already.
			}else if (title!=null && !title.equals("select") && !title.equals("start")) {
				touched = T.inside(this.x, this.y-40, this.w, this.h+40, x, y);
			}else if(title==null){//dpad
				touched = rect.contains(x, y+10);
			} else {
				touched = rect.contains(x, y);
			}
			return touched;
		}
	}

	
	public void setGameKeyListener(GameKeyListener gameKeyListener) {
		this.gameKeyListener = gameKeyListener;
	}

	public int getKeyStates() {
		return keyStates;
	}

	/**
	 * Clears every key bit without notifying the listener.
	 */
	public void reset() {
		keyStates = 0;
	}
	/**
	 * The listener is called only when the mask actually changes.
	 */
	public void setKeyStates(int newKeyStates) {
		if (this.keyStates == newKeyStates) {
			return;
		}
		this.keyStates = newKeyStates;
		this.gameKeyListener.onGameKeyChanged();
	}
	/**
	 * Takes coordinates relative to the shown pad, rounded to the nearest pixel. For example, on a
	 * 200x200 pad the centre is 100: a touch at (50,150) sets bit 9 (50<80) and bit 10 (150>120),
	 * giving 0x600, while a touch at (100,100) gives 0.
	 */
	private int getGameKey(final float x, final float y) {
		final int X = (int) (x + 0.5f);
		final int Y = (int) (y + 0.5f);
		int key = 0;
		final int center_x = dpad.getShowWidth() / 2;
		final int center_y = dpad.getShowHeight() / 2;
		if (X < center_x - DEAD_ZONE) {
			key |= 1 << 9;
		} else if (X > center_x + DEAD_ZONE) {
			key |= 1 << 8;
		}
		if (Y < center_y - DEAD_ZONE) {
			key |= 1 << 11;
		} else if (Y > center_y + DEAD_ZONE) {
			key |= 1 << 10;
		}
		return key;
	}

	/**
	 * A touch outside the shown pad still steers: at or above its top sets bit 11, at or below its
	 * bottom sets bit 10, and at or past its right edge sets bit 8. Nothing is added for a touch
	 * left of the pad. These bits are ORed onto the current state, so they stay held until a move
	 * on the pad, or an up or cancel anywhere, releases them.
	 */
	public boolean onDpadTouch(final int x, final int y, final int action) {
		// This branch catches a DOWN or MOVE that falls outside showRect, so the switch below only
		// sees events inside it or release actions.
		if (!dpad.showRect.contains(x, y) && action != MotionEvent.ACTION_UP
				&& action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_OUTSIDE) {
			int newKeyStates = keyStates;
			if (y <= dpad.getShowTop()) {
				newKeyStates |= (1 << 11);
			} else if (y >= dpad.showRect.bottom) {
				newKeyStates |= (1 << 10);
			} 
			if (x >= dpad.showRect.right){
				newKeyStates |= (1 << 8);
			}
			setKeyStates(newKeyStates);
			return true;
		}
		final int relx = x - dpad.getShowLeft();
		final int rely = y - dpad.getShowTop();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// On DOWN the new direction is merged with all bits already held, such as face buttons
			// or earlier outside bits.
			int newKeyStates = getGameKey(relx, rely);
			if(bolRun){
				newKeyStates |= runCode;
			}
			newKeyStates |= keyStates;
			setKeyStates(newKeyStates);
			break;

		case MotionEvent.ACTION_MOVE:
			// When GameSNes.bolLiftChangeDir is set, moves are ignored, so the direction chosen on
			// DOWN holds until release.
			if(!GameSNes.bolLiftChangeDir){
				newKeyStates = releaseDirKeys();
				newKeyStates |= getGameKey(relx, rely);
				if(bolRun){
					newKeyStates |= runCode;
				}
				setKeyStates(newKeyStates);
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release also clears bolTouched on every control, which drops the highlighted look
			// in Control.draw.
			newKeyStates = releaseDirKeys();
			setKeyStates(newKeyStates);

			for(int i = 0; i<controlList.size(); i++){
				controlList.get(i).bolTouched = false;
			}
			break;
		default:
			return false;
		}
		
		return true;
	}

	
	/**
	 * Edits keyStates directly and calls the listener on every action, even when nothing changed,
	 * unlike setKeyStates. DOWN sets the key's bits, UP, CANCEL and OUTSIDE clear them, and other
	 * actions such as MOVE leave them as they are.
	 */
	void onTouchButtons(final int x, final int y, final int action, int keyCode) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			keyStates |= keyCode;
			break;

		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			keyStates &= (~keyCode);
			break;
		default:
			break;
		}
		this.gameKeyListener.onGameKeyChanged();
	}


	public static void debug(final String msg) {
	}
	/**
	 * A DOWN inside the promotional bitmap starts the Promotion activity with request code 1 and
	 * consumes the event. This casts con to Activity, so the view must sit in an Activity context.
	 * Every other event goes to motion, and the method always returns true.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(papaya!=null){
			if(T.inside(papayaX, papayaY, papayaW, papayaH, (int)event.getX(), (int)event.getY())){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					Intent detailIntent = new Intent(con, Promotion.class);
					detailIntent.putExtra("destroy", false);
					((Activity)con).startActivityForResult(detailIntent, 1);
					return true;
				}
			}
		}
		motion.OnTouch(event);
		return true;
	}


}
