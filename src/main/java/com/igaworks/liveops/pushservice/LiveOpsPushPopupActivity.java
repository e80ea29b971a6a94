/*
 * Shows a non-cancelable alert over a dimmed, untitled window sized to 90 percent of the screen
 * width, and closes itself when its single button is pressed. The title, message and button label
 * are fixed literals, so nothing from the launching intent is displayed.
 */
package com.igaworks.liveops.pushservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

@Deprecated
public class LiveOpsPushPopupActivity extends Activity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			String mTitle = "mTitle";
			String mContent = "mContent";
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
   		 	WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
   		 	wm.getDefaultDisplay().getMetrics(displayMetrics);
   		 	int screenWidth = displayMetrics.widthPixels;   		 	
   		 	
   		 	// For example, a 1080-pixel-wide screen gives a 972-pixel window, and the cast drops
   		 	// any fraction.
   		 	lpWindow.width = (int) (screenWidth * 0.9);
			lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lpWindow.dimAmount = 0.3f;
			getWindow().setAttributes(lpWindow);

			AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
			mDialog.setMessage(mContent);
			mDialog.setTitle(mTitle);
			// Back presses and outside taps are ignored, so the button is the only way out.
			mDialog.setCancelable(false);
			mDialog.setPositiveButton("confirm_text", new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Finishing also closes the host activity, which has no content besides this
					// dialog.
					finish();
				}
			});
			mDialog.show();
		
    }
}
