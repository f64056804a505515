/*
 * Runs one picture-choice exercise for the current word of the current unit: it plays the question
 * audio, shows the question text and the option images two per row, and scores each tap on an
 * image. Taps and the hint raise attemptCount and wrongCount, which set the score. A better star
 * result is stored in the word's use fields, sent to the server and folded into unit totals by
 * updateScores, which also lights the three stars. The Next button scores the last choice again
 * and routes by its own label to the next exercise, the word list or the finish page. The position
 * is kept in unit.StudyingIndex and currentWord.exerciseIndex, which the other pages share.
 */
package com.nordetor.mjxxyytbx.columns.word;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.FileUtils;
import app.audio.ScoreUtil;
import app.common.core.model.ExerciseItem;
import app.common.core.model.WordItem2;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordExercise2 extends BaseFragment {
	/**
	 * Captured when the fragment object is built, so the page works on whichever unit was current
	 * at that moment; wordList refers to that unit's own list rather than a copy.
	 */
	public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
	public final ArrayList<WordItem2> wordList = unit.m_wordlist;
	public Button prevButton;
	public Button nextButton;
	public LinearLayout questionsLayout;
	/**
	 * The exercise shown, taken from currentWord.exercises at currentWord.exerciseIndex in
	 * onViewCreated; the touch, Next and hint handlers all read its question and answer strings.
	 */
	public ExerciseItem currentQuestion;

    public WordItem2 currentWord;
	/**
	 * Image file names from the options text, one per "\r\n"-separated line; the array position is
	 * the option index that is compared with the answer and stored as each ImageView's tag.
	 */
	public String[] imageNames;
	public String imageDirectory;
	/**
	 * Option index of the last tapped image, or -1 while none has been tapped; Next refuses to go
	 * on at -1.
	 */
	public int selectedIndex;
	/**
	 * attemptCount counts answer taps plus hint uses, and wrongCount counts wrong taps plus hint
	 * uses. Both start at 0 on each view creation and give the speed part of the score, 40 *
	 * (attempts - wrong) / attempts.
	 */
	public int attemptCount;
	public int wrongCount;

	/**
	 * Token returned by the last add-word request; onResponse drops replies whose token differs,
	 * so only the latest request shows a toast.
	 */
	public String pendingRequest;

	/**
	 * Created at the end of onViewCreated; the early exit for an invalid word leaves this and
	 * mediaPlayer null, which onDestroy allows for.
	 */
	public HintTimer hintTimer;
	public MediaPlayer mediaPlayer;
	public ImageView audioView;
	public ImageView starOne;
	public ImageView starTwo;
	public ImageView starThree;
	public TextView tipsView;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		pageName = "WordExercise2";
		return inflater.inflate(R.layout.fragment_wordexercise2, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy(); // 放第一行。
		// Stops playback before release and nulls the field, so AudioClickEvent, which checks for
		// null, does nothing after destruction.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (hintTimer != null) {
			hintTimer.cancel();
		}
	}

    @SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mainActivity.setBarTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);
		// The page needs a word at StudyingIndex with a non-null exercise list; otherwise it goes
		// back to the word main page before any player, timer or listener is made.
		boolean invalid = true;
		if (unit.StudyingIndex < wordList.size()) {
            currentWord = wordList.get(unit.StudyingIndex);
            if (currentWord != null && currentWord.exercises != null) {
                invalid = false;
            }
        }
		if (invalid) {
			mainActivity.navController.navigate(R.id.id_wordmain, null, null);
			return;
		}
        mainActivity.setBarTitles(unit.unitname, currentWord.word);

        // One player is reused for every playback; AudioClickEvent resets it before each new
        // source.
        mediaPlayer = new MediaPlayer();
        // 准备好播放音频的时候，改成未播放过的状态
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs during the synchronous prepare() call in AudioClickEvent, before start().
                audioView.setImageLevel(0);
            }
        });
        // 当音频播放完毕
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion can arrive after the fragment is gone, so the icon is touched only
                // while it lives.
                if (destroyed) return;
                if (audioView != null) {
                    resetIcon(audioView);
                }
            }
        });

		TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
		prevButton = (Button) rootView.findViewById(R.id.btPre);
		nextButton = (Button) rootView.findViewById(R.id.btNxt);
		starOne = (ImageView) rootView.findViewById(R.id.ivStar1);
		starTwo = (ImageView) rootView.findViewById(R.id.ivStar2);
		starThree = (ImageView) rootView.findViewById(R.id.ivStar3);

        // Fresh counters for this exercise; the score of every later tap is based on them.
        attemptCount = 0;
        wrongCount = 0;
        selectedIndex = -1;
        // Option images are read from the book's img folder by the names in the options text.
        imageDirectory = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/img/";

		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.playClickSound();
				// Goes to the first exercise page without changing StudyingIndex or exerciseIndex.
				mainActivity.navController.navigate(R.id.id_wordexercise1, null, null);
			}
		}); // 返回
		rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);
		int wordcount = wordList.size();
		// Shows the word's position, e.g. StudyingIndex 2 out of 10 words gives "运用练习 3/10".
		tvTitle.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", unit.StudyingIndex + 1, wordcount));

		// Previous is hidden on the first word, since there is no earlier word to step back to.
		if (unit.StudyingIndex == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}
		// The label encodes the route that NavClickEvent takes. It is "继续" while the word has more
		// exercises (index 0 of 2), "结束" after the last exercise of the last word, and "下一个" after
		// the last exercise of any other word.
		if (currentWord.exerciseIndex < currentWord.exercises.size() - 1) {
			nextButton.setText("继续");
		} else {
			if (unit.StudyingIndex == wordcount - 1) {
				nextButton.setText("结束");
			} else {
				nextButton.setText("下一个");
			}
		}

		// 音频播放控件（兼做题目）
		currentQuestion = currentWord.exercises.get(currentWord.exerciseIndex);
		String filename = currentQuestion.audioName;
		AudioClickEvent audioClick = new AudioClickEvent();
		audioView = (ImageView) rootView.findViewById(R.id.ivAudio);
        // 获取文件路径名
		String audioPathName = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + filename;
		File audioFile = new File(audioPathName);
		// The path is kept as the view's tag only for an existing non-empty file. AudioClickEvent
		// reads the tag and returns when it is null, so a missing file disables playback.
		if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
			audioView.setTag(audioPathName);
			audioView.setImageLevel(1); // level=1，可以播放
			audioView.setOnClickListener(audioClick);
		} else {
			audioView.setImageLevel(0); // level=0，暂未播放
		}

		TextView questionView = (TextView) rootView.findViewById(R.id.tvQuestion);
		String foreignstr = currentQuestion.question; if (foreignstr == null) foreignstr = "";
		// The question text is the part before the first "^". The part after it is the hint shown
		// by HintClick.
		// A question without "^" has no hint and is shown whole.
		if (foreignstr.indexOf("^") < 0) foreignstr += "^";
		questionView.setText(foreignstr.substring(0, foreignstr.indexOf("^")));
		// Tapping the question text goes through the same audio handler, which plays only if this
		// view carries a path tag.
		questionView.setOnClickListener(audioClick);

		TextView promptView = (TextView) rootView.findViewById(R.id.tvExerciseInfo);
		promptView.setText("请根据题干，选出正确的图片。");
		// The tips view reveals the hint on click, and HintTimer later restores its prompt label.
		tipsView = (TextView) rootView.findViewById(R.id.tvTips); tipsView.setOnClickListener(new HintClick()); // 提示

		this.questionsLayout = (LinearLayout) rootView.findViewById(R.id.llQuestions);
		String optionsText = currentQuestion.options; if (optionsText == null) optionsText = "";
		// For example, "a.png\r\nb.png\r\nc.png" gives three options with indices 0, 1 and 2;
		// empty options text gives one empty name.
		imageNames = optionsText.split("\r\n");
		LinearLayout row = null;
		TouchAnswerEvent touchAnswer = new TouchAnswerEvent();

		for (int index = 0; index < imageNames.length; index++) {
			// A new row starts at each even index, so option k sits in row k / 2, column k % 2.
			// The touch handler relies on this to rebuild the index as i * 2 + j.
			if (index % 2 == 0) { // 一行2张图片
				row = new LinearLayout(mainActivity);
				LinearLayout.LayoutParams r_layoutParams = FileUtils.rowParams(row, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				r_layoutParams.gravity = Gravity.CENTER;
				row.setLayoutParams(r_layoutParams);
				questionsLayout.addView(row);
			} // 外部

			ImageView imageView = new ImageView(mainActivity);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.setMargins(
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			imageView.setLayoutParams(layoutParams); // 内部
			imageView.setBackgroundResource(R.drawable.gradual_bluefull);
			// A missing file falls back to a load-failure placeholder decoded at the same 128 by
			// 96 dp size as the image slot.
			File file = new File(imageDirectory + imageNames[index]);
			Bitmap bm;
			if (file.exists()) { imageView.setImageURI(Uri.fromFile(file)); }
			else {
				bm = ScoreUtil.decodeResource(mainActivity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false);
				imageView.setImageBitmap(bm);
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setOnTouchListener(touchAnswer);
			// The tag holds the option index, which is read back as selectedIndex on touch.
			imageView.setTag(index);
			row.addView(imageView);
		} // members

		Button btAddword = (Button)rootView.findViewById(R.id.btAddword);
		btAddword.setText("加入单词本");
		Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
		drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		btAddword.setCompoundDrawables(null, drawable, null, null);
		btAddword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only words with a positive id are sent; the returned token is kept so onResponse
				// can match the reply.
				if (currentWord.wordId > 0) {
					ApiRequest apiRequest = new ApiRequest(mainActivity);
					pendingRequest = apiRequest.request(String.valueOf(72), "0", String.valueOf(currentWord.wordId), String.valueOf(unit._id), String.valueOf(MainApp.currentBook.bookId));
				}
			}
		}); // btAddword_click

		// Lights the stars from the word's stored levels before any answer is given.
		updateScores();
		NavClickEvent navClick = new NavClickEvent();
		prevButton.setOnClickListener(navClick);
		nextButton.setOnClickListener(navClick);

		// Three seconds with a single tick interval, so only onFinish does any work.
		hintTimer = new HintTimer(3000, 3000);
        // Plays the prompt once on open when the audio file was found; otherwise the null tag
        // makes this call return at once.
        audioClick.onClick(audioView);
	} // onViewCreated()
	
	@Override
	public void onResponse(int what, String reqtick, JSONArray arr, String status, byte[] bytes) {
		String msg;
		switch (what) {
			case 72:
				// Replies to earlier add-word taps are ignored.
				if (!reqtick.equals(pendingRequest)) return;
				String word = currentWord.word;
				if (status.equals("OK")) {
					// Flags the book's word book as changed; the toast then reports success or
					// failure according to the status text.
					MainApp.currentBook.wordbookChanged = true;
					msg = "添加" + "单词“" + word + "”成功。";
				} else
					msg = "未能正确" + "添加" + "单词“" + word + "，请稍后再试。";
				Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
				break;
		} // switch
	}
	
    /**
     * Recomputes unit totals from every word's stored scores, then sets the three stars for the
     * current word. It returns at once, leaving the stars untouched, when unit._id is negative.
     */
    public void updateScores() {
        if (unit._id < 0) return;
        double total_readscore = 0;
        double total_writescore = 0;
        double total_usescore = 0;
        int donecount = 0;
        int wordwrongcount = 0;
        int othertotal = 0;
        for (int i = 0; i < unit.m_wordlist.size(); i++) {
            WordItem2 wordItem = unit.m_wordlist.get(i);
            int read = wordItem.readScore;
            int write = wordItem.writeScore;
            int use = wordItem.useScore1;
            int listen= wordItem.useScore2;
            // A word counts as done when its read and write scores are both above 2 and each use
            // score is either -1 or above 2; the empty branch skips words with an attempted use
            // score of 2 or less.
            if (read > 2 && write > 2) {
                if (use != -1 && use <= 2) {

                } else if (listen == -1 || listen > 2) {
                    donecount++;
                }
            } // if
            // Only positive scores are summed, and both the use and listen scores add to the same
            // use total.
            if (read > 0) total_readscore += read;
            if (write > 0) total_writescore += write;
            if (use > 0) total_usescore += use;
            if (listen > 0) total_usescore += listen;
            // othertotal counts passed skills (more than 2 stars) across all words and feeds the
            // right rate below.
            if (wordItem.readStars > 2) othertotal++; // 认读
            if (wordItem.writeStars > 2) othertotal++; // 拼写
            if (wordItem.useLevel1 > 2) othertotal++; // 运用
            if (wordItem.useLevel2 > 2) othertotal++; // 听音
            // A skill counts as wrong when it has a score of 0 or more (attempted) but fewer than
            // 3 stars.
            if (read >= 0 && wordItem.readStars < 3) wordwrongcount++;
            if (write >= 0 && wordItem.writeStars < 3) wordwrongcount++;
            if (use >= 0 && wordItem.useLevel1 < 3) wordwrongcount++;
            if (listen >= 0 && wordItem.useLevel2 < 3) wordwrongcount++;
        }
        unit.donecount = donecount;
        int wordcount = unit.wordcount;
        if (wordcount > 0) {
            // Averages over unit.wordcount and divides by 10; e.g. read scores 1000 and 600 over 2
            // words give 1600 / 2 / 10 = 80.
            unit.readscore = (int) (total_readscore / wordcount / 10.0);
            unit.writescore = (int) (total_writescore / wordcount / 10.0);
        } else {
            unit.readscore = 0;
            unit.writescore = 0;
        }

        // The unit's question count minus one read and one write question per word leaves the
        // number of use and listen questions, the divisor for the use average; e.g. 12 questions
        // for 4 words leaves 4.
        int use_listen_sum = unit.m_questionCount - wordcount * 2;
        if (use_listen_sum > 0) {
            unit.usescore = (int) (total_usescore / use_listen_sum / 10.0);
        } else {
            unit.usescore = 0;
        }
        unit.wordwrongcount = wordwrongcount;
        DecimalFormat df = new DecimalFormat("0.0");// 保留1位小数。格式化小数
        // For example, othertotal 9 out of 12 questions gives "75.0%".
        String percentstr = df.format(100.0 * othertotal / unit.m_questionCount) + "%";
        unit.wordrightrate = percentstr;

        if (currentWord.readStars >= 3) starOne.setImageResource(R.drawable.ic_star_on);
        else starOne.setImageResource(R.drawable.ic_star_off);
        if (currentWord.writeStars >= 3) starTwo.setImageResource(R.drawable.ic_star_on);
        else starTwo.setImageResource(R.drawable.ic_star_off);
        // For the third star, if no use exercise has been attempted (both levels -1), the read and
        // write stars must both be at 3 or more. Otherwise each attempted use level must be at
        // least 3.
        if (currentWord.useLevel1 == -1 && currentWord.useLevel2 == -1) {
            if (currentWord.readStars < 3 || currentWord.writeStars < 3) {
                starThree.setImageResource(R.drawable.ic_star_off);
                return;
            }
        } else {
            if (currentWord.useLevel1 >= 0 && currentWord.useLevel1 < 3) {
                starThree.setImageResource(R.drawable.ic_star_off);
                return;
            }
            if (currentWord.useLevel2 >= 0 && currentWord.useLevel2 < 3) {
                starThree.setImageResource(R.drawable.ic_star_off);
                return;
            }
        }
        starThree.setImageResource(R.drawable.ic_star_on);
    }
	
	/**
	 * Sends the current word's four scores with the unit's question count and the word's
	 * sub-question count, which is its exercises plus 2; nothing is sent for a negative unit id.
	 */
	public void reportProgress() {
		if (unit._id < 0)
			return;
		
		String questioncount = String.valueOf(unit.m_questionCount);
		String wordid = String.valueOf(currentWord.wordId);
		int subqcount = currentWord.exercises.size() + 2;
		String subqcount_str = String.valueOf(subqcount);
		String score_read = String.valueOf(currentWord.readScore);
		String score_write = String.valueOf(currentWord.writeScore);
		String score_use = String.valueOf(currentWord.useScore1);
		String score_listen = String.valueOf(currentWord.useScore2);
		ApiRequest apiReq = new ApiRequest(mainActivity);
		apiReq.request(String.valueOf(111), questioncount, wordid, subqcount_str, score_read, score_write, score_use, score_listen);
	}
    
	/**
	 * Plays the audio path held in the clicked view's tag.
	 */
	public class AudioClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String audioPathName = (String) view.getTag(); if (audioPathName == null) return;
			if (mediaPlayer == null) return;
			if (mediaPlayer.isPlaying()) return; // 不允许播放期间再次点击
			// Reset returns the reused player to idle so a new data source can be set; prepare()
			// runs synchronously and fires onPrepared before start().
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(audioPathName);
				mediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mediaPlayer.start();
		} //
	} // 音频播放

	/**
	 * Scores an answer when a touch on an option image ends, marks that image right or wrong, and
	 * flags the correct image.
	 */
	public class TouchAnswerEvent implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
		public boolean onTouch(View view, MotionEvent event) {
            // Down shows the pressed background. Up or cancel restores it and counts as an answer,
            // so each lifted touch is one attempt.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP | event.getAction() == MotionEvent.ACTION_CANCEL) {
                attemptCount++;
                selectedIndex = (Integer) view.getTag();
                view.setBackgroundResource(R.drawable.gradual_bluefull);

                ImageView imageView = (ImageView) view;
                // Decoded afresh from the file, so marks from earlier taps are not carried over.
                Bitmap bitmap = BitmapFactory.decodeFile(imageDirectory + imageNames[selectedIndex]);
                // A missing image is marked on the failure placeholder that the option shows.
                if (bitmap == null) bitmap = ScoreUtil.decodeResource(mainActivity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false);
                int width = bitmap.getWidth();//宽
                int height = bitmap.getHeight();//高
                int rightwidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                int rightheight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                // The mark works out to about a sixth of the bitmap width: for a 600-pixel-wide
                // bitmap with 360 px per 120 dp, 600 / 360 * 60 = 100 px. The height reuses the
                // same 360 / 6 factor over the 88 dp height, e.g. 480 / 264 * 60 ≈ 109 px.
                int selected_width = (int) (width * 1.0 / rightwidth * (rightwidth / 6.0));
                int selected_height = (int) (height * 1.0 / rightheight * (rightwidth / 6.0));
                String answer = currentQuestion.answer; if (answer == null) answer = "-1";
                // The answer field holds the zero-based index of the correct image, before the
                // first "^".
                // A field without "^" is the index itself; without an answer no image is right.
                if (answer.indexOf("^") < 0) answer += "^";
                answer = answer.substring(0, answer.indexOf("^"));
                int correctAnswer = Integer.parseInt(answer);
                double baseScore;
                Bitmap resultImg;
                if (correctAnswer == selectedIndex) {
                    baseScore = 60;
                    mainActivity.playRightSound();
                    resultImg = ScoreUtil.decodeResource(mainActivity, R.drawable.ic_right, selected_width, selected_height, false);
                } else {
                    baseScore = 0;
                    mainActivity.playWrongSound();
                    resultImg = ScoreUtil.decodeResource(mainActivity, R.drawable.ic_wrong, selected_width, selected_height, false);
                    wrongCount++;
                }
                //0~100 答错次数越多，分数越少
                double rscore = baseScore + 2.0 * 20 * (attemptCount - wrongCount) / attemptCount;
                //把0~100转为0~3星
                int star = ScoreUtil.toStarScore(rscore);
                // A right first tap gives 60 + 40 * 1 / 1 = 100, and a right tap after one wrong
                // tap or one hint gives 60 + 40 * 1 / 2 = 80. A wrong tap after one right tap
                // gives 0 + 40 * 1 / 2 = 20. Only exercises 0 and 1 are recorded, and only when
                // the star result rises; the score is stored times ten, so 80 becomes 800.
                if (currentWord.exerciseIndex == 0) {
                    // 不能小于已有的
                    if (star > currentWord.useLevel1) {
                        currentWord.useLevel1 = star;
                        currentWord.useScore1 = (int) Math.round(rscore * 10);
                        reportProgress();
                        updateScores();
                    }
                } else if (currentWord.exerciseIndex == 1) {
                    // 不能小于已有的
                    if (star > currentWord.useLevel2) {
                        currentWord.useLevel2 = star;
                        currentWord.useScore2 = (int) Math.round(rscore * 10);
                        reportProgress();
                        updateScores();
                    }
                }
                if (resultImg != null) {
                    // Canvas draws only into a mutable bitmap, so an immutable decoded one is
                    // first copied as ARGB_8888.
                    if (!bitmap.isMutable()) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(resultImg, 4, 4, new Paint());
                }
                imageView.setImageBitmap(bitmap);

                // 标出正确答案，其余图片恢复原样
                int count = questionsLayout.getChildCount();
                ImageView tempimageView;
                LinearLayout temprow;
                for (int i = 0; i < count; i++) {
                    temprow = (LinearLayout) questionsLayout.getChildAt(i);
                    for (int j = 0; j < temprow.getChildCount(); j++) {
                        // Each row holds two images, so row i, column j is option i * 2 + j.
                        int index = i * 2 + j;
                        if (index == selectedIndex) continue; // 已经处理过了

                        tempimageView = (ImageView) temprow.getChildAt(j);
                        if (index == Integer.parseInt(answer)) {
                            Bitmap tempbm = BitmapFactory.decodeFile(imageDirectory + imageNames[index]);
                            if (tempbm == null) tempbm = ScoreUtil.decodeResource(mainActivity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp120), getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                            int tempwidth = tempbm.getWidth();//宽
                            int tempheight = tempbm.getHeight();//高
                            int temprightwidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                            int temprightheight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                            // The key mark is about a quarter of the bitmap width, e.g. 600 / 360
                            // * 90 = 150 px for a 600-pixel-wide image.
                            int selected_tempwidth = (int) (tempwidth * 1.0 / temprightwidth * (temprightwidth / 4.0));
                            int selected_tempheight = (int) (tempheight * 1.0 / temprightheight * (temprightwidth / 4.0));
                            Bitmap bitmap1 = ScoreUtil.decodeResource(mainActivity, R.drawable.ic_key_answer, selected_tempwidth, selected_tempheight, false);
                            if (bitmap1 != null) {
                                if (!tempbm.isMutable()) tempbm = tempbm.copy(Bitmap.Config.ARGB_8888, true);
                                Canvas canvas = new Canvas(tempbm);
                                canvas.drawBitmap(bitmap1, 0, 0, new Paint());
                            }
                            tempimageView.setImageBitmap(tempbm);
                        } else {
                            File file = new File(imageDirectory + imageNames[index]);
                            if (file.exists()) {
                                tempimageView.setImageURI(Uri.fromFile(file));
                            } else {
                                Bitmap tempbm = ScoreUtil.decodeResource(mainActivity, R.drawable.img_load_failure,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                                tempimageView.setImageBitmap(tempbm);
                            }
                        } // if

                    } // for j
                } // for i
            }
            // Consumes every touch event, so the view keeps receiving the rest of the gesture
            // after the down event.
            return true;
        }
        }
	
    /**
     * Prev and Next share this handler; it picks the destination and navigates once at the end.
     */
    public class NavClickEvent implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = 0; Bundle args = null;
            if (view == prevButton) {
                mainActivity.playClickSound();
                // Steps back one word and returns to the word main page; exerciseIndex is left as
                // it is.
                if (unit.StudyingIndex > 0) unit.StudyingIndex --;
                id = R.id.id_wordmain;
            } else if (view == nextButton) {
                // Next requires at least one tapped option.
                if (selectedIndex == -1) {
                    mainActivity.playWrongSound();
                    Toast.makeText(mainActivity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                }
                mainActivity.playClickSound();
                String answerText = currentQuestion.answer;
                if (answerText != null && answerText.indexOf("^") < 0) answerText += "^";
                int correctAnswer = Integer.parseInt(answerText != null ? answerText.substring(0, answerText.indexOf("^")) : "-1");
                double exactScore, speedScore, totalScore; // 保留小数点
                // Uses the same formula as the touch handler, applied to the last choice and the
                // current counters, so a stored result is replaced only when the star count rises.
                exactScore = (correctAnswer == selectedIndex) ? 60 : 0;
                // 答错次数越多，分数越少
                speedScore = 40.0 * (attemptCount - wrongCount) / attemptCount;
                totalScore = exactScore + speedScore;
                int star = ScoreUtil.toStarScore(totalScore);
                if (currentWord.exerciseIndex == 0) {
                    // 不能小于已有的
                    if (star > currentWord.useLevel1) {
                        currentWord.useLevel1 = star;
                        currentWord.useScore1 = (int) Math.round(totalScore * 10);
                        reportProgress();
                        updateScores();
                    }
                } else if (currentWord.exerciseIndex == 1) {
                    // 不能小于已有的
                    if (star > currentWord.useLevel2) {
                        currentWord.useLevel2 = star;
                        currentWord.useScore2 = (int) Math.round(totalScore * 10);
                        reportProgress();
                        updateScores();
                    }
                }
                // The label set in onViewCreated picks the route. "继续" opens the page for the type
                // of the word's next exercise (1 is the first exercise page, 2 this page again).
                // "结束" opens the finish page, and "下一个" advances StudyingIndex and returns to the
                // word main page.
                if (!nextButton.getText().equals("下一个")) {
                    if (nextButton.getText().equals("继续")) {
                        // exerciseIndex is raised before the type check, so the page that opens
                        // reads the new exercise.
                        int type = currentWord.exercises.get(++currentWord.exerciseIndex).type;
                        if (type == 1) {
                            id = R.id.id_wordexercise1;
                        } else if (type == 2) {
                            id = R.id.id_wordexercise2;
                        } else return;
                    } else if (nextButton.getText().equals("结束")) {
                        id = R.id.id_wordfinish;
                    } else return;
                } else {
                    unit.StudyingIndex++; id = R.id.id_wordmain;
                }
            } else return;
            mainActivity.navController.navigate(id, args, null);
        }
        } // 前后页切换

    // 3秒后重新显示“点击提示”
    public class HintTimer extends CountDownTimer {
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The timer can finish after the fragment is gone, so the label is restored only while
            // it lives and is attached to an activity.
            if (destroyed) return;
            if (getActivity() == null) return;
            tipsView.setText("点击提示");
        }
    }
	
    public class HintClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Works only while the label reads "点击提示". Using the hint counts as one wrong attempt,
            // e.g. a hint followed by a right first tap scores 60 + 40 * 1 / 2 = 80.
            if (tipsView.getText().equals("点击提示")) {
                attemptCount++;
                wrongCount++;
                String prompt = currentQuestion.question; if (prompt == null) prompt = "";
                // Shows the text after the first "^" of the question, then restarts the timer so
                // the prompt label returns three seconds later.
                tipsView.setText(prompt.substring(prompt.indexOf("^") + 1));
                hintTimer.cancel(); hintTimer.start();
            }
        }
    }
}
