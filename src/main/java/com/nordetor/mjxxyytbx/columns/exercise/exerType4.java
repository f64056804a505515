/*
 * Shows one listening multiple-choice exercise from the current unit's exercise list, picked by
 * unit.StudyingIndex, and grades the learner's taps on its options. onViewCreated reads the item
 * and plays its audio file once if there is one. It then builds one option row per line of the
 * options text and, for an item that already has a score, redraws the stored choice and the key.
 * AnswerTouchListener and HintClickListener raise attemptCount and wrongCount, which
 * NavClickListener turns into a score level when the learner moves on; that level is stored once
 * per item and may be sent to the server. Moving to another item goes through navigateToExercise,
 * which picks the fragment for that item's type.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.common.core.model.ExerciseItem;
import app.audio.ScoreUtil;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

public class exerType4 extends BaseFragment
{


	/**
	 * Read once when the fragment is constructed; navigation, scoring and the menu all read and
	 * write this unit's StudyingIndex and m_exerlist.
	 */
	public final BookInfo.UnitInfo unit=MainApp.currentBook.currentUnit;
	public LinearLayout optionsLayout;
	public TextView tipsView;
	public Button previousButton;
	public Button nextButton;
	public ImageView resultIcon;
	public MediaPlayer player;
	public ExerciseItem currentItem;
	/**
	 * Holds the tag of the option row last released, so it matches a row's position; it is -1
	 * until a choice is made, or it comes from userAnswer for an item already scored.
	 */
	public int chosenIndex;
	/**
	 * Both are reset to 0 in onViewCreated. Each option release adds an attempt, each wrong
	 * release adds a wrong one, and each hint click adds one to both.
	 */
	public int attemptCount,wrongCount;
	/**
	 * Created only when the item has optionWords; it puts the hint label back three seconds after
	 * a hint is shown.
	 */
	public HintTimer hintTimer;
	/**
	 * Id of the latest add or remove request; onResponse drops replies whose id differs.
	 */
	public String requestId;


	public exerType4()
	{
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		pageName="ExerType4";
		return inflater.inflate(R.layout.fragment_exertype4,container,false);
	}



	/**
	 * Cancelling the timer keeps onFinish from touching tipsView later. Setting player to null
	 * makes the audio icon's click handler return early.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if(hintTimer !=null) hintTimer.cancel();
		if(player !=null)
		{
			if(player.isPlaying()) player.stop();
			player.release();
			player =null;
		}
	}



	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view,Bundle savedInstanceState)
	{
		super.onViewCreated(view,savedInstanceState);

		// A unit id of -400 switches the bar title, the back targets, the error-book button text
		// and the result toast to their mistake-book forms.
		mainActivity.setBarTitles(unit._id == -400 ? "错题本" : "同步练习", "听力选择题");
		TextView tvExerciseTitle = rootView.findViewById(R.id.tvTitle);

		// An out-of-range StudyingIndex yields no item, and the fragment navigates away before any
		// view is wired.
		currentItem=(unit.StudyingIndex<unit.m_exerlist.size())?unit.m_exerlist.get(unit.StudyingIndex):null;
		if(currentItem ==null)
		{
			mainActivity.navController.navigate(unit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart,null,null);
			return;
		}
		previousButton =rootView.findViewById(R.id.btPre);
		nextButton =rootView.findViewById(R.id.btNxt);
		Button goback_button=rootView.findViewById(R.id.btGoback);
		resultIcon=rootView.findViewById(R.id.ivIfdo);

		attemptCount=0; wrongCount=0; chosenIndex=-1;

		//设置返回按钮
		ImageView back_button = rootView.findViewById(R.id.ivBack);
		back_button.setOnClickListener(new View.OnClickListener()//返回上一页
		{
			@Override
			public void onClick(View view)
			{
				mainActivity.playClickSound();
				Integer navCenter;
				// Exercise state 0 returns to the book or start screen; any other state goes to
				// the finish report.
				if(unit.m_Exerstate == 0) navCenter=(unit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart);
				else navCenter=R.id.id_exerfinish;
				mainActivity.navController.navigate(navCenter,null,null);
			}
		});
		ImageView menuIcon = rootView.findViewById(R.id.ivMenu);
		menuIcon.setOnClickListener(new MenuClickListener());
		int totalExerNumber=unit.m_exerlist.size();

		//设置标题,注意练习的题号标签要从1开始
		String titleString=String.format(Locale.CHINESE,"同步测验（听力选择题） %d/%d",unit.StudyingIndex +1, totalExerNumber);

		tvExerciseTitle.setText(titleString);

		//设置练习按钮，根据状态确定练习按钮显示的文本、可视性，
		previousButton.setText("上一题");
		// The previous button is hidden on the first item. On the last item the next button reads
		// 结束, and NavClickListener checks that text to open the finish report instead of
		// advancing.
		if(unit.StudyingIndex == 0) previousButton.setVisibility(View.INVISIBLE);
		else  previousButton.setVisibility(View.VISIBLE);
		if(unit.StudyingIndex == totalExerNumber -1) nextButton.setText("结束");
		else nextButton.setText("继续");

		//根据练习状态，设置退出按钮是否显示，
		Space goback_space=rootView.findViewById(R.id.spGoback);
		// The exit button and its spacer appear only when m_Exerstate is nonzero.
		if(unit.m_Exerstate == 0)
		{
			goback_button.setVisibility(View.GONE);
			goback_space.setVisibility(View.GONE);
		}
		else
		{
			goback_button.setVisibility(View.VISIBLE);
			goback_space.setVisibility(View.VISIBLE);
			goback_button.setOnClickListener(new View.OnClickListener()//返回上一页
			{
				@Override
				public void onClick(View view)
				{
					mainActivity.navController.navigate(R.id.id_exerfinish,null,null);
				}
			});
		}

		//设置音频，并开始播放或准备
		final ImageView audioIcon =rootView.findViewById(R.id.ivExercise);
		// The icon's tag holds the play state: 1 while playing and 0 when stopped. Its click
		// handler casts the tag to int to choose between replaying and stopping.
		audioIcon.setTag(0);
		player=new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mediaPlayer)
			{
				// Completion can arrive after the view is torn down, so the icon is left alone
				// once destroyed is set.
				if(destroyed) return;
				audioIcon.setTag(0);
				audioIcon.setImageResource(R.drawable.ic_playdd);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mediaPlayer,int i,int i1)
			{
				audioIcon.setTag(0);
				audioIcon.setImageResource(R.drawable.ic_playdd);
				return false;//返回false表示Error传播到onCompletion(),
			}
		});

		String audioname=currentItem.audioFile;
		TextView exerInfo=rootView.findViewById(R.id.tvExerciseInfo);

		//设置自动播放一次音频
		if(audioname !=null && audioname.length()>2)
		{
			exerInfo.setText("听语音，选答案。");
			// Audio names of two characters or fewer count as no audio. Otherwise the path is
			// filesPath + "/book" + bookId + "/audio/" + name.
			final String source=MainApp.filesPath+"/book"+MainApp.currentBook.bookId+"/audio/"+audioname;
			File audiofile=new File(source);
			// A missing, non-regular or empty file leaves the play icon with a null tag and no
			// click handler, so tapping it does nothing.
			if(!audiofile.exists()||!audiofile.isFile()||audiofile.length()<=0)
			{
				audioIcon.setTag(null);
				audioIcon.setImageResource(R.drawable.ic_playdd);
			}
			else
			{
				if(player !=null)
				{
					if(player.isPlaying()) player.stop();
					// reset puts the player back to idle so that setDataSource can be called
					// again; this is the single automatic playback when the page opens.
					player.reset();
					try
					{
						player.setDataSource(source);
						player.prepare();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
					player.start();

				}
				audioIcon.setTag(1);
				audioIcon.setImageResource(R.drawable.ic_pausedd);

				audioIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Tag 0 resets the player, sets the same source and prepares it again, so
						// playback always starts from the beginning. Any other tag only stops
						// playback.
						int playState=(int)(view.getTag());
						MediaPlayer mpi=player;
						if(playState ==0)
						{
							if(mpi ==null) return;
							if(mpi.isPlaying()) mpi.stop();
							mpi.reset();
							try
							{
								mpi.setDataSource(source);
								mpi.prepare();
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
							mpi.start();

							audioIcon.setTag(1);
							audioIcon.setImageResource(R.drawable.ic_pausedd);
						}
						else
						{
							if(mpi ==null) return;
							if(mpi.isPlaying()) mpi.stop();

							audioIcon.setTag(0);
							audioIcon.setImageResource(R.drawable.ic_playdd);
						}
					}
				});
			}
		}
		else
		{
			// Without audio the prompt asks the learner to answer from the question text, and the
			// play icon is removed.
			exerInfo.setText("请根据题干，选出正确的选项。");
			audioIcon.setVisibility(View.GONE);
		}

		//设置好题干
		TextView tv_question = rootView.findViewById(R.id.tvQuestion);
		String question=currentItem.question;
		if(!TextUtils.isEmpty(question)) tv_question.setText(Html.fromHtml(question));
		else tv_question.setText("");
		//设置tips

		tipsView =rootView.findViewById(R.id.tvTips);
		// The hint label appears only when the item has optionWords. Only then is hintTimer
		// created, and HintClickListener relies on that.
		if(!TextUtils.isEmpty(currentItem.optionWords))
		{
			tipsView.setVisibility(View.VISIBLE);
			tipsView.setOnClickListener(new HintClickListener());
			// Both total time and interval are 3000 ms, so onFinish runs three seconds after each
			// start and onTick does no work.
			hintTimer=new HintTimer(3000,3000);
		}
		else tipsView.setVisibility(View.GONE);

		AnswerTouchListener optionTouchListener=new AnswerTouchListener();
		//设置好item
		optionsLayout=rootView.findViewById(R.id.llItems);
		String options=currentItem.options;
		if(options !=null&&options.trim().length()>0)
		{
			// One option per CRLF-separated line; its position is the index compared with
			// keyAnswer as a decimal string.
			String[] insArray=options.split("\r\n");
			for(int i=0;i<insArray.length;i++)
			{
				// Rows are lettered from A: option 0 shows "A. " and option 2 shows "C. ".
				String itemBody=(char)(i+65)+". "+insArray[i];
				TextView optionItem=new TextView(mainActivity);
				optionItem.setGravity(Gravity.START);
				optionItem.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp4),0);
				LinearLayout.LayoutParams itemLayout=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				itemLayout.gravity=Gravity.START;
				itemLayout.setMargins(getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp1),getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp4),getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp1),getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp4));
				optionItem.setLayoutParams(itemLayout);
				optionItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.0F);
				optionItem.setPadding(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,
						getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
				optionItem.setText(itemBody);
				optionItem.setTextColor(getResources().getColor(R.color.colorAndroidText));
				optionItem.setBackgroundResource(R.drawable.gradual_blue);
				// Each row starts with the shape_none drawable at 24dp, the same bounds the key
				// icon gets later, so swapping in the key icon leaves the text where it was.
				Drawable leftDrawable=mainActivity.getDrawable(R.drawable.shape_none);
				if(leftDrawable !=null) leftDrawable.setBounds(0,0,getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp24),getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp24));
				optionItem.setCompoundDrawablePadding(0);
				optionItem.setCompoundDrawables(leftDrawable,null,null,null);
				// Options react to raw touches rather than clicks. AnswerTouchListener grades on
				// release and reads the Integer tag set next as the chosen index.
				optionItem.setOnTouchListener(optionTouchListener);
				optionItem.setTag(Integer.valueOf(i));
				optionsLayout.addView(optionItem);
			}
		}

		int score=currentItem.score;
		// A non-negative score means the item was already answered, so the stored choice and the
		// key are redrawn. The attempt counts are not restored.
		if(score>=0)
		{   //根据score设置当前结果对错图标，并展示已提交的选择
			// Result icon levels: 1 shows correct, 0 wrong, and 2 (set below) not yet answered.
			if(score>=3) resultIcon.setImageLevel(1);//1表示正确;
			else resultIcon.setImageLevel(0);//0表示错误

			String keyAnswer;
			// userAnswer is written as chosenIndex's decimal string when the score is stored, so
			// it may be "-1", which matches no option and leaves only the key marked.
			chosenIndex=Integer.parseInt(currentItem.userAnswer);
			for(int i=0;i<optionsLayout.getChildCount();i++)
			{
				// A null key becomes "-1", which no row index matches, so only the user's choice
				// is marked.
				keyAnswer=currentItem.answer;
				if(keyAnswer !=null) keyAnswer=keyAnswer.trim();
				else keyAnswer="-1";

				// The chosen row is marked right or wrong against the key. Any other row that
				// matches the key gets the key icon, so a wrong choice shows both rows.
				if(i == chosenIndex)//展示用户选择的答案
				{
					TextView answer=(TextView)(optionsLayout.getChildAt(i));
					Drawable drawable=null;
					if(keyAnswer.equals(String.valueOf(chosenIndex)))
						drawable=mainActivity.getDrawable(R.drawable.ic_right);
					else drawable=mainActivity.getDrawable(R.drawable.ic_wrong);
					if(drawable !=null) drawable.setBounds(getResources()
							.getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources()
							.getDimensionPixelSize(R.dimen.App_size_dp4)+getResources()
							.getDimensionPixelSize(R.dimen.App_size_dp16),getResources()
							.getDimensionPixelSize(R.dimen.App_size_dp16));
					answer.setCompoundDrawables(drawable,null,null,null);
					answer.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
					answer.setBackgroundResource(R.drawable.gradual_lblue);
				}
				else if(keyAnswer.equals(String.valueOf(i)))//展示出正确答案
				{
					TextView answer=(TextView)(optionsLayout.getChildAt(i));
					Drawable drawable=null;
					drawable=mainActivity.getDrawable(R.drawable.ic_key_answer);
					if(drawable !=null) drawable.setBounds(0,0,getResources()
							.getDimensionPixelSize(R.dimen.App_size_dp24),getResources()
							.getDimensionPixelSize(R.dimen.App_size_dp24));
					answer.setCompoundDrawablePadding(0);
					answer.setCompoundDrawables(drawable,null,null,null);
				}
			}
		}
		else
		{
			resultIcon.setImageLevel(2);
		}

		//设置加入/移出错题本按钮
		final int itemId=currentItem.id;
		Button errbookButton=rootView.findViewById(R.id.btAddexercise);
		Drawable upDrawable;
		//在错题本中显示为移出，否则显示为加入。
		if(unit._id == -400)
		{
			errbookButton.setText("移出错题本");
			upDrawable=getResources().getDrawable(R.drawable.ic_remove_word);
		}
		else
		{
			errbookButton.setText("加入错题本");
			upDrawable=getResources().getDrawable(R.drawable.ic_add_word);
		}
		upDrawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources()
				.getDimensionPixelSize(R.dimen.App_size_dp24));
		errbookButton.setCompoundDrawables(null,upDrawable,null,null);
		errbookButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{//请求加入或移出错题本
				// Items without a positive id never send a request or mark exerBookChanged.
				if(itemId>0)
				{
					MainApp.currentBook.exerBookChanged=true;
					// 132 is the request type that onResponse matches to show the result toast.
					requestId=new ApiRequest(mainActivity).request(String.valueOf(132),String.valueOf(itemId),String.valueOf(unit._id));
				}
			}
		});

		//设置前后页按钮
		NavClickListener navClickListener=new NavClickListener();
		previousButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
	}



	@Override
	public void onResponse(int what,String requestId,final JSONArray jsarray,String body,final byte[] rawdatas)
	{
		if(what == 132)
		{
			if(!requestId.equals(this.requestId)) return;//只处理最近一次请求
			String todo=(unit._id == -400 ? "移出":"添加");
			String title=todo+"错题本成功。";
			// Any body other than "OK" shows the failure text, worded for removing or adding
			// depending on whether this is the mistake book.
			if(!body.equals("OK")) title="未能正确"+todo+"错题本，请稍后再试。";

			Toast.makeText(mainActivity,title,Toast.LENGTH_SHORT).show();
		}
	}





	public class HintClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			//点击提示
			if(((TextView)view).getText().equals("点击提示"))
			{
				// A hint is counted only while the label reads 点击提示. It lowers the score the same
				// way a wrong tap does, and further taps are ignored until the timer restores the
				// label.
				attemptCount++;
				wrongCount++;
				String tips=currentItem.optionWords;
				if(!TextUtils.isEmpty(tips)) tipsView.setText(tips);
				hintTimer.cancel();//在开始前必须取消上次的，如果存在
				hintTimer.start();
			}
		}
	}




	public class NavClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			if(view == previousButton)
			{
				mainActivity.playClickSound();
				// The guard keeps the index at 0 or above; on the first item the button is hidden
				// anyway.
				if(unit.StudyingIndex >0) unit.StudyingIndex--;
				navigateToExercise(exerType4.this,unit.StudyingIndex);
			}
			else if(view == nextButton)
			{
				// The level stays -1 when no option was ever chosen, and userAnswer then becomes
				// "-1".
				int score=-1;
				if(chosenIndex>=0)
				{
					String keyAnswer=currentItem.answer;
					// The 60 base applies only when the final choice, not any earlier one, matches
					// the key.
					double baseScore=((!TextUtils.isEmpty(keyAnswer))&&keyAnswer
							.equals(String.valueOf(chosenIndex)))?60:0;
					// Score before rounding is 60 when the final choice matches keyAnswer, plus 40
					// scaled by the share of attempts not counted wrong. Example: 2 attempts, 1
					// wrong, final choice right gives (2-1)*40/2+60 = 80. Hint clicks count as
					// both an attempt and a wrong one.
					score=ScoreUtil.scoreToLevel((attemptCount-wrongCount)*40.0/attemptCount+baseScore);
				}
				mainActivity.playClickSound();
				if(currentItem.score<0)//不重复提交缓存里试题数据.
				{
					currentItem.score=score;
					currentItem.userAnswer=String.valueOf(chosenIndex);
					// Scores are sent only for units with a positive id, so mistake-book items are
					// scored locally only.
					if(unit._id>0)//单元id有效时向服务器提交成绩
					{
						unit.dataupdated=true;
						String exerid=String.valueOf(currentItem.recordId);
						String itid=String.valueOf(currentItem.id);
						String exerScore=String.valueOf(currentItem.score);
						// Request type 130 carries the record id, item id, score level, a fixed
						// "0" and the chosen index.
						new ApiRequest(mainActivity).request(String.valueOf(130),exerid,itid,exerScore,"0",currentItem.userAnswer);
					}
					currentItem.submitted=true;
				}
				//前进到下一个试题或结束报告
				if(nextButton.getText().equals("继续"))
				{
					// The pre-increment followed by assignment raises StudyingIndex by one. 继续 is
					// never shown on the last item, so the next index is in range.
					unit.StudyingIndex=++unit.StudyingIndex;
					navigateToExercise(exerType4.this,unit.StudyingIndex);
				}
				else
				{
					if(nextButton.getText().equals("结束"))
					{
						mainActivity.navController.navigate(R.id.id_exerfinish,null,null);
					}
				}
			}
		}
	}




	public class HintTimer extends CountDownTimer
	{

		public HintTimer(long millisInFuture,long countDownInterval)
		{
			super(millisInFuture,countDownInterval);
		}


		@Override
		public void onTick(long l)
		{

		}


		@Override
		public void onFinish()
		{
			if(destroyed) return;
			if(getActivity() ==null) return;
			if(tipsView !=null) tipsView.setText("点击提示");
		}
	}




	public class AnswerTouchListener implements View.OnTouchListener
	{


		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view,MotionEvent motionEvent)
		{

			// ACTION_DOWN only shows the pressed background. Grading happens on UP or CANCEL, so a
			// cancelled gesture still counts as an attempt and as a choice.
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{//手指按下时显示按下的背景
				view.setBackgroundResource(R.drawable.gradual_blue_d);
			}
			else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent
					.getAction() == MotionEvent.ACTION_CANCEL)
			{//手指抬起或取消时判定所选答案
				attemptCount++;
				TextView answer=(TextView)view;
				// chosenIndex changes on every release, so the score uses the last option touched.
				chosenIndex=(Integer)(view.getTag());
				Drawable drawable=null;

				String keyAnswer=currentItem.answer;
				// Other rows go back to the plain background. The key row keeps its key icon, so
				// after a wrong tap the right answer is visible.
				for(int i=0;i<optionsLayout.getChildCount();i++)
				{//重置其它选项的外观
					if(i != chosenIndex)
					{
						TextView tempanswer=(TextView)(optionsLayout.getChildAt(
								i));//当遇到本答案时先跳过，最后再设置。
						tempanswer.setBackgroundResource(R.drawable.gradual_blue);
						if(!TextUtils.isEmpty(keyAnswer)&&keyAnswer.equals(String.valueOf(i)))
							drawable=mainActivity.getDrawable(R.drawable.ic_key_answer);
						else drawable=mainActivity.getDrawable(R.drawable.shape_none);
						if(drawable !=null) drawable.setBounds(0,0,getResources()
								.getDimensionPixelSize(R.dimen.App_size_dp24),getResources()
								.getDimensionPixelSize(R.dimen.App_size_dp24));
						tempanswer.setCompoundDrawables(drawable,null,null,null);
						tempanswer.setCompoundDrawablePadding(0);
					}
				}
				if(!TextUtils.isEmpty(keyAnswer)&&keyAnswer.equals(String.valueOf(chosenIndex)))
				{
					resultIcon.setImageLevel(1);//1表示正确;
					mainActivity.playRightSound();
					drawable=mainActivity.getDrawable(R.drawable.ic_right);
				}
				else
				{
					resultIcon.setImageLevel(0);//0表示错误
					mainActivity.playWrongSound();
					drawable=mainActivity.getDrawable(R.drawable.ic_wrong);
					// Repeated wrong taps keep lowering the score. Example: wrong, wrong, then
					// right gives 3 attempts and 2 wrong, so (3-2)*40/3+60 is about 73.3 before
					// rounding.
					wrongCount++;
				}
				if(drawable !=null) drawable.setBounds(getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp4)+getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp16),getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp16));
				answer.setCompoundDrawables(drawable,null,null,null);
				answer.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
				answer.setBackgroundResource(R.drawable.gradual_lblue);

				String tips=currentItem.optionWords;
				// Choosing an option also shows the hint text, without starting hintTimer or
				// counting a hint.
				if(!TextUtils.isEmpty(tips)) tipsView.setText(tips);
			}
			return true;
		}
	}




	public class MenuClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(final View v)
		{
			// Stops before the click sound when there is no exercise list.
			if(unit.m_exerlist == null) return;
			mainActivity.playClickSound();
			PopupMenu exermenu=new PopupMenu(mainActivity,v);
			Menu menu=exermenu.getMenu();
			int exernum=unit.m_exerlist.size();
			ExerciseItem eitem;
			for(int it=0;it<exernum;it++)
			{
				eitem=unit.m_exerlist.get(it);
				// Menu ids are list positions plus one, so ids start at 1. The click handler
				// subtracts one to get the index back, and the order argument keeps the list
				// order.
				menu.add(Menu.NONE,it+1,it,eitem.title);
			}
			exermenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					mainActivity.playClickSound();
					int itemid=menuItem.getItemId()-1;
					// StudyingIndex is set before navigating so the target fragment reads the
					// chosen item.
					unit.StudyingIndex=itemid;
					navigateToExercise(exerType4.this,itemid);
					return true;
				}
			});
			exermenu.show();
		}
	}




	/**
	 * Looks up the type of the item at exerciseIndex and navigates to that type's fragment. Types
	 * 11 and 13 share one destination, and any type without a case returns without navigating.
	 * exerciseIndex must be within m_exerlist.
	 */
	public static void navigateToExercise(exerType4 activity, int exerciseIndex)
	{
		int cate = activity.unit.m_exerlist.get(exerciseIndex).type;
		NavController navController;
		int destRes;

		switch (cate) {
			case 1:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype1;
				break;
			case 2:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype2;
				break;
			case 3:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype3;
				break;
			case 4:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype4;
				break;
			case 5:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype5;
				break;
			case 6:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype6;
				break;
			case 7:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype7;
				break;
			case 8:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype8;
				break;
			case 9:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype9;
				break;
			case 13:
			case 11:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype11;
				break;
			case 14:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype14;
				break;
			case 15:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype15;
				break;
			case 16:
				navController = activity.mainActivity.navController;
				destRes = R.id.id_exertype16;
				break;
			default:
				return;
		}
		navController.navigate(destRes,null,null);
	}

}
