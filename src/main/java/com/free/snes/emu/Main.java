/*
 * Launcher screen for the emulator. It restores the sound, sensor and scaling choices from default
 * SharedPreferences and writes them back as the widgets change. It offers three ways to start
 * GameSNes: a ROM zip picked through FileChooser, the last running game, or a bundled default game
 * at filePath. Each launch path first commits a FROM marker to those preferences, and the picker
 * and default paths also commit a filepath. When the default game is absent, dialog 2 starts a
 * worker thread that copies asset data to filePath. That thread reports back only through
 * handlerWaitDialog, whose message codes open, update and close the wait dialog, show toasts and
 * finally launch the game.
 */
package com.free.snes.emu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.free.snes.emu.Bugs.R;
import com.game.util.T;
import com.jalvedex.sdk.IoUtils;
import com.test.FileChooser;
import com.test.GameSNes;

import java.io.File;

public class Main extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Codes for opening and hiding the wait dialog; the handler also uses bare codes 4 (toast), 5
	 * (progress text) and 6 (launch default game).
	 */
	static public int STARTWAIT = 1000;
	static public int STOPWAIT = 1001;
	
	CheckBox soundCheck;
	CheckBox sensorCheck;
	private String lastPickedGame;
	RadioButton originalButton;
	RadioButton proportionalButton;
	RadioButton fullscreenButton;
	
	/**
	 * Base address only; onCreate appends the game name and ".zip", and the result is what dialog
	 * 2 hands to copyGameFromAssets as urlstr.
	 */
	String gameUrl = "http://203.0.113.10:7999/_upload/";
	/**
	 * Stays null until a STARTWAIT message arrives, so messages 5 and STOPWAIT assume STARTWAIT
	 * was handled first; message 6 checks for null itself.
	 */
	ProgressDialog waitDialog;
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there; worker
	 * threads send codes here instead of touching views directly.
	 */
	Handler handlerWaitDialog = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == STARTWAIT) {
				
				waitDialog = new ProgressDialog(Main.this);
				waitDialog.setMessage(getString(R.string.wait));
				waitDialog.setIndeterminate(true);
				waitDialog.setCancelable(false);
				waitDialog.show();
			} else if (msg.what == STOPWAIT) {
				// hide keeps the dialog object alive; message 6 later cancels it and drops the
				// reference.
				waitDialog.hide();
			} else if (msg.what == 4) {
				Toast.makeText(Main.this, (String) msg.obj, 2000).show();
			} 
			//download game
			else if (msg.what == 5) {
				// Progress text from readHttpContent, such as "15k".
				waitDialog.setMessage((String) msg.obj);
			} else if (msg.what==6) {
				if(waitDialog!=null)
				{
					waitDialog.hide();
					waitDialog.cancel();
					waitDialog=null;
				}
				// The game file is now in place, so the game is launched and this screen closes;
				// startDefaultGame does not finish the activity itself.
				startDefaultGame();
				finish();
			}

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// no notification panel
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.firstad);
		initViews();
		// Built here because getString needs the activity context; onCreate runs once per
		// instance, so the suffix is appended once.
		gameUrl=gameUrl+getString(R.string.gamename)+".zip";//下载地址
		// Must be set before checkGameRom, copyGameFromAssets or readHttpContent run, since all
		// three read it; startDefaultGame rebuilds the same path on its own.
		filePath=Environment.getExternalStorageDirectory() + "/download/"+getString(R.string.gamename)+".zip";
		// If external storage is not mounted, dialog 3 appears, and its only button closes the
		// activity.
		checkSD();
	};

	private void checkSD() {
		// 判断sd卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			showDialog(3);
		}
	}
	
	/**
	 * Reports only whether filePath exists, so a zero-length file counts as present here even
	 * though writeNESFileLarge treats it as missing. It also creates the download directory as a
	 * side effect, one level deep.
	 */
	private boolean checkGameRom() {
			String romPath=Environment.getExternalStorageDirectory() + "/download/";
			java.io.File downloadDir=new java.io.File(romPath);
			if(!downloadDir.exists())
			{
				downloadDir.mkdir();
			}
			java.io.File file = new java.io.File(filePath);
			System.out.println("file.length()=" + file.length());
			if (!file.exists() ) {
				return false;
			} else {
				return true;
			}
	}

	private void initViews() {

		// Read once here and handed to FileChooser as its starting path.
		lastPickedGame = PreferenceManager.getDefaultSharedPreferences(this).getString("lastPickedGame", null);

		findViewById(R.id.Button01).setOnClickListener(this);
		findViewById(R.id.btn_rom).setOnClickListener(this);		
		findViewById(R.id.goon).setOnClickListener(this);
		findViewById(R.id.Help).setOnClickListener(this);
		findViewById(R.id.btn_quit).setOnClickListener(this);
		findViewById(R.id.OffersButton).setOnClickListener(this);
		findViewById(R.id.defaultgame).setOnClickListener(this);
		
		initSetting();
		
		findViewById(R.id.defaultgame).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initSetting() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		soundCheck = (CheckBox) findViewById(R.id.CheckBox01);
		soundCheck.setOnCheckedChangeListener(this);
		// The listener is registered before setChecked, so when the stored value differs from the
		// layout's state, onCheckedChanged fires and commits the same value back.
		soundCheck.setChecked(settings.getBoolean("soundEnabled", true));

		
		sensorCheck = (CheckBox) findViewById(R.id.CheckBox02);
		sensorCheck.setOnCheckedChangeListener(this);
		sensorCheck.setChecked(settings.getBoolean("sensor", true));
		
		// A missing or unrecognised value falls through to the fullscreen button below.
		String screen = settings.getString("scalingMode", "fullscreen");
		RadioGroup screenGroup = (RadioGroup) findViewById(R.id.RadioGroup01);
		screenGroup.setOnCheckedChangeListener(this);

		originalButton = (RadioButton) findViewById(R.id.RadioButton01);
		proportionalButton = (RadioButton) findViewById(R.id.RadioButton02);
		fullscreenButton = (RadioButton) findViewById(R.id.RadioButton03);

		// Checking a button fires the group listener, which stores the mode again.
		if (screen.equals("original")) {
			originalButton.setChecked(true);
		} else if (screen.equals("proportional")) {
			proportionalButton.setChecked(true);
		} else {
			fullscreenButton.setChecked(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Neither requestCode nor resultCode is checked; any returned intent with a "filepath"
		// extra launches the game. FROM is committed only in that case, because otherwise the
		// editor is never committed.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Main.this).edit();

			editor.putString("FROM", "3");
		
		if (data != null) {
			String filepath = data.getStringExtra("filepath");
			if (filepath != null) {
				editor.putString("filepath", filepath);
				editor.commit();
				Intent intent = new Intent(this, GameSNes.class);
				startActivity(intent);
				finish();
			}
		}
	}

	private void onLoadROM() {
		Intent intent = new Intent(this, FileChooser.class);
		intent.putExtra("title", getResources().getString(R.string.title_select_rom));
		intent.putExtra("filepath", lastPickedGame);
		intent.putExtra("filters", new String[] { ".zip" });
		// Request code 2 is passed, but onActivityResult does not look at it.
		startActivityForResult(intent, 2);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();

		if (vid == R.id.Button01) {
			onLoadROM();
		} else if (vid == R.id.btn_rom) {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://203.0.113.10:7999/?cls=Game&mtd=lists&sortid=5&order=0"));
			startActivity(intent);
		} else if (vid == R.id.Help) {
			showDialog(1);
		} else if (vid == R.id.goon) {

			// Nothing in this file writes lastRunningGame; when it is null the tap does nothing,
			// and when the file is gone a toast appears.
			String last = PreferenceManager.getDefaultSharedPreferences(this).getString("lastRunningGame", null);
			if (last != null) {
				if (new File(last).exists()) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					
						// FROM is "2" for resuming and "3" for a picked or default ROM; filepath
						// is left unchanged on this path.
						editor.putString("FROM", "2");
					
					editor.commit();
					Intent intent = new Intent(this, GameSNes.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(this, "file no found", 2000).show();
				}
			}
		} else if (vid == R.id.Button05) {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.moregamesadd)));
			startActivity(intent);
		}
		else if(vid==R.id.OffersButton)
		{
			Intent intent = new Intent(this, SampleApp.class);
			startActivity(intent);
		}
		else if(vid==R.id.defaultgame)
		{
			// Example: if the zip is already in the download directory, the game starts at once;
			// otherwise dialog 2 offers to create it.
			if(checkGameRom())
			{
				startDefaultGame();
				this.finish();
			}
			else
			{
				showDialog(2);
			}
		}
		else if(vid==R.id.btn_quit)
		{
			finish();
		}
	}
	
	
	/**
	 * Writes the same preference keys as a picked ROM, with the fixed default path. Callers must
	 * finish the activity themselves.
	 */
	private void startDefaultGame()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Main.this).edit();
		editor.putString("FROM", "3");
		editor.putString("filepath", Environment.getExternalStorageDirectory() + "/download/"+getString(R.string.gamename)+".zip");
		editor.commit();
		Intent intent = new Intent(this, GameSNes.class);
		startActivity(intent);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog;
		if (id == 1) {
			View view = getLayoutInflater().inflate(R.layout.help, null);
			alertDialog = new AlertDialog.Builder(this).setView(view).create();
		} else if(id==3){
			alertDialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.checksd))
			.setPositiveButton(getString(R.string.quit), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).create();
		}
		else {
			alertDialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.downrom) + " " + getString(R.string.gamename)+"?")
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// Reading assets and writing the file block, so they run off the main thread;
					// all feedback returns through handlerWaitDialog.
					new Thread()
					{
						public void run()
						{
							copyGameFromAssets(handlerWaitDialog,gameUrl,true);
						}
					}.start();
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				// Left empty, so the button only dismisses the dialog.
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		}
		return alertDialog;
	}

	/**
	 * Shared by both check boxes; an unmatched id still commits an editor with no changes.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = settings.edit();

		if (buttonView.getId() == soundCheck.getId()) {// 声音
			edit.putBoolean("soundEnabled", isChecked);

		} else if (buttonView.getId() == sensorCheck.getId()) {// kaiguan
			edit.putBoolean("sensor", isChecked);
		}
		
		edit.commit();
	}

	/**
	 * Any id other than the first two buttons, including -1 when the group is cleared, is stored
	 * as "fullscreen".
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		String value;

		if (checkedId == originalButton.getId()) {
			value = "original";
		} else if (checkedId == proportionalButton.getId()) {
			value = "proportional";
		} else {
			value = "fullscreen";
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = settings.edit();

		edit.putString("scalingMode", value);

		edit.commit();
	}
	
	
	
	/**
	 * Concatenates bundled asset data into gameFile and returns true on success. If the file
	 * already holds data it returns true without writing.
	 */
	private boolean writeNESFileLarge(String gameFile, int num) {
		java.io.FileOutputStream fos = null;
		java.io.InputStream in = null;
		try {
			java.io.File file = new File(gameFile);
			// A zero-length leftover counts as absent, so it is rewritten.
			if (!file.exists()||file.length()==0)
			{
				fos = new java.io.FileOutputStream(gameFile);
				if (num == 1) {
					in = getAssets().open("data");
					int length = in.available();
					byte[] data = new byte[length];
					in.read(data);
					in.close();
					fos.write(data);
				} else {

					// Parts are appended in index order; with num 3 the file is "data.part0", then
					// "data.part1", then "data.part2".
					for (int i = 0; i < num; i++) {
						in = getAssets().open("data.part" + i);
						int length = in.available();
						byte[] data = new byte[length];
						in.read(data);
						in.close();
						fos.write(data);
					}
				}
				fos.flush();
				fos.close();

				T.DEBUG("write bios to sdcard ok");
			}
			// True also when the file already existed and nothing was written.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file would pass checkGameRom later, so it is removed.
			IoUtils.close(in);
			IoUtils.close(fos);
			new File(gameFile).delete();
			return false;
		}
	}

	
	/**
	 * Copies the bundled asset to filePath and makes no network call; urlstr is unused.
	 */
	public void copyGameFromAssets(android.os.Handler handlerWaitDialog,String urlstr,boolean bolShowWaitDialog) {
    	// Runs on the worker thread started from dialog 2; STARTWAIT makes the main thread create
    	// waitDialog before the copy starts.
    	if(bolShowWaitDialog)
    	handlerWaitDialog.sendEmptyMessage(STARTWAIT);
    	
    	// T.gameFileNum decides between the single "data" asset and numbered parts.
    	boolean written = writeNESFileLarge(filePath,T.gameFileNum);
    	
		if(bolShowWaitDialog)
		handlerWaitDialog.sendEmptyMessage(STOPWAIT);
		// Sent even when bolShowWaitDialog is false, so the game starts once the file is written.
		if (written)
			handlerWaitDialog.sendEmptyMessage(6);
		else
			showMessage(getString(R.string.load_rom_failed));
	}
	/**
	 * Total bytes received, set only when readHttpContent reaches end of stream.
	 */
	private int dataLength;
	String filePath;
	/**
	 * Streams urlstr into filePath in 5 KB chunks, sending a progress message after each full
	 * chunk and message 6 at end of stream. On any exception it hides the wait dialog and shows
	 * the checknet text.
	 */
	public void readHttpContent(android.os.Handler handlerWaitDialog,String urlstr,boolean bolShowWaitDialog) {
		if(bolShowWaitDialog)
		handlerWaitDialog.sendEmptyMessage(STARTWAIT);
		System.out.println("readHttpContent url="+urlstr);
		try {
			java.net.URL url = new java.net.URL(urlstr);
			java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			java.io.InputStream is = conn.getInputStream();
			java.io.File downloadDir=new java.io.File(Environment.getExternalStorageDirectory() + "/download/");
			if(!downloadDir.exists())
			{
				downloadDir.mkdir();
			}
			java.io.FileOutputStream fos = new java.io.FileOutputStream(filePath);
			// 1024 * 5 = 5120 bytes per read.
			int buffersize=1024*5;
			int currentSize=0;
			while (true)//循环依次读取，每次读取len字节
            {
				byte[] data=new byte[buffersize];
                int readLength = is.read(data);
                // A short read is not the end of the stream; only -1 is. Example: a read of 3000
                // bytes copies those 3000 into data2 and adds them to currentSize, with no
                // progress message.
                if(readLength<buffersize)//不够缓冲区长度了
                {
                	if(readLength==-1)
                	{
                		dataLength=currentSize;
                		is.close();
                		conn.disconnect();
                		fos.flush();
                		fos.close();
                		handlerWaitDialog.sendEmptyMessage(6);
                		System.out.println("dataLength over="+dataLength);
                		break;
                	}
                	else
                	{
                	   byte[] data2=new byte[readLength];
                	   System.arraycopy(data, 0, data2, 0, readLength);
                	   fos.write(data2);
                	   currentSize+=readLength;
                	   data2=null;
                	}
                }
                else
                {
                	fos.write(data);
                	Message msg=new Message();
                	msg.what=5;
                	currentSize+=readLength;
                	// Integer division truncates: after three full chunks currentSize is 15360,
                	// shown as "15k".
                	msg.obj=currentSize/1024+"k";
                	handlerWaitDialog.sendMessage(msg);
                }
                System.out.println("read length="+readLength);
            }

		} catch (Exception e) {
			e.printStackTrace();
			if(bolShowWaitDialog)
			handlerWaitDialog.sendEmptyMessage(STOPWAIT);
			showMessage(getString(R.string.checknet));
		}
	}
	/**
	 * Callable from any thread, because the toast is shown by the handler's message 4 on the main
	 * thread.
	 */
	public void showMessage(String str) {
		Message msg = new Message();
		msg.what = 4;
		msg.obj = str;
		handlerWaitDialog.sendMessage(msg);
	}
	
}
