/*
 * Stand-in for the common framework of the maker's other SDK, which can't be had here: the user id
 * and install-referrer answers it passes to LiveOps.
 */
package com.igaworks.interfaces;

import android.content.Context;

public interface ICommonLiveOpsCallbackListener {
	public void OnCommonSetUsn(Context ctx, String uid);

	public void onGetReferralResponse(Context context, String result);
}
