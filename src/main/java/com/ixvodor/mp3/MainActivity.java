/*
 * Plays the MP3 files bundled under the "music" assets folder as a playlist, with a banner ad on
 * screen and an interstitial ad after list taps. onCreate builds the list rows from the asset file
 * names and wires the buttons, the list and the seek bar. Track changes from next, back, shuffle,
 * list taps and completion all go through playnew, which loads an asset into the one shared
 * MediaPlayer. The field count holds the list index of the current track and is shared by those
 * handlers. seekUpdation reposts itself every second to move the seek bar, and onDestroy stops
 * that loop before releasing the player.
 */
package com.ixvodor.mp3;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class MainActivity extends Activity {
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private ImageView playButton;
	private ImageView backButton;
	private ImageView nextButton;
	private ImageView shuffleButton;
	private SeekBar progressBar;
	private ListView lv;
	private Handler seekHandler = new Handler();
	/**
	 * List index of the current track; it starts at 0, the first asset, so next and back work
	 * before any list tap.
	 */
	private int count = 0;
	SimpleAdapter adapter;
	ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();
	private String[] list;

	/**
	 * Name of the first listed file without ".mp3"; the play button opens it when no track is
	 * loaded and none is paused.
	 */
	private String first;
	private AdRequest adRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		interstitial = new InterstitialAd(this);
		// Insert the Ad Unit ID
		interstitial.setAdUnitId(this.getResources().getString(R.string.inter));
		AdView mAdView = findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().build();
		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);

		playButton = findViewById(R.id.playButton);
		backButton = findViewById(R.id.backButton);
		nextButton = findViewById(R.id.nextButton);

		shuffleButton = findViewById(R.id.shuffleButton);
		progressBar = findViewById(R.id.progressBar);
		lv = findViewById(R.id.listView1);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playOrPause(first);
			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Wraps around: at the last row count becomes -1, so the increment below gives 0.
				// For example, with 5 rows, index 4 moves to 0.
				if (count == lv.getCount() - 1)
					count = -1;
				count = count + 1;
				HashMap<String, String> o = (HashMap<String, String>) lv
						.getItemAtPosition(count);
				mediaPlayer.reset();
				// Rows show underscores as spaces, so spaces are turned back into underscores to
				// rebuild the file name, e.g. row "my song" opens music/my_song.mp3.
				playnew(o.get("name").replace(" ", "_"));
				Toast.makeText(MainActivity.this, o.get("name"),
						Toast.LENGTH_SHORT).show();

			}

		});
		shuffleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int min = 0;
				int max = lv.getCount() - 1;
				Random r = new Random();
				// nextInt(max - min + 1) gives 0..max inclusive, so 5 rows give 0 to 4; with an
				// empty list the bound is 0 and nextInt throws IllegalArgumentException.
				int id = r.nextInt(max - min + 1) + min;
				HashMap<String, String> o = (HashMap<String, String>) lv
						.getItemAtPosition(id);
				mediaPlayer.reset();
				playnew(o.get("name").replace(" ", "_"));
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back stops at the first track instead of wrapping.
				if (count == 0)
					return;
				else
					count = count - 1;
				HashMap<String, String> o = (HashMap<String, String>) lv
						.getItemAtPosition(count);
				mediaPlayer.reset();
				playnew(o.get("name").replace(" ", "_"));
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next stops at the last track; only the completion listener wraps to the start.
				if (count == lv.getCount() - 1)
					return;
				else
					count = count + 1;
				HashMap<String, String> o = (HashMap<String, String>) lv
						.getItemAtPosition(count);
				mediaPlayer.reset();
				playnew(o.get("name").replace(" ", "_"));
			}
		});

		try {
			list = getAssets().list("music");
			int pos = 0;
			for (String file : list) {
				// Only the first file listed becomes the play button's default track.
				if (pos == 0)
					first = file.replace(".mp3", "");
				pos++;
				HashMap<String, String> temp = new HashMap<String, String>();
				// Row text drops ".mp3" and shows underscores as spaces.
				temp.put("name", file.replace(".mp3", "").replace("_", " "));
				arraylist.add(temp);
				// The adapter is rebuilt and reattached after each file, so once the loop ends the
				// list shows every row.
				adapter = new SimpleAdapter(MainActivity.this, arraylist,
						R.layout.row, new String[] { "name" },
						new int[] { R.id.list_value });
				lv.setAdapter(adapter);
			}
		} catch (IOException e) {
			// If the assets can't be listed, the list stays empty and first stays null.
			e.printStackTrace();
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> o = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				// Keeps count in step so next and back continue from the tapped row.
				count = position;
				mediaPlayer.reset();
				playnew(o.get("name").replace(" ", "_"));
				// A fresh interstitial request is made on each tap, and the listener set below
				// shows the ad as soon as it loads.
				interstitial.loadAd(adRequest);

				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						interstitial.show();
					}
				});
			}
		});

		progressBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Position the user last picked, in milliseconds, because the bar's max is the
					// track duration.
					int progress = 0;

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progresValue, boolean fromUser) {
						// Only the user's moves are kept; the playback ticks also set the bar.
						if (fromUser)
							progress = progresValue;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						progress = seekBar.getProgress();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The seek happens only when the finger is lifted, not while dragging.
						mediaPlayer.seekTo(progress);
					}
				});
	}

	private InterstitialAd interstitial;

	public void playOrPause(String name) {
		try {
			if (mediaPlayer.isPlaying()) {
				playButton.setImageResource(R.drawable.play96);
				// The view id doubles as a pause flag: 1 means a track is paused, so the next
				// press resumes it instead of reopening the file.
				playButton.setId(1);

				mediaPlayer.pause();
			} else {

				if (playButton.getId() == 1) {
					playButton.setId(2);
					playButton.setImageResource(R.drawable.pause96);
					mediaPlayer.start();
				} else {
					// With no paused track, the file is opened from assets; the descriptor gives
					// its start offset and length inside the packaged assets.
					AssetFileDescriptor descriptor = getAssets().openFd("music/"
							+ name + ".mp3");
					playButton.setImageResource(R.drawable.pause96);

					mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
							descriptor.getStartOffset(), descriptor.getLength());
					descriptor.close();

					mediaPlayer.prepare();
					mediaPlayer.setVolume(1f, 1f);
					// The bar works in milliseconds, so getCurrentPosition can set it directly and
					// its progress can go straight to seekTo.
					progressBar.setMax(mediaPlayer.getDuration());
					// Removing any pending tick before starting keeps a single update loop;
					// without it, each new track would add another one-second loop.
					seekHandler.removeCallbacks(run);
					mediaPlayer.start();
					seekUpdation();
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing asset, leaves the play icon showing.
			playButton.setImageResource(R.drawable.play96);
			e.printStackTrace();
		}
	}

	public void playnew(String name) {
		try {
			// Callers reset mediaPlayer before this call, so isPlaying is normally false here; if it
			// were true, the player would be used after release.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
			}
			AssetFileDescriptor descriptor = getAssets().openFd("music/" + name
					+ ".mp3");

			playButton.setImageResource(R.drawable.pause96);

			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());

			descriptor.close();

			mediaPlayer.prepare();
			mediaPlayer.setVolume(1f, 1f);
			progressBar.setMax(mediaPlayer.getDuration());
			// Unlike playOrPause, this resets the bar to 0 at once instead of waiting for the
			// first tick.
			progressBar.setProgress(0);
			seekHandler.removeCallbacks(run);
			mediaPlayer.start();
			seekUpdation();
		} catch (Exception e) {
			// On any failure the play icon is shown again and the error is only printed.
			playButton.setImageResource(R.drawable.play96);
			e.printStackTrace();
		}
	}

	Runnable run = new Runnable() {

		@Override
		public void run() {
			seekUpdation();
		}
	};

	public void seekUpdation() {
		progressBar.setProgress(mediaPlayer.getCurrentPosition());
		// Posts run, which calls back here, so the bar moves once per second until the callback is
		// removed.
		seekHandler.postDelayed(run, 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop progress updates before the player may be released
		seekHandler.removeCallbacks(run);
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.reset();
		mediaPlayer.release();
		finish();
	}
}
