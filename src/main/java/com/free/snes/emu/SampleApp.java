/*
 * Sets up a social SDK with a key read from an asset file, shows the current nickname, and sends
 * four buttons to chat, social screens or a nickname dialog. onCreate initializes the SDK before
 * findViews reads the session nickname, and registers this activity as a delegate that onDestroy
 * removes. The dialog's OK handler keeps the trimmed name in strValue so the later asynchronous
 * reply can show it.
 */
package com.free.snes.emu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.free.snes.emu.Bugs.R;
import com.game.util.T;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialQuery;

import org.json.JSONObject;

public class SampleApp extends Activity implements View.OnClickListener, PPYSocial.Delegate {

	Activity activity;
	private Button btnChat;
	private Button btnHome;
	private Button btnInvite;
	private Button btnChangeName;
	private TextView topMessageView;
	
	/**
	 * Registers this activity as the button's click listener, so onClick can match the returned
	 * reference against the stored button fields.
	 */
	public Button findButton(int id) {
		Button btn = (Button) findViewById(id);
		btn.setOnClickListener(this);
		return btn;
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        activity=this;
        setContentView(R.layout.papayamain);

        // This must run before findViews, which reads the nickname from the session.
        PPYSocial.initWithConfig(this, new PPYSocial.Config() {
			
			@Override
			public String getApiKey() {
				// the key is whatever follows the first space in the asset file
				byte[]buf=T.getAssets(activity, "papaya.txt");
				String s=new String(buf);
				// If the file has no space, indexOf gives -1, so pos+1 is 0 and the whole file
				// text becomes the key.
				int pos=s.indexOf(' ');
				String social=s.substring(pos+1, s.length());
				T.DEBUG("social="+social);
				return social;
			}
			
			@Override
			public String getPreferredLanguage() {
				return "auto";
			}
		});
        
        findViews();
        // Paired with removeDelegate in onDestroy, so session and score callbacks only reach the
        // label while the activity exists.
        PPYSocial.addDelegate(this);
    }
    
    
	private void findViews() {
		topMessageView = (TextView)findViewById(R.id.TextView01);
		topMessageView.setTextSize(14.0f);
		topMessageView.setText(PPYSession.getInstance().getNickname());
		
		btnChat = findButton(R.id.btn_chat);
		btnHome = findButton(R.id.btn_home);
		btnInvite = findButton(R.id.btn_invite);
		btnChangeName = findButton(R.id.btn_changenickname);
	}

	@Override
	protected void onDestroy() {
		PPYSocial.removeDelegate(this);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);              
		final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
		return new AlertDialog.Builder(this)
			.setIcon(R.drawable.papaya)
			.setTitle("Input your nickname")
			.setView(textEntryView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText et = (EditText) textEntryView.findViewById(R.id.username_edit);
					String s=et.getText().toString();
					// strValue is reset before each attempt; empty or whitespace-only input sends
					// no update.
					strValue=null;
					if(s!=null) {
						strValue=s.trim();
						if(strValue.length()>0) {
							PPYSocial.updateNickname(strValue, new PPYSocialQuery.QueryDelegate() {
								@Override
								public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
									Toast.makeText(SampleApp.this, "The nickname has been changed to "+strValue, 5000).show();
									// The label is refreshed from the session rather than from
									// strValue.
									topMessageView.setText(PPYSession.getInstance().getNickname());
								}
								
								@Override
								public void onQueryFailed(PPYSocialQuery query, String msg) {
									Toast.makeText(SampleApp.this, "Failed to change the nickname, error: "+(msg==null?"Unknown error":msg), 30000).show();
								}
							});
						}
					}
				}
			})
			.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel finishes the whole activity, not just the dialog.
					SampleApp.this.finish();
				}
			})
			.create();
	}
	/**
	 * Last trimmed nickname submitted from the dialog, read by the update callback.
	 */
	String strValue;
	@Override
	public void onClick(View v) {
		// Compares by identity against the buttons stored in findViews.
		if(v==btnChat) {
			PPYSocial.showChat(this);
		}
		else if(v==btnHome) {
			PPYSocial.showSocial(this, 0);
		}
		else if(v==btnInvite) {
			PPYSocial.showSocial(this, 7);
		}
		else if(v==btnChangeName) {
			showDialog(1);
		}
	}

	@Override
	public void onScoreUpdated() {
		// Both this and onSessionUpdated redisplay the session nickname.
		topMessageView.setText(PPYSession.getInstance().getNickname());
	}

	@Override
	public void onSessionUpdated() {
		topMessageView.setText(PPYSession.getInstance().getNickname());
	}

	@Override
	public void onAccountChanged(int old_pid, int new_pid) {
	}


}
