package app.rhyme.click;

import android.view.View;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.rhyme.rhymeMain;

/**
 * Selects tab two. Keep it the mirror of RhymeTabOneListener so only one tab layout is visible at
 * a time.
 */
public class RhymeTabTwoListener implements View.OnClickListener {
    // 引用外部类实例
    public final rhymeMain activity;

    /**
     * 构造方法
     */
    public RhymeTabTwoListener(rhymeMain act) {
        activity = act;
    }

    /**
     * 响应点击
     */
    @Override
    public void onClick(View v) {
        // The colours match tab one's selected look: white on dark primary here, light black on
        // white for the other tab.
        activity.tvTabTwo.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.tvTabTwo.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.layoutTabTwo.setVisibility(View.VISIBLE);
        activity.tvTabOne.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.tvTabOne.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        activity.layoutTabOne.setVisibility(View.GONE);
    }
}
