/*
 * Runs one spelling exercise for the word at AppState.wordIndex: the player taps shuffled letter
 * tiles to fill a row of "_ " blanks, can delete or clear, can peek at the answer for three
 * seconds, can play the word's audio, and presses 确定 to see a score with up to five shields.
 * onViewCreated builds every view and listener, and the listeners share the fragment's blankText,
 * inputCount, editing and currentWord fields. wordView's text is the only record of the answer,
 * and grade reads it back two characters per letter, so every edit must keep that
 * letter-plus-space layout. Navigation grades the word, changes AppState.wordIndex and navigates
 * again so the screen is rebuilt.
 */
package com.nordetor.mjxxyytbx.columns.huiben;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import app.common.core.model.AppState;
import app.common.core.model.WordItem;
import app.core.main.base.BaseFragment;
import app.audio.ScoreUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * 英文拼写（编辑文本行的方式）
 */
public class hbWordWrite extends BaseFragment {
	
	/**
	 * Holds the same list object as AppState.wordList, so AppState.wordIndex indexes into it; it
	 * is read once when the fragment is constructed.
	 */
	public final ArrayList<WordItem> wordList = AppState.wordList;
	
	/**
	 * Created in onViewCreated, then released and nulled in onDestroyView; AudioClickListener
	 * checks for null before using it.
	 */
	public MediaPlayer mediaPlayer;
	public TextView wordView, peekView;
	public TextView scoreView, commentView;
	public ImageView audioImage, shieldImage1, shieldImage2, shieldImage3, shieldImage4, shieldImage5;
	public Button prevButton, nextButton;
	public LinearLayout scoreLayout, shieldLayout;
	/**
	 * Created in onViewCreated with a 3000 ms length and a 3000 ms interval, so only onFinish does
	 * anything; cancelled in onDestroyView.
	 */
	public PeekTimer peekTimer;
	
	/* 预备好的空位文本字串 */
	public String blankText;
	/* 本次输入操作（含偷看）的次数 */
	public int inputCount;
	/* 为 true 时表示当前输入已评分或尚未修改 */
	public boolean editing;
	/* 当前单词 */
	public WordItem currentWord;
	
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageName = "HBWordWrite";
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_hbwordwrite, container, false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	
		// 清理 Media player 对象
		if (mediaPlayer != null) {
			// The player is stopped only while playing, then released; nulling the field makes
			// AudioClickListener's null check skip playback afterwards.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		//倒计时关闭
		if(peekTimer != null){
			peekTimer.cancel();
		}
	}


	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		TextView tvTitle, tvWordcn, tvPhonetic;
		Button clearButton, deleteButton, okButton;
		ActionTouchListener actionListener;
		
		//标题
		activity.setBarTitles(AppState.bookTitle,"绘本单词");
		
		// Clamps an out-of-range shared index back to the first word before currentWord is read
		// with wordList.get.
		if (AppState.wordIndex >= wordList.size() || AppState.wordIndex < 0) {
			AppState.wordIndex = 0;
		}
		
