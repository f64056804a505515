/*
 * Lists the lessons of the current unit and caches them on the shared unit object, so the network
 * is used only when that unit has no cached lessons yet. On view creation it either binds the
 * cached m_classlist or shows a waiting popup and sends a funcid 146 request. onResponse turns
 * each positional JSON row into a map, appends it, binds the adapter and dismisses the popup.
 * SectionViewBinder draws the lock and free look from UserType. SectionClickListener either opens
 * a purchase dialog or records the tapped position and moves to the lesson screen.
 */
package com.nordetor.mjxxyytbx.columns.ganhuo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class classList extends BaseFragment {
    public ListView listView;
    /**
     * Read once when the fragment object is built, so MainApp.currentBook.currentUnit must already
     * point at the chosen unit by then. Both the lesson cache and StudyingIndex are written back
     * to this shared object.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "ClassList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the waiting popup from outliving the view. Nulling it lets a late
        // onResponse skip the dismiss.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles("干货课堂",unit.unitname);

        listView = rootView.findViewById(R.id.lvSectionlist);

        if(unit.m_classlist!=null && unit.m_classlist.size()>0){
            setupAdapter();
        }
        else {
            // Focusable, so it takes input while shown. It is removed in onResponse or
            // onDestroyView, whichever comes first.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View vpop = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(vpop);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The empty list is created before the request so onResponse can append to it. Its
            // results are stored on the shared unit, not on this fragment.
            unit.m_classlist = new ArrayList<>();
            ApiRequest queryunit = new ApiRequest(activity);
            HashMap<String, String> params = new HashMap<>();
            // The funcid sent here is the funcId that onResponse checks.
            params.put("funcid", String.valueOf(146));
            params.put("marketid", "F");
            params.put("bookid", String.valueOf(MainApp.currentBook.bookId));
            params.put("unitid", String.valueOf(unit._id));
            queryunit.setParams(params);
            queryunit.method = 1;
            queryunit.url = "https://lessons.example/v3/Lesson/lessonlist2";
            queryunit.executeOnExecutor(ApiRequest.executor);
        }
    }

    @Override
    public void onResponse(int funcId, String msg, JSONArray jasarray, String jstring, byte[] result) {
        if(funcId==146){
            if(jasarray!=null ) {
                // Each element is an array read by position: 0 id, 1 file name, 2 file URL, 3
                // name, 4 subtitle, 5 lesson info, 6 teacher info, 7 user type, 8 lesson type. A
                // missing slot falls back to 0 or an empty string.
                for(int i = 0; i < jasarray.length(); i++){
                    JSONArray jclass = jasarray.optJSONArray(i);
                    int lessonid = jclass.optInt(0, 0);
                    String filename = jclass.optString(1, "");
                    String fileurl = jclass.optString(2, "");
                    String lessonname = jclass.optString(3, "");
                    String subname = jclass.optString(4, "");
                    String lessoninfo = jclass.optString(5, "");
                    String teacherinfo = jclass.optString(6, "");
                    int usertype = jclass.optInt(7, 0);
                    int lessontype = jclass.optInt(8, 0);
                    // These keys are the ones read by setupAdapter's from-array and by
                    // SectionClickListener, so a renamed key must change in all three places.
                    HashMap<String,Object> lessondata = new HashMap<>();
                    lessondata.put("LessonID",lessonid);
                    lessondata.put("LessonName",lessonname);
                    lessondata.put("SubName",subname);
                    lessondata.put("FileName",filename);
                    lessondata.put("FileURL",fileurl);
                    lessondata.put("LessonInfo",lessoninfo);
                    lessondata.put("TeacherInfo",teacherinfo);
                    lessondata.put("UserType",usertype);
                    lessondata.put("LessonType",lessontype);

                    unit.m_classlist.add(lessondata);
                }

                // The adapter is built once, after every row is appended. With a null array no
                // adapter is set and the list stays empty, but the popup is still dismissed below.
                setupAdapter();
            }

            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void setupAdapter() {
        // The adapter wraps unit.m_classlist itself, so list positions are indexes into that list.
        // UserType goes to the row layout and the two names go to text views, each through
        // SectionViewBinder first.
        SimpleAdapter adapter = new SimpleAdapter(activity,unit.m_classlist,R.layout.item_videosection,
                new String[]{"UserType","LessonName","SubName"},
                new int[]{R.id.rlSection,R.id.tvSectionName,R.id.tvSubName});

        adapter.setViewBinder(new SectionViewBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SectionClickListener());
    }
    /**
     * Returning true tells SimpleAdapter the view is handled. Returning false leaves the default
     * binding.
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder{
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if((view instanceof TextView) && (data instanceof String)){
                TextView tx = (TextView) view;
                tx.setText((String)data);
                return true;
            }
            if((view instanceof RelativeLayout) && (data instanceof Integer)){
                RelativeLayout rl = (RelativeLayout)view;
                // Traced: 0 gives a dark background, the lock and no free tag. 50 gives the
                // primary color, no lock and the free tag. 101 gives the primary color, no lock
                // and no free tag. A negative value takes the else branch and looks unlocked.
                int usertype = (int)data;
                ImageView iv = rl.findViewById(R.id.ivLock);
                TextView tx = rl.findViewById(R.id.tvFree);

                // 0 means locked; values below 100 mark free sections
                if(usertype==0) {
                    rl.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    iv.setVisibility(View.VISIBLE);
                } else {
                    rl.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    iv.setVisibility(View.GONE);
                    if(usertype<100) {
                        tx.setVisibility(View.VISIBLE);
                        return true;
                    }
                }

                tx.setVisibility(View.GONE);
                return true;
            }

            return false;
        }
    }
    /**
     * Non-static so it can reach activity and unit.
     */
    public class SectionClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            @SuppressWarnings("all")
            HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
            // onResponse stores UserType as an Integer, so the cast unboxes. Any value of 0 or
            // below opens the purchase dialog instead of the lesson.
            int usertype = (int)map.get("UserType");
            if(usertype<=0){
                PurchaseDialog pd = new PurchaseDialog(activity);
                pd.show();
                return;
            }

            activity.dismissOverlays();
            // Set before navigate so the index is in place when the id_classmain destination
            // opens.
            unit.StudyingIndex = position;
            activity.navController.navigate(R.id.id_classmain,null,null);
        }
    }
}
