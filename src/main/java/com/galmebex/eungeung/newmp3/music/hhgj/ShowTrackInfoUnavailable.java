/*
 * Runnable that closes the owner's progress dialog and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.widget.Toast;

final class ShowTrackInfoUnavailable implements Runnable {

	final Audio475737 owner;
	
	ShowTrackInfoUnavailable(final Audio475737 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// close the progress dialog (id 3)
		owner.removeDialog(3);
		Toast.makeText(owner,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