		// 创建 Media Player 对象
		mediaPlayer = new MediaPlayer();
		// The two callbacks drive the speaker icon: level 0 once the player reports prepared, and
		// level 1 again when the clip ends, matching the level 1 shown at rest for a word with
		// audio.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			
			//处理播放
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				audioImage.setImageLevel(0);
			}
		});
		
		// Completion can arrive after the view is gone, so it returns once the inherited destroyed
		// flag is set.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if (destroyed) return;
				audioImage.setImageLevel(1);
			}
		});
		
		tvTitle = rootView.findViewById(R.id.tvTitle);
		wordView = rootView.findViewById(R.id.tvWorden);
		tvWordcn = rootView.findViewById(R.id.tvWordcn);
		tvPhonetic = rootView.findViewById(R.id.tvPhonetic);
		audioImage = rootView.findViewById(R.id.ivAudio0);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		shieldLayout = rootView.findViewById(R.id.llShield);
		scoreLayout = rootView.findViewById(R.id.llScore);
		scoreView = rootView.findViewById(R.id.tvScore);
		commentView = rootView.findViewById(R.id.tvComment);
		shieldImage1 = rootView.findViewById(R.id.ivShield1);
		shieldImage2 = rootView.findViewById(R.id.ivShield2);
		shieldImage3 = rootView.findViewById(R.id.ivShield3);
		shieldImage4 = rootView.findViewById(R.id.ivShield4);
		shieldImage5 = rootView.findViewById(R.id.ivShield5);
		LinearLayout lettersLayout = rootView.findViewById(R.id.llLetters);

		// Each new view starts with no counted inputs and editing true, so grade does nothing
		// until the player changes the answer.
		inputCount = 0; //重置计数器
		editing = true; //尚无输入，无需评分
		
		// 当前显示的单词
		currentWord = wordList.get(AppState.wordIndex);
		
		LinearLayout linearLayout = null;
		
		NavClickListener navClickListener = new NavClickListener();
		
		//处理返回按钮点击
		View back = rootView.findViewById(R.id.ivBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.playClickSound();
				activity.navController.navigate(R.id.id_huibenwordread, null, null);
			}
		});
		
		
		int wordListSize = wordList.size();
		
		// Shows a 1-based position, e.g. index 2 of 10 words gives 第3/10个; the first word hides
		// 上一个, and the last word relabels the next button 结束, which NavClickListener matches by
		// text.
		tvTitle.setText(String.format(Locale.CHINESE, "单词拼写（第%d/%d个）", AppState.wordIndex + 1, wordListSize));
		if (AppState.wordIndex == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}
		if (AppState.wordIndex == wordListSize -1) {
			nextButton.setText("结束");
		} else {
			nextButton.setText("下一个");
		}
		
		// 上一个
		prevButton.setOnClickListener(navClickListener);
		// 下一个
		nextButton.setOnClickListener(navClickListener);
		
		final int word_text_size = 18;
		// Tiles are fixed squares of this pixel size; the column count below divides the usable
		// width by it plus the 1 dp margin on each side.
		final int button_size = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
		
		/* 计算要采用的字母集 */
		ArrayList<String> letterList;
		int col, row;
		//要输入的字母个数
		blankText = "";
		// For a word of length Len, blankText becomes Len copies of "_ " (for "cat", "_ _ _ "),
		// and letterList gets each distinct character of the word once, case-sensitively, in
		// first-seen order.
		int Len = currentWord.word.length();
		if (Len > 0) {
			StringBuilder letterText = new StringBuilder();
			letterList = new ArrayList<>();
			for (int i = 0; i < Len; i++) {
				letterText.append("_ ");
				String cv = currentWord.word.substring(i, i + 1);
				if (!letterList.contains(cv)) {
					letterList.add(cv);
				}
			}
			// 预备好空位显示的字符串
			blankText = letterText.toString();
			// 单词字母外再加上N个字母
			int N = letterList.size() + MainApp.currentBook.extraLetters;
			//如果少于26个，以随机字母补足
			if (N < 26 - MainApp.currentBook.extraLetters) {
				// N is the number of distinct word letters plus the book's extraLetters. While N
				// is below 26 minus extraLetters, random lowercase letters not yet present are
				// added until the list reaches N; e.g. "apple" has 4 distinct letters, and with
				// extraLetters 3 it stops at 7 tiles. Otherwise the else branch adds every missing
				// letter from a to z.
				while (letterList.size() < N) {
					String newL = String.valueOf((char)(Math.random()*26 + 'a'));
					if (!letterList.contains(newL)) {
						letterList.add(newL);
					}
				}
			} else {
				//否则，以所有字母补足
				for (int i = 0; i < 26; i++) {
					String newL = String.valueOf((char)('a' + i));
					if (!letterList.contains(newL)) {
						letterList.add(newL);
					}
				}
			}
			// 交换位置
			Collections.shuffle(letterList);
			// 按屏幕宽度计算每行可放的按钮数和所需行数
			col = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12)* 2) / (button_size + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2);
			// col is how many tiles fit across the width left after 12 dp of padding per side; row
			// is tiles divided by col, rounded up; letterInRow then spreads the tiles evenly over
			// those rows. With 13 tiles and col 8: row 2, letterInRow 7, giving rows of 7 and 6
			// rather than 8 and 5.
			row = (int) Math.ceil((double) letterList.size() / (double) col);
			
			// 每行的字母个数
			int letterInRow = (int) Math.ceil((double) letterList.size() / (double)row);
			LetterTouchListener letterTouchListener = new LetterTouchListener();
			for (int i = 0; i < letterList.size(); i++) {
				// A new horizontal row starts at every multiple of letterInRow; because i starts
				// at 0, the first tile always creates one, so linearLayout is set before any tile
				// is added to it.
				if (i % letterInRow == 0) {
					// 换行，创建新 row
					linearLayout = new LinearLayout(activity);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					rowParams.gravity = Gravity.CENTER;
					linearLayout.setLayoutParams(rowParams);
					lettersLayout.addView(linearLayout);
				}
				// 每个按钮
				TextView container = new TextView(activity);
				container.setGravity(Gravity.CENTER);
				// 避免按钮尺寸异常变化
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(button_size, button_size);
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.setMargins(
						getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
				container.setLayoutParams(layoutParams);
				container.setTextSize(TypedValue.COMPLEX_UNIT_SP, word_text_size);
				container.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				container.setText(letterList.get(i));
				container.setTextColor(getResources().getColor(R.color.colorLightBlack));
				container.setBackgroundResource(R.drawable.gradual_blue);
				
				//按钮改为补充输入
				container.setOnTouchListener(letterTouchListener);
				linearLayout.addView(container);
			}
		}
		//显示空位文本
		wordView.setText(blankText);
		//显示释义
		tvWordcn.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
		// 音标
		tvPhonetic.setText(currentWord.phonetic);
		// 音频
		boolean hasAudio = false;
		// The icon is enabled and given a click listener only when the word names an audio file;
		// otherwise it shows level 0 and is disabled.
		if (!TextUtils.isEmpty(currentWord.audioFile)) {
			// 显示音频
			audioImage.setImageLevel(1);
			hasAudio = true;
			// 播放音频
			AudioClickListener audioClickListener = new AudioClickListener();
			audioImage.setOnClickListener(audioClickListener);
		} else {
			audioImage.setImageLevel(0);
		}
		audioImage.setEnabled(hasAudio);
		
		//隐藏结果行
		shieldLayout.setVisibility(View.INVISIBLE);
		scoreLayout.setVisibility(View.INVISIBLE);
		
		actionListener = new ActionTouchListener();
		clearButton = rootView.findViewById(R.id.btClear);
		deleteButton = rootView.findViewById(R.id.btDel);
		okButton = rootView.findViewById(R.id.btOK);
		// All three buttons share one listener that dispatches on these label texts, so the labels
		// and the switch cases in ActionTouchListener must stay identical.
		clearButton.setText("清空");
		okButton.setText("确定");
		deleteButton.setText("删除");
		
		clearButton.setOnTouchListener(actionListener);
		deleteButton.setOnTouchListener(actionListener);
		okButton.setOnTouchListener(actionListener);
		
		peekView = rootView.findViewById(R.id.tvSpy);
		peekView.setOnClickListener(new PeekClickListener());
		// The timer is created here but not started; PeekClickListener starts it on each peek.
		peekTimer = new PeekTimer(3000, 3000);
	}

	/**
	 * “窥视”功能
	 */
	public class PeekClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The label text doubles as the state: a peek is allowed only while the view shows the
			// idle label, so taps during the three-second reveal are ignored. Each peek adds one
			// to inputCount, which lowers the score in grade.
			if (peekView.getText().equals("点此偷看")) {
				inputCount++;
				//显示单词
				peekView.setText(currentWord.word);
				//计时三秒
				peekTimer.cancel();
				// Cancel and then start so the countdown always runs the full three seconds.
				peekTimer.start();
			}
		}
	}
	
	/**
	 * “窥视”功能定时器
	 */
	public class PeekTimer extends CountDownTimer {
		
		public PeekTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long l) {
			// Nothing to do.
		}
		
		@Override
		public void onFinish() {
			// onFinish may fire after the view is gone; these checks avoid writing to it then, and
			// restoring the idle label is what allows the next peek.
			if (destroyed) return;
			if (getActivity() != null && peekView != null) {
				peekView.setText("点此偷看");
			}
		}
	}
	
	/**
	 * 单击可补上此位文字
	 */
	public class LetterTouchListener implements View.OnTouchListener {

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// DOWN shows the pressed drawable; UP and CANCEL both restore it and both insert the
			// letter. Returning true consumes every event, so no click is dispatched.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				// 改变按钮显示
				view.setBackgroundResource(R.drawable.gradual_blue_d);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				// 放开按钮
				editing = false;
				// 改变按钮样式
				view.setBackgroundResource(R.drawable.gradual_blue);
				// Any release marks the answer as changed so the next grade call scores it, even
				// when no blank was left.
				String wordText = wordView.getText().toString();
				//搜索空位符位置
				int pos = wordText.indexOf("_ ");
				if (pos > -1) {
					// 空位补上此文字
					activity.playClickSound();
					String letter = ((TextView) view).getText().toString();
					inputCount ++;
					// Replaces only the "_" at pos and keeps its trailing space, so the
					// letter-plus-space layout survives: tapping a turns "c _ _ " into "c a _ ".
					// inputCount grows only when a blank was filled.
					String newStr = wordText.substring(0, pos) + letter + wordText.substring(pos + 1);
					wordView.setText(newStr);
				}else {
					// No blank is left, so the tap is rejected with the wrong sound and inputCount
					// is unchanged.
					activity.playWrongSound();
				}
			}
			return true;
		}
	}

	/**
	 * 单击清空、确定、删除按钮
	 */
	public class ActionTouchListener implements View.OnTouchListener
	{

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				view.setBackgroundResource(R.drawable.gradual_yellow_d);
			}
			else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
			{
				view.setBackgroundResource(R.drawable.gradual_yellow);
				String btText = ((Button) view).getText().toString();
				int len;
				int pos;
				String wordText;
				// Dispatches on the label text, so a button whose text matches none of the three
				// cases only changes its background.
				switch(btText) {
					//确定按钮
					case "确定":
						activity.playClickSound();
						grade(hbWordWrite.this);
						break;
					case "清空":
						activity.playClickSound();
						editing = false;
						// Clearing resets inputCount to 0 along with the blanks, so taps and peeks
						// made before the clear no longer lower the score.
						inputCount = 0;
						wordView.setText(blankText);
						break;
					case "删除":
						activity.playClickSound();
						editing = false;
						inputCount++;
						wordText = wordView.getText().toString();
						pos = wordText.indexOf("_ ");
						// pos is the first blank. If a filled letter precedes it, that letter and
						// its space become "_ ": "c a _ " gives "c _ _ ". When pos is 0 or -1 the
						// else branch blanks the last two characters, so a full "c a t " becomes
						// "c a _ " and an all-blank text stays the same. Every delete counts as an
						// input.
						if (pos >= 2) {
							wordText = wordText.substring(0, pos - 2) + "_ " + wordText.substring(pos);
						} else {
							len = wordText.length();
							wordText = wordText.substring(0, len - 2) + "_ ";
						}
						wordView.setText(wordText);
						break;
				}
			}
			return true;
		}
	}
	
	/**
	 * 上一个、下一个、结束按钮
	 */
	public class NavClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// 上一个 does not grade; it steps the shared index back, never below 0, and reopens the
			// word main screen.
			if (v == prevButton) {
				activity.playClickSound();
				//上一个
				if (AppState.wordIndex > 0) {
					AppState.wordIndex--;
				}
				activity.navController.navigate(R.id.id_huibenwordmain, null, null);
				
			} else if(v == nextButton) {
				//下一个、结束
				activity.playClickSound();
				// Both labels grade first, while the views still exist; 下一个 then advances the
				// shared index and reopens the word main screen, while 结束 keeps the index and
				// opens the word list.
				switch(nextButton.getText().toString()) {
					case "结束":
						grade(hbWordWrite.this);
						activity.navController.navigate(R.id.id_huibenwordlist, null, null);
						break;
					case "下一个":
						grade(hbWordWrite.this);
						AppState.wordIndex++;
						activity.navController.navigate(R.id.id_huibenwordmain, null, null);
						break;
				}
			}
		}
	}
	
	/**
	 * 单击“播放音频”按钮
	 */
	public class AudioClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// 有音频文件
			if (mediaPlayer != null) {
				// 如果正在播放音频, 则忽略
				if (mediaPlayer.isPlaying()) {
					return;
				}
				// reset is needed before setDataSource can be called again on a player that
				// already held an earlier clip.
				mediaPlayer.reset();
				try {
					File file = new File(MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + currentWord.audioFile);
					String audioUrl;
					// A cached copy named cache path + bookId + "_" + audioFile is used when it
					// exists and is non-empty; otherwise the remote audioUrl, with the file name
					// appended as a filename parameter, is passed through the app's proxy server
					// to get a playable URL.
					if (file.exists() && file.length() > 0) {
						audioUrl = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + currentWord.audioFile;
						mediaPlayer.setDataSource(audioUrl);
					} else {
						audioUrl = MainApp.getProxyServer().getProxyUrl(currentWord.audioUrl + "&filename=" + currentWord.audioFile);
						mediaPlayer.setDataSource(audioUrl);
					}
					// prepare blocks until the source is ready; an IOException from setDataSource
					// or prepare is printed and playback is skipped.
					mediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				mediaPlayer.start();
			}
		}
	}
	
	/**
	 * 单词评分（按正确字母比例及输入操作次数计算）
	 * @param hbWordWrite 要评分的 Fragment 对象
	 */
	public static void grade(hbWordWrite hbWordWrite) {
		// editing is true after a grade or before any edit, so repeated 确定 presses and the grade
		// run by navigation score once per change; setting it true here blocks further calls until
		// a letter, delete or clear sets it false.
		if (hbWordWrite.editing) return;
		hbWordWrite.editing = true;
		double rate = 0;
		String v, comment;
		
		int ci = 0, si = 0;
		SpannableString result;
		String original = hbWordWrite.currentWord.word;
		String answer = hbWordWrite.wordView.getText().toString();
		StringBuilder newValue = new StringBuilder();
		result = new SpannableString(answer);
		// Letter si of the word is compared, ignoring case, with character si*2 of the displayed
		// text, and that character plus its space are coloured green or red. Example: "cat"
		// against "c o t " gives green, red, green, a count of 2 and ci of 3.
		while (si < original.length()) {
			ci++;
			String nv = original.substring(si, si + 1);
			String fv = answer.substring(si * 2, si * 2 + 1);
			newValue.append(fv);
			if (nv.toLowerCase().equals(fv.toLowerCase())) {
				result.setSpan(new ForegroundColorSpan(Color.GREEN), si * 2, si * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				rate++;
			} else {
				result.setSpan(new ForegroundColorSpan(Color.RED), si * 2, si * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			si++;
		}
		hbWordWrite.wordView.setText(result);
		// ci ends equal to the word length, so this turns the count into a fraction, 2/3 in the
		// example above; for an empty word ci stays 0 and rate stays 0.
		if(ci > 0) {
			rate = rate / ci;
		}
		if (hbWordWrite.inputCount > 0) {
			// Scales the correct fraction by word length over input count. For "cat" all correct
			// in 3 taps: 1*100*3/3 = 100; with one peek, inputCount is 4: 1*100*3/4 = 75.0.
			// Fewer inputs than letters leave blanks and earn no bonus: "c" alone gives
			// 1/3*100*3/3 = 33.3.
			rate = rate * 100 * hbWordWrite.currentWord.word.length() / Math.max(hbWordWrite.currentWord.word.length(), hbWordWrite.inputCount);
		}
		// ScoreUtil maps the score to a shield level and a comment, and the score is shown with
		// one decimal place, e.g. 75.0.
		int grade = ScoreUtil.scoreToLevel(rate);
		comment = ScoreUtil.getComment(rate);
		DecimalFormat df = new DecimalFormat("0.0");
		v = df.format(rate);
		hbWordWrite.scoreView.setText(String.format(Locale.CHINESE, "得分：%s", v));
		hbWordWrite.commentView.setText(comment);
		
		// Shield k shows the _d image when the level is at least k and the _u image otherwise, so
		// level 3 marks the first three of five.
		if (grade >= 1) {
			hbWordWrite.shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			hbWordWrite.shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
		}
		if (grade >= 2) {
			hbWordWrite.shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			hbWordWrite.shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
		}
		if (grade >= 3) {
			hbWordWrite.shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			hbWordWrite.shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
		}
		if (grade >= 4) {
			hbWordWrite.shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			hbWordWrite.shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
		}
		if (grade >= 5) {
			hbWordWrite.shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			hbWordWrite.shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
		}
		
		// The result rows, hidden in onViewCreated, become visible only after a grade.
		hbWordWrite.scoreLayout.setVisibility(View.VISIBLE);
		hbWordWrite.shieldLayout.setVisibility(View.VISIBLE);
	}
	
}
