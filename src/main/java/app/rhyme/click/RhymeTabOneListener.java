package app.rhyme.click;

import android.view.View;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.rhyme.rhymeMain;

/**
 * Selects tab one. Keep it the mirror of RhymeTabTwoListener so only one tab layout is visible at
 * a time.
 */
public class RhymeTabOneListener implements View.OnClickListener {
    // 引用外部类实例
    public final rhymeMain activity;

    /**
     * 构造方法
     */
    public RhymeTabOneListener(rhymeMain act) {
        activity = act;
    }

    /**
     * 响应点击
     */
    @Override
    public void onClick(View v) {
        // The selected tab gets white text on the dark primary colour. The other tab gets light
        // black on white and its layout is hidden.
        activity.tvTabOne.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.tvTabOne.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.layoutTabOne.setVisibility(View.VISIBLE);
        activity.tvTabTwo.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.tvTabTwo.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        activity.layoutTabTwo.setVisibility(View.GONE);
    }
}
