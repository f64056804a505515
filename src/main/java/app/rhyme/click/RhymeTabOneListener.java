/*
 * Selects the first of the fragment's two tabs on click: its label turns white on the dark primary
 * colour and its layout shows, while the second tab's label turns light black on white and its
 * layout is set to GONE, so it takes no space.
 */
package app.rhyme.click;

import android.view.View;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.rhyme.rhymeMain;

public class RhymeTabOneListener implements View.OnClickListener {
    // 引用外部类实例
    public final rhymeMain fragment;

    /**
     * 构造方法
     */
    public RhymeTabOneListener(rhymeMain act) {
        fragment = act;
    }

    /**
     * 响应点击
     */
    @Override
    public void onClick(View v) {
        fragment.tvTabOne.setTextColor(fragment.getResources().getColor(R.color.colorWhite));
        fragment.tvTabOne.setBackgroundColor(fragment.getResources().getColor(R.color.colorPrimaryDark));
        fragment.layoutTabOne.setVisibility(View.VISIBLE);
        fragment.tvTabTwo.setTextColor(fragment.getResources().getColor(R.color.colorLightBlack));
        fragment.tvTabTwo.setBackgroundColor(fragment.getResources().getColor(R.color.colorWhite));
        fragment.layoutTabTwo.setVisibility(View.GONE);
    }
}
