/*
 * Uploads recordings saved as PendingLipp rows in the background. Each queued intent either names
 * one row by id or asks for every row not yet marked successful. For each row it checks the mixed
 * video file and connectivity, merges any recorded voice tracks into one audio file with ffmpeg,
 * and then hands the row to ServicesManager for the upload. Each state change is saved to the row
 * before a broadcast announces it, so listeners read details from the database. A separate static
 * method deletes rows that have already reached the success state.
 */
package com.ixvetro.lipp.core.server;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

import org.welnorel.android.FfmpegController;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LippUploadIntentService extends IntentService {
	
	/**
	 * Built from PendingLipp's simple class name when the class loads, giving
	 * com.ixvetro.lipp.action.PendingLipp.changed. Renaming that class changes the action that
	 * every receiver must match.
	 */
	public static final String ACTION_PENDINGLIPP_CHANGED = "com.ixvetro.lipp.action." + PendingLipp.class.getSimpleName() + ".changed";
	
	/**
	 * Only the row id travels, keyed by PendingLipp's full class name, and the handler reloads the
	 * row by that id. A null row gives an intent with no extra, which the handler treats as a
	 * request to upload every unfinished row.
	 */
	public static Intent newIntent(Context context, PendingLipp pendingLipp) {
		Intent i = new Intent(context, LippUploadIntentService.class);
		if (pendingLipp != null) {
			i.putExtra(PendingLipp.class.getName(), pendingLipp.id);
		}
		return i;
	}
	
	public static Intent newIntent(Context context) {
		return newIntent(context, null);
	}
	
	public LippUploadIntentService() {
		super(LippUploadIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without a loaded user the intent ends here and no row changes.
		LippUser user = LippUser.load(this);
		if (user != null) {
			if ((intent != null) && (intent.hasExtra(PendingLipp.class.getName()))) {
				// The -1 default is not reached because hasExtra was checked. If the id no longer
				// exists, queryForId returns null and the intent is dropped.
				PendingLipp pendingLipp = PendingLipp.getDAO(this).queryForId(intent.getIntExtra(PendingLipp.class.getName(), -1));
				if (pendingLipp != null) {
					uploadPendingLipp(pendingLipp);
				}
			} else {
				try {
					// Any state other than STATE_SUCCESS qualifies, so rows left in error or
					// uploading are tried again.
					ArrayList<PendingLipp> pendingLipps = (ArrayList<PendingLipp>) PendingLipp.getDAO(this).queryBuilder().where().ne("state", PendingLipp.STATE_SUCCESS).query();
					for (PendingLipp pendingLipp:pendingLipps) {
						uploadPendingLipp(pendingLipp);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void uploadPendingLipp(PendingLipp pendingLipp) {
		// A row whose mixed video path is empty or whose file is gone cannot be uploaded, so it is
		// deleted rather than retried.
		if (TextUtils.isEmpty(pendingLipp.videoMixedPath) || !new File(pendingLipp.videoMixedPath).exists()) {
			pendingLipp.delete(LippUploadIntentService.this);
			return;
		}
		// Offline rows keep their current state and are picked up by a later run.
		if (LippUtils.Device.isConnected(this)) {
			sendPendingLippChangedBroadcast(pendingLipp, PendingLipp.STATE_UPLOADING);
			try {
				if (pendingLipp.hasVoice()) {
					if (pendingLipp.audioPaths.size() >= 2) {
						FfmpegController ffmpegController = new FfmpegController(LippUploadIntentService.this);
						FfmpegController.Builder ffmpegCommandBuilder = new FfmpegController.Builder();
						// overrides the output
						ffmpegCommandBuilder.overrideOutput();
						long longest = 0;
						// the first voice leads when no duration can be read
						int longestPosition = 0;
						// Example: durations 3000, 5000 and 4000 give longestPosition 1, so the
						// inputs are added in the order 1, 0, 2. On a tie the earlier index wins
						// because the test is strict.
						for (int i=0; i<pendingLipp.audioPaths.size(); i++) {
							long duration = LippUtils.Media.getMediaFileDuration(new File(pendingLipp.audioPaths.get(i)));
							if (duration > longest) {
								longestPosition = i;
								longest = duration;
							}
						}
						ffmpegCommandBuilder.input(pendingLipp.audioPaths.get(longestPosition));
						for (int i=0; i<pendingLipp.audioPaths.size(); i++) {
							if (i != longestPosition) {
								ffmpegCommandBuilder.input(pendingLipp.audioPaths.get(i));
							}
						}
						// duration=first makes the mix as long as the first input, which the loop
						// above made the longest track; inputs= counts every audio path, matching
						// the input calls made above.
						ffmpegCommandBuilder.option("filter_complex", "amix=inputs=" + pendingLipp.audioPaths.size() + ":duration=first");
						String audioMerged = pendingLipp.getMixedVoicesPath();
						ffmpegCommandBuilder.output(audioMerged);
						// start the command
						ffmpegController.execCommandBuilder(ffmpegCommandBuilder);
					} else {
						// A single voice needs no mixing and is copied to the same path the mixer
						// would write.
						LippUtils.Media.copyFile(new File(pendingLipp.audioPaths.get(0)), new File(pendingLipp.getMixedVoicesPath()));
					}
				}
	
				ServicesManager servicesManager = ServicesManager.getInstance(LippUploadIntentService.this);
				LippServiceResponse response = servicesManager.lippService_LippUpload(pendingLipp);
				// A response with any non-null error marks the row failed, as does any exception
				// thrown during mixing or upload.
				if (response.error == null) {
					sendPendingLippChangedBroadcast(pendingLipp, PendingLipp.STATE_SUCCESS);
				} else {
					sendPendingLippChangedBroadcast(pendingLipp, PendingLipp.STATE_ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendPendingLippChangedBroadcast(pendingLipp, PendingLipp.STATE_ERROR);
			}
		}
	}
	
	private void sendPendingLippChangedBroadcast(final PendingLipp pendingLipp, final int state) {
		// The row is saved before the broadcast because the intent carries no extras, so receivers
		// learn what changed only by reading the rows.
		pendingLipp.state = state;
		pendingLipp.save(LippUploadIntentService.this);
		sendBroadcast(new Intent(LippUploadIntentService.ACTION_PENDINGLIPP_CHANGED));
	}

	public static void startCacheCleaner(final Context context) {
		Observable.just(context)
		.subscribeOn(Schedulers.computation())
		.subscribe(new Action1<Context>() {
			@Override
			public void call(Context context) {
				try {
					// Runs once on an Rx computation thread, so the caller returns without waiting
					// for the deletes.
					ArrayList<PendingLipp> pendingLipps = (ArrayList<PendingLipp>) PendingLipp.getDAO(context).queryBuilder().where().eq("state", PendingLipp.STATE_SUCCESS).query();
					for (PendingLipp pendingLipp:pendingLipps) {
						pendingLipp.delete(context);
					}
				} catch (Exception e) {
					
				}
			}
		});
	}

}
