package app.phonetic.player;

import app.study.core.util.ProgressTask;

import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticRead;

/**
 * Both callbacks ignore their input, so progress values and messages are dropped.
 */
public class ReadEvaluateCallback implements ProgressTask.ProgressCallback
{
    public ReadEvaluateCallback(PhoneticRead read) {}
    @Override
    public void onValues(Integer... values) {
    }
    @Override
    public void onMessage(String msg) {
    }
}
