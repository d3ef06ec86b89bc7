package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils.PhotoAttachment;
import com.lorsalix.mamamia.RecordUtils.RecordType;
import com.lorsalix.mamamia.RecordUtils.Task;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.dialogs.TagTypes;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.EventTracker;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordEditAct extends ImagePickAct {

    private View                                contentView;

    /**
     * This holds an R.string id. It is used both as the type key and as the caption text.
     */
    private int recordType;
    private String recordId;
    private String tagValue;
    private String noteText;
    private long startTime;
    /**
     * -1 means no end time yet. setStartTime then skips the end adjustment.
     */
    private long endTime = -1L;
    /**
     * The sides are in milliseconds, accumulated in saveRecord.
     */
    private String durationSum = "0#0"; // left time sum and right time sum, separate with "#".
    private boolean changed = false;
    private String logTag;
    private com.lorsalix.mamamia.RecordUtils.BabyRecord currentRecord;
    private com.lorsalix.mamamia.RecordUtils.BabyRecord originalRecord;
    private boolean isNewRecord;
    private TimeTickerService timeTicker;
    /**
     * This holds record type labels from getString(recordType), not resource ids. It is read once
     * when the activity is created.
     */
    private Set<String> goingRecordTypes = SettingsStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<String>());

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Long.MAX_VALUE means the start-to-end gap is not capped.
     */
    private long earliestAllowed = Long.MAX_VALUE;

    private static byte dataKind;

    private void setCachedTag(int recordKind, String tag) {
        SettingsStore.getInstance().setString("CACHE_RECORD_TAG_" + recordKind, tag);
    }

    private void setStartTime(long time) {
        if (endTime != -1) {
            // Both times are floored to whole minutes before comparing, so a start and end inside
            // the same minute give diff 0 and nothing moves. For example, start 10:05:30 and end
            // 10:05:10 leave the end as it is.
            long diff = 60000L * (time / 60000L - endTime / 60000L);
            boolean adjustedEnd = (Math.abs(diff) > earliestAllowed);
            // A start later than the end pulls the end up to the start. A gap longer than
            // earliestAllowed puts the end at start plus earliestAllowed. With the default of
            // Long.MAX_VALUE, the second case never fires.
            if (diff > 0 || adjustedEnd) {
                boolean startAfterEnd = diff > 0;
                if (startAfterEnd) {
                    endTime = time;
                } else if (adjustedEnd) {
                    endTime = earliestAllowed + time;
                }

                String timeStr = com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, endTime);
                ((TextView)findViewById(R.id.dateAndTimeII)).setText(timeStr);
            }
        }

        //format show start time.
        String timeStr = com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, time);
        ((TextView)findViewById(R.id.dateAndTimeI)).setText(timeStr);
        startTime = time;
        if (currentRecord.recordType == RecordType.RECORD_NURSING) {
            adjustUsageDurations(startTime, endTime);
        } else if (isTimedType()) {
            // Minutes are counted between floored minute marks. Start 10:00:59 and end 10:01:00
            // give 1 and not 0.
            int duration = (int)((endTime/60000) - (startTime/60000));
            TextView timeText = (TextView)findViewById(R.id.done_time_sum);
            // Above 1 uses the plural unit and exactly 1 the singular. 0 or less uses the "less
            // than" unit, and the number is left blank when it is 0.
            String durationUnit = getString((duration > 1) ? R.string.time_plural_minute : ((duration == 1) ? R.string.time_minute : R.string.time_minute_less));
            timeText.setText(String.format(getString(R.string.record_use_time_fmt), (duration ==0 ? "" : String.valueOf(duration)), durationUnit));
        }
    }

    private float getCachedValue(int i) {
        return SettingsStore.getInstance().getFloat("CACHE_RECORD_VALUE_"+i, -1.0F);
    }

    private void setEndTime(long time) {
        // This mirrors setStartTime. An end before the start pulls the start back to the end, and
        // a gap longer than earliestAllowed puts the start at end minus earliestAllowed.
        long diff = 60000L * (startTime / 60000L - time / 60000L);
        boolean adjustedStart = (Math.abs(diff) > earliestAllowed);

        if (diff > 0 || adjustedStart) {
            boolean endBeforeStart = (diff > 0);
            if (endBeforeStart) {
                startTime = time;
            } else if (adjustedStart) {
                startTime = time - earliestAllowed;
            }

            //format show start time.
            String timeStr = com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, startTime);
            ((TextView)findViewById(R.id.dateAndTimeI)).setText(timeStr);
        }

        //format show end time.
        String timeStr = com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, time);
        ((TextView)findViewById(R.id.dateAndTimeII)).setText(timeStr);
        endTime = time;
        if (currentRecord.recordType == RecordType.RECORD_NURSING) {
            adjustUsageDurations(startTime, endTime);
        } else if (isTimedType()) {
            int durations = (int)((endTime/60000) - (startTime/60000));
            TextView timeSum = (TextView)findViewById(R.id.done_time_sum);
            String timeUnit = getString((durations > 1) ? R.string.time_plural_minute : ((durations == 1) ? R.string.time_minute : R.string.time_minute_less));
            String resStr = String.format(getString(R.string.record_use_time_fmt), (durations == 0 ? "" : String.valueOf(durations)), timeUnit);
            timeSum.setText(resStr);
        }
    }

    private String getCachedLeftRightValue(int i) {
        // An empty string is returned when nothing has been cached.
        return SettingsStore.getInstance().getString("CACHE_RECORD_LEFT_RIGHT_VALUE_"+i, "");
    }

    /**
     * Minutes are not wrapped at 60. For example, 3,725,000 ms gives "62","05", and 125,000 ms
     * gives "02","05".
     */
    private String[] splitMinuteSecond(long duration) {
        long minute = duration / 1000 / 60;
        long second = duration / 1000 % 60;
        String[] minS = new String[2];
        minS[0] = (minute < 10) ? "0"+minute : String.valueOf(minute);
        minS[1] = (second < 10) ? "0"+second : String.valueOf(second);
        return minS;
    }

    private String getCachedTag(int i) {
        // "-1" is returned when no tag has been cached for this record kind.
        return SettingsStore.getInstance().getString("CACHE_RECORD_TAG_" + i, "-1");
    }

    /**
     * For example, 3,725,000 ms gives "01","02","05". Each part is zero-padded to at least two
     * digits.
     */
    private String[] splitHourMinuteSecond(long duration) {
        long hour = duration / 1000 / 60 / 60;
        long minute = duration / 1000 / 60 % 60;
        long second = duration / 1000 % 60;
        String[] minS = new String[3];
        minS[0] = (hour < 10) ? "0"+hour : String.valueOf(hour);
        minS[1] = (minute < 10) ? "0"+minute : String.valueOf(minute);
        minS[2] = (second < 10) ? "0"+second : String.valueOf(second);
        return minS;
    }

    /**
     * This copies currentRecord into originalRecord field by field. Photo keys become new
     * PhotoAttachment objects, while their map values are shared. The entries are added to
     * originalRecord's existing map.
     */
    private void copyRecordToEdit() {
        originalRecord.babyId = currentRecord.babyId;
        originalRecord.recordId = currentRecord.recordId;
        originalRecord.recordType = currentRecord.recordType;
        originalRecord.startTime = currentRecord.startTime;
        originalRecord.endTime = currentRecord.endTime;
        originalRecord.value = currentRecord.value;
        originalRecord.tag = currentRecord.tag;
        originalRecord.isDone = currentRecord.isDone;
        originalRecord.unitSide = currentRecord.unitSide;
        originalRecord.lrDuration = currentRecord.lrDuration;
        originalRecord.lrValue = currentRecord.lrValue;
        for (Map.Entry entry : currentRecord.photoAttachments.entrySet()) {
            PhotoAttachment value = new PhotoAttachment();
            value.photoId = ((PhotoAttachment) entry.getKey()).photoId;
            value.filePath = ((PhotoAttachment) entry.getKey()).filePath;

            ((Map) originalRecord.photoAttachments).put(value, entry.getValue());
        }
        originalRecord.note = currentRecord.note;
        originalRecord.isTaggable = currentRecord.isTaggable;
    }

    /**
     * recordType is matched against R.string ids, and the list is rebuilt on every call.
     */
    private boolean isTimedType() {
        final List<Integer> timedRecordTypes = new ArrayList<>();
        timedRecordTypes.add(R.string.record_nursing);
        timedRecordTypes.add(R.string.record_pumping);
        timedRecordTypes.add(R.string.record_activity);
        timedRecordTypes.add(R.string.record_walk);
        timedRecordTypes.add(R.string.record_bath);
        timedRecordTypes.add(R.string.record_sleep);
        timedRecordTypes.add(R.string.record_edu);
        return timedRecordTypes.contains(recordType);
    }

    private void initViews() {
        TextView rightText = (TextView)findViewById(R.id.rightText);
        ImageView rightIcon = (ImageView)findViewById(R.id.rightIcon);

        rightText.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.VISIBLE);

        rightText.setTextColor(ThemeDrawables.getButtonColorStateList(true));

        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));
        rightIcon.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_delete_small));

        // A new timed record has no delete button. The flow button takes its place.
        if (isTimedType() && TextUtils.isEmpty(recordId)) {
            findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.rightLayoutFlow).setVisibility(View.VISIBLE);

            TextView eText = (TextView)findViewById(R.id.rightLayoutFlow).findViewById(R.id.rightTextFlow);
            eText.setVisibility(View.VISIBLE);
            eText.setTextColor(ThemeDrawables.getButtonColorStateList(true));
        }

        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                    .report(String.format("UI.Click.Select.RecordEditAct.%s.Back.Normal", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Back_RecEditBackType");
                onBackPressed();
            }
        });
        findViewById(R.id.rightLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                    .report(String.format("UI.Click.Select.RecordEditAct.%s.Del", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                DialogHelper.showNormalDialog(false, RecordEditAct.this, new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onPrimary() {
                        com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                            .report(String.format("UI.Click.Select.RecordEditAct.%s.Del.Pop.Del", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Del_Pop_Del");
                        if (isTimedType() && timeTicker != null) {
                            // delete timeTicker cache
                            if (TextUtils.isEmpty(recordId)) {
                                // When recordId is empty, the group is removed by recordId as
                                // given. Otherwise the record's own id is used.
                                timeTicker.removeGroup(recordId);
                            } else {
                                timeTicker.removeGroup(currentRecord.recordId);
                            }
                            // delete records cache -> GOING_RECORD_TYPE
                            if (goingRecordTypes.size() > 0) {
                                // Entries are keyed by the localized label, the same way
                                // setupContent checks them.
                                goingRecordTypes.remove(getString(recordType));
                                SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                            }
                        }
                        try {
                            // "-1" marks a record that was never stored, so there is nothing to
                            // delete from the cache.
                            if (currentRecord.recordId.compareTo("-1") != 0 && com.lorsalix.mamamia.AppMain.getInstance().isCacheReady()) {
                                com.lorsalix.mamamia.AppMain.getInstance().getCacheManager().deleteRecord(currentRecord.recordId).getErrorCode();
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, "Exception e: " + e.getMessage());
                            return;
                        } finally {
                            // This finally block runs even after the catch's return, so the caller
                            // always gets a delete result and the screen always closes, including
                            // when deleteRecord threw.
                            Intent data = new Intent();
                            data.putExtra("record", currentRecord);
                            data.putExtra("delete", true);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }

                    @Override
                    public void onSecondary() {
                        com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                            .report(String.format("UI.Click.Select.RecordEditAct.%s.Del.Pop.Cancel", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Del_Pop_Cancel");
                    }
                }, String.format(getString(R.string.record_delete_alert), getString(currentRecord.isDone ? R.string.record_txt : R.string.record_task_txt)), null);
            }
        });

        ((TextView)findViewById(R.id.captionTitle)).setText(recordType);
    }

    private void saveRecord() {
        currentRecord.startTime = startTime;
        if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping)
                && currentRecord.pauseTime.equals("-1") && !currentRecord.isDone) {
            // For a running nursing or pumping record, the time since currentRecord.endTime is
            // added to the side given by unitSide (0 is left, anything else is right), and the end
            // becomes now. For example, "60000#30000" with unitSide 0 and a last end two minutes
            // ago becomes "180000#30000".
            if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping)
                    && currentRecord.pauseTime.equals("-1") && !currentRecord.isDone) {
                long[] durs = {0, 0};
                long endT = System.currentTimeMillis();
                // This needs exactly two numeric parts around "#". Anything else makes
                // Long.valueOf or the index throw before the record is saved.
                String[] sp = durationSum.split("#");
                durs[0] = Long.valueOf(sp[0]);
                durs[1] = Long.valueOf(sp[1]);
                if (currentRecord.endTime != -1) {
                    if (currentRecord.unitSide == 0) {
                        durs[0] += (endT - currentRecord.endTime);
                    } else {
                        durs[1] += (endT - currentRecord.endTime);
                    }
                } else if (currentRecord.unitSide == 0) {
                    durs[0] += 0;
                } else {
                    durs[1] += 0;
                }
                durationSum = durs[0]+"#"+durs[1];
                currentRecord.endTime = endT;
                currentRecord.lrDuration = durationSum;

                this.endTime = endT;
            }
        } else {
            currentRecord.endTime = this.endTime;
        }
        currentRecord.tag = tagValue;
        currentRecord.note = noteText;
        currentRecord.lrDuration = this.durationSum;

        int saveRecordSuccess = 0;
        try {
            if (isNewRecord) {
                if (com.lorsalix.mamamia.AppMain.getInstance().isCacheReady()) {
                    if (com.lorsalix.mamamia.AppMain.getInstance().getCacheManager().addRecord(currentRecord).getErrorCode() == 0) {
                        saveRecordSuccess = 1;
                    }
                    // isNewRecord is cleared whenever the cache was ready, even if addRecord
                    // returned an error. Any later save then goes through updateRecord.
                    isNewRecord = false;
                }
            } else {
                if (com.lorsalix.mamamia.AppMain.getInstance().isCacheReady()) {
                    saveRecordSuccess = com.lorsalix.mamamia.AppMain.getInstance().getCacheManager().updateRecord(currentRecord).getErrorCode() != 0 ? 0 : 1;
                }
                if (saveRecordSuccess != 0 && com.lorsalix.mamamia.AppMain.getInstance().isCacheReady()) {
                    // After a successful update, the stored copy is read back so currentRecord
                    // carries the cache's id.
                    com.lorsalix.mamamia.RecordUtils.BabyRecord rec = com.lorsalix.mamamia.AppMain.getInstance().getCacheManager().queryRecord(currentRecord.recordId);
                    if (rec != null) {
                        currentRecord.id = rec.id;
                    }
                }
            }

            if (saveRecordSuccess != 0) {
                // The not-set marker is never cached, so it never replaces a tag remembered for
                // this record type.
                if (!String.valueOf(TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId()).equals(currentRecord.tag)) {
                    setCachedTag(currentRecord.recordType.getCode(), currentRecord.tag);
                }

                // save the value
                if (currentRecord.recordType == RecordType.RECORD_PUMPING) {
                    // -1.0F means no value. This is the same default getCachedValue returns, so an
                    // empty value never overwrites the cached one. Pumping also always caches its
                    // left/right value.
                    if (currentRecord.value != -1.0F) {
                        cacheValue(currentRecord.recordType.getCode(), currentRecord.value);
                    }
                    cacheLeftRightValue(currentRecord.recordType.getCode(), currentRecord.lrValue);
                } else if (currentRecord.value != -1.0F) {
                    cacheValue(currentRecord.recordType.getCode(), currentRecord.value);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "Exception e: " + e.getMessage());
        }
    }

    private void saveAfterLayout() {
        // The save goes through runTask instead of being called inline.
        runTask(new Task() {
            @Override
            public void run() {
                saveRecord();
            }
        });
    }

    private void setupContent() {
        View content = new View(this);

        FrameLayout contentLayout = (FrameLayout)findViewById(R.id.contentLayout);
        FrameLayout.LayoutParams cLayoutParams = new FrameLayout.LayoutParams(
                                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                                        FrameLayout.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Timed types inflate a running or a finished layout depending on isDone. Any type not
        // listed keeps the blank View.
        switch (recordType) {
        case R.string.record_nursing:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_breast_feeding, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_breast_feeding_done, null);
			}
		}
		break;
        case R.string.record_diaper:
        {
            content = inflater.inflate(R.layout.layout_edit_record_diapering, null);
        }
        break;
        case R.string.record_pumping:
		{
		    if (!currentRecord.isDone) {
                content = inflater.inflate(R.layout.layout_edit_record_pumping, null);
            } else {
                content = inflater.inflate(R.layout.layout_edit_record_pumping_done, null);
            }
		}
		break;
        case R.string.record_bottle:
		{
			content = inflater.inflate(R.layout.layout_edit_record_bottle_feeding, null);
		}
		break;
        case R.string.record_solid:
        {
            content = inflater.inflate(R.layout.layout_edit_record_feeding, null);
        }
            break;
        case R.string.record_milestone:
        {
            content = inflater.inflate(R.layout.layout_edit_record_achievement, null);
        }
        break;
        case R.string.record_event:
        {
            content = inflater.inflate(R.layout.layout_edit_record_important_event, null);
        }
        break;
        case R.string.record_procedure:
        {
            content = inflater.inflate(R.layout.layout_edit_record_regular_attendance, null);
        }
        break;
        case R.string.record_mood:
        {
            content = inflater.inflate(R.layout.layout_edit_record_emotion, null);
        }
        break;
        case R.string.record_note:
		{
			content = inflater.inflate(R.layout.layout_edit_record_memorandum, null);
		}
		break;
        case R.string.record_activity:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_playing, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_playing_done, null);
			}
		}
		break;
        case R.string.record_walk:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_take_a_walk, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_take_a_walk_done, null);
			}
		}
		break;
        case R.string.record_bath:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_bathing, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_bathing_done, null);
			}
		}
		break;
        case R.string.record_sleep:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_sleeping, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_sleeping_done, null);
			}
		}
		break;
        case R.string.record_edu:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_edu, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_edu_done, null);
			}
		}
		break;
        case R.string.record_pool:
		{
			content = inflater.inflate(R.layout.layout_edit_record_swimming, null);
		}
		break;
        case R.string.record_health:
        {
            content = inflater.inflate(R.layout.layout_edit_record_health_status, null);
        }
        break;
        case R.string.record_temperature:
        {
            content = inflater.inflate(R.layout.layout_edit_record_body_temperature, null);
        }
        break;
        case R.string.record_medicine:
		{
			content = inflater.inflate(R.layout.layout_edit_record_medicine, null);
		}
		break;
        case R.string.record_doctor_visit:
		{
			content = inflater.inflate(R.layout.layout_edit_record_see_a_doctor, null);
		}
		break;
        case R.string.record_vaccine:
		{
			content = inflater.inflate(R.layout.layout_edit_record_take_vaccine, null);
		}
		break;
        case R.string.record_weight:
		{
			content = inflater.inflate(R.layout.layout_edit_record_weight, null);
		}
		break;
        case R.string.record_height:
        {
            content = inflater.inflate(R.layout.layout_edit_record_height, null);
        }
		break;
        case R.string.record_head_size:
        {
            content = inflater.inflate(R.layout.layout_edit_record_head_circum, null);
        }
		break;
        case R.string.record_chest_size:
        {
            content = inflater.inflate(R.layout.layout_edit_record_chest_circum, null);
        }
		break;
        default:
        {
        }
        break;
        }

        content.setLayoutParams(cLayoutParams);
        contentLayout.addView(content);

        refreshUi();

        // For a new timed record whose type is already running, the user picks between continuing
        // from now and leaving the screen.
        if (isNewRecord) {
            if (isTimedType()) {
                registerTimeTicker();
            }
            if (goingRecordTypes.contains(getString(recordType))) {
                DialogHelper.showNormalDialog(false, this, new DialogHelper.ConfirmCallback () {
                    @Override
                    public void onPrimary() {
                        com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                            .report(String.format("UI.Click.Select.RecordEditAct.%s.Pop.Apply", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                        // Continue record to a new startTime.
                        unregisterTimeTicker();
                        // The ticker is dropped before the start is reset, so the old running
                        // state does not keep updating the view.
                        startTime = System.currentTimeMillis();
                        ((TextView)findViewById(R.id.dateAndTimeI)).setText(com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, startTime));
                        initRecordView();
                    }

                    @Override
                    public void onSecondary() {
                        com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                            .report(String.format("UI.Click.Select.RecordEditAct.%s.Pop.Cancel", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                        finish();
                    }
                }, null, null);
            }
        }
    }

    private void setupEditNoteLayout() {
        // set content height according to pics display.
        final View editPic = (View)findViewById(R.id.editPic);
        final View divider = (View)findViewById(R.id.divider);
        ViewTreeObserver vto = editPic.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout, so the note height is set only
                // once. removeGlobalOnLayoutListener is the older name, used below API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    editPic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    editPic.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)editPic.getLayoutParams();
                View content = findViewById(R.id.note);
                int[] location = new int[2];
                divider.getLocationOnScreen(location);

                LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams)content.getLayoutParams();

                int ch = com.lorsalix.mamamia.RecordUtils.getScreenHeight(RecordEditAct.this);

                // The note gets whatever screen height is left after the picture block with its
                // margins, the note's own margins, and everything down to the divider's bottom
                // edge.
                ch = ch - (lParams.topMargin+editPic.getHeight())
                         - lParams.bottomMargin
                         - (cParams.topMargin+cParams.bottomMargin)
                         - (location[1]+ divider.getHeight());

                cParams.height = ch;
                content.setLayoutParams(cParams);

                final View decorView = getWindow().getDecorView();
                // This is a one-shot pre-draw hook: the screenshot is taken once, after the new
                // note height is laid out. Returning true lets that frame draw.
                decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ViewTreeObserver vto = decorView.getViewTreeObserver();
                        vto.removeOnPreDrawListener(this);

                        // Capture bitmap
                        com.lorsalix.mamamia.AppMain.cachedBitmap = com.lorsalix.mamamia.RecordUtils.captureScreenshot(RecordEditAct.this);
                        return true;
                    }
                });
            }
        });

        contentView = findViewById(R.id.focusV);

        View content = (View)findViewById(R.id.note);
        content.clearFocus();
    }

    private void setupEditFlow() {
        View flow = findViewById(R.id.rightLayoutFlow);

        if (null != flow) {
            // An existing record has no end-tick button.
            if (!TextUtils.isEmpty(recordId)) {
                flow.setVisibility(View.GONE);
                return;
            }
            flow.setVisibility(View.VISIBLE);
            TextView txt = (TextView)flow.findViewById(R.id.rightTextFlow);
            txt.setText(getResources().getString(R.string.edit));
            flow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                        .report(String.format("UI.Click.RecordEditAct.%s.EndTick", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                    EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_EndTick");
                    // Ending the tick stops the ticker first, then restarts the record at the
                    // current time.
                    unregisterTimeTicker();
                    startTime = System.currentTimeMillis();
                    ((TextView)findViewById(R.id.dateAndTimeI)).setText(com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, startTime));
                    initRecordView();
                }
            });
        }
    }

}
