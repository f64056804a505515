/*
 * Shows the phonetic introduction page: the intro video at AppState.introVideoPath sits behind a
 * cover image and intro text. Tapping the cover swaps them for the video area with a loading
 * spinner and attaches the prepared listener that hides the spinner and starts playback. When the
 * video ends, unless the fragment is flagged paused, the controller appears and the cover and
 * intro come back with the video area hidden. The continue button goes to the phonetic home page.
 */
package com.nordetor.mjxxyytbx.columns.phonetic;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import app.core.main.base.BaseFragment;
import app.common.core.model.AppState;

import com.nordetor.mjxxyytbx.R;

public class PhoneticYulan extends BaseFragment {

    public FrameLayout videoContainer;
    public ProgressBar loadingBar;
    public VideoView videoView;
    public ImageView coverImage;
    public MediaController mediaController;
    public RelativeLayout introLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticYulan";
        return inflater.inflate(R.layout.fragment_phoneticyulan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles("国际音标", "国际音标介绍");

        videoContainer = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        videoView = rootView.findViewById(R.id.video_view);
        Button videoContinueBtn = rootView.findViewById(R.id.continue_bt);
        coverImage = rootView.findViewById(R.id.play_iv);
        introLayout = rootView.findViewById(R.id.hy_rl);

        mediaController = new MediaController(mainActivity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The path is set at view creation; the cover tap only changes visibility and attaches the
        // prepared listener.
        videoView.setVideoPath(AppState.introVideoPath);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With the paused flag set, the views are left as they are.
                if (paused) return;
                mediaController.show();
                // 当视频播放完成时，再次显示封面图片和问候
                videoContainer.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);
                introLayout.setVisibility(View.VISIBLE);
            }
        });

        videoContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.navController.navigate(R.id.id_phonetichome, null, null);
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                coverImage.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                introLayout.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);

                // Set on each tap, replacing any earlier listener, so the spinner hides and
                // playback starts once the video is prepared.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();
                        videoView.requestFocus();
                    }
                });
            }
        });
    }
}
