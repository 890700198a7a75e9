/*
 * Shows a promotional layout, hiding one section when T.bolHasPapayaGame returns true. Its button
 * opens a download link in whatever app handles the view intent. If started with the boolean extra
 * "destroy", the whole process is killed when this activity is destroyed.
 */
package com.free.snes.emu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.free.snes.emu.Bugs.R;
import com.game.util.T;

public class Promotion extends Activity implements View.OnClickListener {

	private boolean bolDestroy;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.papayagames);
		if (T.bolHasPapayaGame(this)) {
			findViewById(R.id.papayalayout).setVisibility(View.GONE);
		}
		findViewById(R.id.downfarm).setOnClickListener(this);
		bolDestroy=this.getIntent().getBooleanExtra("destroy", false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Killing the process here ends every activity and thread in the app, not just this
		// screen.
		if(bolDestroy)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.downfarm) {
			String downurl="https://papayamobile.com/images/apks/papaya-farm-free-games.apk";
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(downurl));
			startActivity(intent);
		}
	}

}
