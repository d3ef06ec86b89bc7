package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.dialogs.TagManager;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITagCheckTxtView;
import java.util.HashSet;
import java.util.Set;

public class RecordEditAct extends ImagePickAct
{
    private RecordUtils.BabyRecord currentRecord;       //正在编辑的记录

    //正在处理的记录类型
    private Set<String> goingRecordTypes = SettingsStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<>());

    private int     recordType;            //记录的类型
    private String  tagValue;               //记录的tag

    private class TagAdapter extends BaseAdapter
    {
        final protected LayoutInflater inflater = LayoutInflater.from(RecordEditAct.this);
        /**
         * Starts empty so the count is 0 until setTags is called.
         */
        private String[] tags   = new String[0];
        final private int       itemMargin      = RecordUtils.dpToPx(RecordEditAct.this, 4);
        final private int       checkedColor    = ThemeDrawables.ThemeColors.getColorFirst();
        final private int       uncheckedColor  = ThemeDrawables.ThemeColors.getColorSecond();

        String selectedTag;

        public String getSelectedTag() {
            return selectedTag;
        }

        public String getTagAt(int pos) {
            return tags[pos];
        }

        public void setTags(String[] tags, String selectTag) {
            this.tags = tags;
            selectedTag = selectTag;
            notifyDataSetChanged();
        }

        public String[] getTags() {
            return tags;
        }

        @Override
        public int getCount() {
            return tags.length;
        }

        @Override
        public Object getItem(int pos) {
            return getTagAt(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The id is just the position, so it changes when the tag array is replaced.
            return pos;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {

            final String 				tag;
            final UITagCheckTxtView 	view;

            tag = getTagAt(pos);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_scroll_tag_check, parent, false);
                view = (UITagCheckTxtView)convertView.findViewById(R.id.check1);
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Swallows the touch only when this row is the "not set yet" tag and the
                        // record's tag already shows that text, so the selected not-set tag cannot
                        // be unchecked by tapping.
                        if (TagManager.getInstance().getTagText(
                                currentRecord.recordType, tagValue).compareTo(tag) == 0
                                && tag.compareTo(getResources().getString(R.string.not_set_yet)) == 0)
                            return true;
                        return false;
                    }
                });
                // The check view itself is the holder kept on the recycled row.
                convertView.setTag(view);
            } else {
                view = (UITagCheckTxtView) convertView.getTag();
            }
            // The listeners below walk this layout's children, not the adapter's parent view.
            final LinearLayout layout = (LinearLayout) ((View) findViewById(R.id.tagEdit).getParent()).findViewById(R.id.bindLayout);

            // A tag wrapped in brackets is shown without them and with a trailing star, e.g.
            // "[abc]" shows as "abc*".
            if (tag.endsWith("]") && tag.startsWith("[")){
                view.setText(String.format("%1$s*", tag.substring(1, tag.length() - 1)));
            }else {
                view.setText(tag);
            }
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, RecordUtils.dpToPx(RecordEditAct.this, 32));
            layoutParams.leftMargin = itemMargin;
            view.setLayoutParams(layoutParams);

            view.refreshTheme();

            if (tag.compareTo(selectedTag) == 0) {
                view.setChecked(true);
                final UITagCheckTxtView cView = view;
                // The position is read 200 ms later rather than now, so the scroll uses the view's
                // coordinates after layout instead of right at bind time.
                runDelayed(new RecordUtils.Task() {
                    @Override
                    public void run2() {
                        ((HorizontalScrollView) layout.getParent()).smoothScrollTo((int) cView.getX(), (int) cView.getY());
                    }
                }, 200l);
            }

            // Text color mirrors the check state.
            if (view.isChecked()) {
                view.setTextColor(checkedColor);
            } else {
                view.setTextColor(uncheckedColor);
            }

            view.setOnCheckedChangeListenerEx(new UITagCheckTxtView.OnTagCheckedListener() {
                @Override
                public void onTagChecked(CompoundButton buttonView, boolean isChecked) {
                    // 点击后将自己选择，并取消其他选择
                    if (isChecked) {
                        buttonView.setTextColor(checkedColor);

                        // Single choice: every other check button is cleared, and each of those
                        // fires its own listener into the unchecked branch.
                        for (int i = 0; i < layout.getChildCount(); i ++) {
                            if (!(layout.getChildAt(i) instanceof CompoundButton)) continue;
                            if (layout.getChildAt(i) == buttonView) continue;
                            ((CompoundButton) layout.getChildAt(i)).setChecked(false);
                        }

                        selectTag(tag);
                        AppMain.getInstance().getStatCollector().logEvent("UI.Click.Select.RecordEditAct."
                                + RecordUtils.RecordNames.recordTypeName(recordType)
                                + "." + RecordUtils.RecordNames.tagValueName(currentRecord.recordType,
                                TagManager.getInstance().getTagResIdString(currentRecord.recordType, tag)));
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RecTag");
                    } else {
                        buttonView.setTextColor(uncheckedColor);
                        // With several tags, unchecking falls back to "not set yet" only when no
                        // other button is still checked.
                        if (tags.length != 1) {
                            //没有选中的tag时设为未设置
                            boolean hasChecked = false;
                            for (int i = 0; i < layout.getChildCount(); i ++)
                                if (layout.getChildAt(i) instanceof CompoundButton)
                                    if ((hasChecked = ((CompoundButton) layout.getChildAt(i)).isChecked())) break;

                            if (!hasChecked) selectTag(getResources().getString(R.string.not_set_yet));

                        } else {
                            // With a single tag, both the record and tagValue are reset to the
                            // not-set id as a string, then the tag views are rebuilt.
                            currentRecord.tag = tagValue =
                                    String.valueOf(TagManager.TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId());
                            refreshTagViews(new Intent[0]);
                        }
                    }
                }
            });
            return convertView;
        }
    }



}
