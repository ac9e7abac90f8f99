package com.solvoto.paid_retrieve_prod_2743;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.PutAssessmentVideoAnswerRequest;
import com.solvoto.paid_retrieve_prod_2743.helper.PeriodicalExecutor;
import com.solvoto.paid_retrieve_prod_2743.model.UserAssessment;
import com.solvoto.paid_retrieve_prod_2743.model.UserQuestion;
import com.solvoto.paid_retrieve_prod_2743.views.ExceptionHandlingFragmentActivity;

import java.io.File;
import java.util.Date;

/**
 * Launches the system video recorder for one question; when a recording comes back it uploads it
 * for that question while a timed progress bar runs, then finishes.
 */
public class RecordAssessmentAnswerActivity extends ExceptionHandlingFragmentActivity {
	public static final int RECORD_ASSESSMENT_VIDEO = 65;
	private UserAssessment userAssessment;
	private UserQuestion userQuestion;
	// The file the recorder was asked to write, for recorders that return no data intent.
	private File videoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_assessment_record);

		// Both extras must be present: userAssessment is used on the next lines, userQuestion
		// when the capture starts, and both for the upload.
		userAssessment = (UserAssessment) getIntent().getSerializableExtra("userAssessment");
		userQuestion = (UserQuestion) getIntent().getSerializableExtra("userQuestion");

		TextView title = (TextView) findViewById(R.id.assessment_question_title);
		title.setText(userAssessment.getAssessmentTitle());

		try {
			captureVideoForAssessmentQuestion(userAssessment, userQuestion);
		} catch (Exception e) {
			onException(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECORD_ASSESSMENT_VIDEO) {
			// Only a finished recording is uploaded; a cancelled one closes this screen.
			if (resultCode == RESULT_OK) {
				onVideoReceived(data);
			} else {
				finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onVideoReceived(Intent data) {
		// hide "acquiring..." text
		findViewById(R.id.assessment_record_acquiring_camera).setVisibility(View.GONE);
		findViewById(R.id.assessment_record_acquiring_camera_progress).setVisibility(View.GONE);

		// show progress bar
		findViewById(R.id.assessment_record_uploading_text).setVisibility(View.VISIBLE);
		findViewById(R.id.assessment_record_uploading_please_wait).setVisibility(View.VISIBLE);
		final ProgressBar uploadProgress = (ProgressBar) findViewById(R.id.assessment_record_upload_progress);
		uploadProgress.setProgress(0);
		uploadProgress.setMax(100);
		uploadProgress.setVisibility(View.VISIBLE);

		// update the progress bar periodically to show user that we're still working on it
		final PeriodicalExecutor executor = new PeriodicalExecutor(new Runnable() {
			@Override
			public void run() {
				// Each tick adds 2 out of 100 and stops at the maximum, so 50 ticks fill the bar.
				uploadProgress.setProgress(Math.min(uploadProgress.getProgress() + 2, uploadProgress.getMax()));
			}
		}, 100);
		executor.startUpdates();

		Uri video = data != null && data.getData() != null ? data.getData() : Uri.fromFile(videoFile);
		final Activity activity = this;
		// The main activity that started this screen made the service. When the upload is done
		// this handler stops the ticker and closes this screen with RESULT_OK; a failure goes to
		// the request's default failed callback, onException.
		GuideService.getInstance(null).putAssessmentVideoAnswer(new PutAssessmentVideoAnswerRequest(this)
				.withUserAssessmentId(userAssessment.getId())
				.withUserQuestionId(userQuestion.getId())
				.withVideo(new File(video.getPath()))
				.withSuccessCallback(new Handler() {
			@Override
			public void dispatchMessage(Message info) {
				executor.stopUpdates();

				try {
					activity.setResult(RESULT_OK);
					activity.finish();
				} catch (Exception e) {
					onException(e);
				}
			}
		}));
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void captureVideoForAssessmentQuestion(UserAssessment assessment, UserQuestion currentQuestion) throws Exception {
		boolean gotCam = initCamera();
		
		System.out.println(gotCam);

		// Example: id 42 becomes "42_", then "42__" plus epoch millis, giving
		// "vid_42__<millis>.mp4".
		String name = (currentQuestion.getId() + "_").replace("@", "_").replace(".", "_").toLowerCase();
		name = String.format("%s_%d", name, new Date().getTime());

		File dir;
		File file;
		String videoName = String.format("vid_%s.mp4", name);

		// start by making sure dirs exist.
		try {
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			file = new File(dir, videoName);

			// mkdirs on the file path also makes a directory at the file's own path. delete
			// removes it so createNewFile can leave an empty, world-writable file for the
			// recorder.
			if (!file.exists()) {
				file.mkdirs();
				file.delete();
				file.createNewFile();
				file.setWritable(true, false);

				Log.w(RecordAssessmentAnswerActivity.class.getSimpleName(), String.format("created media file %s", file.getAbsolutePath()));
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}

		//capture video quality
		int USER_VIDEO_QUALITY = 1 ;
		
		 // Each setFlags call replaces all earlier flags, so only the last one stays set. Quality
		 // 1 asks for high quality, and the duration limit is in seconds (180 = 3 minutes).
		 Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE)
	        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	        .setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION)
	        	.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, USER_VIDEO_QUALITY)
	        .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
	        .putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 180);
		
		videoFile = file;
		startActivityForResult(cameraIntent, RECORD_ASSESSMENT_VIDEO);
	}

	/**
	 * Opens the default camera only to test that it is available, then releases it so the recorder
	 * app can take it. Any RuntimeException from open or the parameter calls gives false.
	 */
	private boolean initCamera() {
	    boolean hasCamera;    
	    try
	    {
	        Camera mCamera = Camera.open();
	        Camera.Parameters params = mCamera.getParameters();
	        //set camera params if you want to change them 
	        mCamera.lock();
	        mCamera.setParameters(params);
	        mCamera.release();
	        hasCamera = true;
	    }
	    catch (java.lang.RuntimeException ex)
	    {
	        ex.printStackTrace();
	        hasCamera = false;
	    }

	    return hasCamera;
	}

}
