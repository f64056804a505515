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
    public final rhymeMain fragment;

    /**
     * 构造方法
     */
    public RhymeTabTwoListener(rhymeMain act) {
        fragment = act;
    }

    /**
     * 响应点击
     */
    @Override
    public void onClick(View v) {
        // The colours match the selected look of tab one: white on dark primary here, light black on
        // white for the other tab.
        fragment.tvTabTwo.setTextColor(fragment.getResources().getColor(R.color.colorWhite));
        fragment.tvTabTwo.setBackgroundColor(fragment.getResources().getColor(R.color.colorPrimaryDark));
        fragment.layoutTabTwo.setVisibility(View.VISIBLE);
        fragment.tvTabOne.setTextColor(fragment.getResources().getColor(R.color.colorLightBlack));
        fragment.tvTabOne.setBackgroundColor(fragment.getResources().getColor(R.color.colorWhite));
        fragment.layoutTabOne.setVisibility(View.GONE);
    }
}
