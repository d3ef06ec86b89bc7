package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITagCheckTxtView;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.dialogs.KeyboardUtil;
import com.lorsalix.mamamia.dialogs.TagManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Edit screen for a single baby record. New records start from cached values for their type,
 * existing ones arrive as the "record" extra, and timed types also track a running timer through
 * TimeTickerService.
 */
public class RecordEditAct extends ImagePickAct
{
    private com.lorsalix.mamamia.RecordUtils.Baby  babyInfo;

    private int                 recordType;                   //对应于R.string.record_XXX

    private TimeTickerService   timeTicker;
    private ServiceConnection   serviceConnection;
    private boolean             changed = false;
    private boolean             isNewRecord;
    private boolean             stateFlag;
    private String              babyId;
    private String              recordId;
    private String              logTag;
    private String              tagValue;
    private String              noteText;                     //临时纪录

    private com.lorsalix.mamamia.RecordUtils.BabyRecord originalRecord;
    private com.lorsalix.mamamia.RecordUtils.BabyRecord currentRecord;

    private long                startTime = 0;
    private long                endTime = -1;
    /**
     * Both hold "left#right" pairs, durations in milliseconds and amounts as floats, e.g.
     * "300000#0" or "30.0#20.0".
     */
    private String              durationSum = "0#0";
    private String              amounts = "0#0";

    /**
     * Read once when the activity is constructed, so later changes to the setting are not seen by
     * this instance.
     */
    private Set<String>         goingRecordTypes = SettingsStore.getInstance().getStringSet(
            "GOING_RECORD_TYPE", new HashSet<String>() );

    private long                earliestAllowed = Long.MAX_VALUE;

    /**
     * Static, so one value is shared by every instance. 1 means the left value view, 2 the right.
     */
    private static byte         dataKind;

    private View                contentView;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        recordType      = getIntent().getIntExtra( "titleStrId", R.string.app_name );
        currentRecord   = (com.lorsalix.mamamia.RecordUtils.BabyRecord) getIntent().getSerializableExtra( "record" );
        babyId          = SettingsStore.getInstance().getString( "CURRENT_BABY_ID", "baby" );
        logTag          = getClass().getSimpleName();

        if( currentRecord == null ) {
            isNewRecord     = true;
            recordId        = "";
            tagValue        = String.valueOf(TagManager.TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId());
            noteText        = "";

            // Both copies get the same generated id and field values, so a new record starts out
            // equal to its original.
            String recordId = RecordUtils.randomId();
            currentRecord   = new com.lorsalix.mamamia.RecordUtils.BabyRecord( babyId, recordId, RecordUtils.toRecordType(recordType), startTime, endTime );
            originalRecord  = new com.lorsalix.mamamia.RecordUtils.BabyRecord( babyId, recordId, RecordUtils.toRecordType(recordType), startTime, endTime );

            String tag = getCachedTag( currentRecord.recordType.getCode() );
            // A cached tag is applied only if it still matches the content of one of this type's
            // saved drafts. "-1" skips the lookup.
            if( !tag.equals( "-1" ) ) {
                List<RecordUtils.RecordDraft> drafts = new ArrayList<>();
                // With the database not ready the draft list stays empty and the cached tag is
                // dropped.
                if( AppMain.getInstance().isDbReady() ) {
                    drafts = AppMain.getInstance().getDb().getRecordDrafts( babyId, currentRecord.recordType.getCode() );
                }

                for( RecordUtils.RecordDraft draft : drafts ) {
                    if( draft.content.equals( tag ) ) {
                        currentRecord.tag   = tag;
                        tagValue            = tag;
                        break;
                    }
                }
            }

            float value = getCachedValue( currentRecord.recordType.getCode() );
            if(currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING) {
                String lrValueStr  =  getCachedLeftRightValue( currentRecord.recordType.getCode() );
                // With no cached left/right pair the whole amount goes to the left side. A cached
                // value of 30 gives "30.0#0", and -1 becomes "0.0#0".
                if( lrValueStr.equals("") ) {
                    if( value != -1 ) {
                        currentRecord.value = value;
                    } else {
                        currentRecord.value = 0f;
                    }
                    currentRecord.lrValue = currentRecord.value + "#" + 0;
                } else {
                    currentRecord.lrValue =lrValueStr;
                    // The total is rebuilt from the pair: "30#20" gives a value of 50.
                    String[] lrValueList = currentRecord.lrValue.split("#");
                    float leftValue = Float.parseFloat(lrValueList[0]);
                    float rightValue = Float.parseFloat(lrValueList[1]);
                    value = rightValue + leftValue;
                    currentRecord.value = value;
                }
                amounts = currentRecord.lrValue;
            } else {
                if( value != -1 ) {
                    currentRecord.value = value;
                }
            }
            startTime       = System.currentTimeMillis();
        } else {
            isNewRecord     = false;
            originalRecord  = new com.lorsalix.mamamia.RecordUtils.BabyRecord();
            copyRecordToEdit();

            recordId    = currentRecord.recordId;
            startTime   = currentRecord.startTime;
            endTime     = currentRecord.endTime;
            noteText    = currentRecord.note;
            durationSum = currentRecord.lrDuration;
            amounts     = currentRecord.lrValue;
            long times;
            // 未分左右的数据，按记录的侧别归入左侧或右侧
            if(currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING) {
                // Only a "0#0" pair is rebuilt, and only when the value is positive. Otherwise
                // amounts keeps the stored pair.
                if( currentRecord.lrValue.equals("0#0") ) {
                    // unitSide 0 means left and any other value means right. Value 40 on side 1
                    // becomes "0#40.0".
                    if(currentRecord.unitSide == 0) {
                        if(currentRecord.value > 0) {
                            amounts= currentRecord.value + "#0";
                        }
                    } else {
                        if(currentRecord.value > 0) {
                            amounts = "0#" + currentRecord.value;
                        }
                    }
                    currentRecord.lrValue = amounts;
                }
                if( currentRecord.lrDuration.equals("0#0") ) {
                    // The whole span is given to one side: 600000 ms on side 0 becomes "600000#0".
                    times = currentRecord.endTime - currentRecord.startTime;
                    if(currentRecord.unitSide == 0) {
                        durationSum = times + "#" + 0;
                    } else {
                        durationSum = 0  + "#" + times;
                    }
                    currentRecord.lrDuration = durationSum;
                }
            }
            if( AppMain.getInstance().isDbReady() )
                currentRecord.photoAttachments = AppMain.getInstance().getDb().getPhotoAttachments( recordId );
            else
                currentRecord.photoAttachments = null;
            // From here on photoAttachments is never null, even when the database is not ready or
            // returns nothing.
            if( currentRecord.photoAttachments == null )
                currentRecord.photoAttachments = new TreeMap<>();
            tagValue    = currentRecord.tag;
        }

        if( AppMain.getInstance().isDbReady() )
            babyInfo = AppMain.getInstance().getDb().getBaby( babyId );


        // The limit is in milliseconds: 2*60*60*1000 = 7,200,000, and 24*60*60*1000 = 86,400,000.
        // Long.MAX_VALUE sets no limit.
        if( (recordType == R.string.record_pumping) || (recordType == R.string.record_nursing) || (recordType == R.string.record_bath) ) {  // 两小时
            earliestAllowed = 2 * 60 * 60 * 1000;
        } else if( isTimedType() ) {                                                                                                                // 24小时
            earliestAllowed = 24 * 60 * 60 * 1000;
        } else {                                                                                                                                    // 任意时间
            earliestAllowed = Long.MAX_VALUE;
        }

        setContentView( R.layout.act_record_edit );
        initViews();
        // Without baby info (database not ready or no match) the views are initialized but not
        // filled.
        if( babyInfo != null )
            setupContent();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // This only runs for an existing, unfinished record whose type's display string is in the
        // GOING_RECORD_TYPE set.
        if( goingRecordTypes.contains( getString(recordType) ) && !isNewRecord && !currentRecord.isDone)
            checkLimitTime( -1 );

        // 键盘弹出时，让备注输入框下方留出足够的空间
        layoutListener = KeyboardUtil.observe(getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean visible, int height) {
                if (visible == false) {
                    contentView.requestFocus();
                } else {
                    int[] location = new int[2];
                    findViewById(R.id.note).getLocationOnScreen(location);
                    int screenHeight = RecordUtils.getScreenHeight(RecordEditAct.this);
                    // Free space under the note's top edge. For example, 1920 - 800 - 1000 = 120
                    // px. With a 120dp target at density 3 (360 px), the view scrolls by 240.
                    int spaceBottom = screenHeight - height - location[1];
                    int active = RecordUtils.dpToPx(RecordEditAct.this, 120.0f);
                    if (spaceBottom < active) {
                        ((ScrollView) findViewById(R.id.scrollRoot)).smoothScrollBy(0, active - spaceBottom);
                    }
                }
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (layoutListener != null) {
            // removeOnGlobalLayoutListener exists from API 16. Earlier releases only have
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= 16) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if( serviceConnection != null )
            unbindService( serviceConnection );
        if( isTimedType() ) {
            // While recordId is still empty the record was never completed here, and its ticker
            // group is kept under that empty key.
            if( TextUtils.isEmpty(recordId) && timeTicker != null ) {
                timeTicker.removeGroup( recordId );
            }
        }
        releaseResources();
    }

    @Override
    public void onBackPressed()
    {

        // Leave without saving when nothing changed, and the record is either still running, or
        // was already done with the same per-side durations.
        if(isRecordUnchanged(originalRecord) && ( !currentRecord.isDone || ( originalRecord.isDone && currentRecord.lrDuration.equals(originalRecord.lrDuration) ) )) {
            Intent data = new Intent();
            if( changed )
                data.putExtra( "measureChanged", true );
            setResult( RESULT_OK, data );
            finish();
            // The slide-out animation is used only for a running record.
            if(!currentRecord.isDone) {
                overridePendingTransition( 0, R.anim.out_from_bottom );
            }
            return;
        }


        // completeTimer hides this flow layout. While it is still visible the screen closes
        // without saving.
        if( findViewById( R.id.rightLayoutFlow ).getVisibility() == View.VISIBLE ) {
            setResult( RESULT_OK, new Intent() );
            finish();
            return;
        }

        // The list filter is read before saving so the saved record can be checked against it
        // below.
        List<RecordUtils.RecordType>                                 selected   = RecordFilterAct.selectedBasicCategories();
        Map<RecordUtils.RecordType, ArrayList<String>> selectedSubCat = RecordFilterAct.loadSelectedItems();

        saveRecord();

        Intent data = new Intent();
        // The ticker group was created under the empty recordId. It is moved under the record's
        // own id so the timer can be found later.
        if( TextUtils.isEmpty(recordId) && isTimedType() )
            timeTicker.renameGroup( recordId, currentRecord.recordId );

        data.putExtra( "record", currentRecord );
        data.putExtra( "delete", false );
        data.putExtra( "recordType", currentRecord.recordType );


        // 发送计时的使用时长
        if( originalRecord.isDone != currentRecord.isDone ) {
            // 打开或完成计时
            if( ( recordType == R.string.record_nursing ) || (recordType == R.string.record_pumping) ) {

                // Each nonzero side is reported on its own: "300000#0" sends only a Left time of
                // 300000 ms.
                String[]    lrDurationList = currentRecord.lrDuration.split("#");
                if( Long.parseLong(lrDurationList[0]) != 0 )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Left", Long.parseLong(lrDurationList[0]));
                if( Long.parseLong(lrDurationList[1]) != 0 )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Right", Long.parseLong(lrDurationList[1]));
            } else {
                long timeDuration = currentRecord.endTime - currentRecord.startTime;
                AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType), timeDuration);
            }
        } else if( isTimedType() && originalRecord.isDone ) {
            if( ( recordType != R.string.record_nursing && recordType != R.string.record_pumping ) || originalRecord.lrDuration.equals(currentRecord.lrDuration) ) {
                long timeDuration = currentRecord.endTime - currentRecord.startTime;
                // The total span is sent only when it differs from the original span.
                if( timeDuration != originalRecord.endTime - originalRecord.startTime )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType), timeDuration);
            } else {
                String[]    lrDurationList = currentRecord.lrDuration.split("#");
                String[]    orgLrDurationList = originalRecord.lrDuration.split("#");
                // Each side is compared as text and sent only when its string changed.
                if( !lrDurationList[0].equals(orgLrDurationList[0]) )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Left", Long.parseLong(lrDurationList[0]));
                if( !lrDurationList[1].equals(orgLrDurationList[1]) )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Right", Long.parseLong(lrDurationList[1]));
            }
        }


        // A record outside the current list filter is returned with "packRecordToFilter" set and
        // closes with no animation.
        if( RecordUtils.matchesRecordFilter(selected, selectedSubCat, babyId, currentRecord ) ) {
            setResult( RESULT_OK, data );
            finish();
            // A finished record keeps the default close transition.
            if( recordType != -1 && currentRecord.isDone )
                return;
            overridePendingTransition( 0, R.anim.out_from_bottom );
        } else {
            data.putExtra( "packRecordToFilter", true );
            setResult( RESULT_OK, data );
            finish();
            overridePendingTransition( 0, 0 );
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data )
    {
        switch(requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    String tag = data.getStringExtra( "tag" );
                    if (!TextUtils.isEmpty(tag)) {
                        // The chosen tag is stored as its code for this record type. An empty tag
                        // keeps the previous code, but the tag views are still refreshed.
                        tagValue = TagManager.getInstance().toTagCode(currentRecord.recordType , tag);
                    }
                    refreshTagViews( data );

                }
                break;
            case 1002:
                // The value views are rebound for the record's current state so the returned
                // measurement shows.
                changed = data.getBooleanExtra( "measureChanged", false );
                if( isTimedType() && currentRecord.isDone) {
                    switch (recordType) {
                        case R.string.record_bath:
                            bindTemperatureValue( 1, 42.0F );
                            break;
                        case R.string.record_pumping:
                            bindDonePumpingValue();
                            break;
                    }
                } else if( isTimedType() ) {
                    switch (recordType) {
                        case R.string.record_bath:
                            bindTemperatureValue( 1, 42.0F );
                            break;
                        case R.string.record_pumping:
                            bindPumpingValue();
                            break;
                    }
                } else {
                    switch (recordType) {
                        case R.string.record_bottle:
                            bindBottleValue();
                            break;
                        case R.string.record_chest_size:
                            bindSizeValue();
                            break;
                        case R.string.record_head_size:
                            bindSizeValue();
                            break;
                        case R.string.record_height:
                            bindHeightValue();
                            break;
                        case R.string.record_solid:
                            bindSolidValue();
                            break;
                        case R.string.record_temperature:
                            bindTemperatureValue( 0, 37.5F );
                            break;
                        case R.string.record_weight:
                            bindWeightValue();
                            break;
                    }
                }

                // View.callOnClick exists from API 15. Older releases use performClick.
                if (android.os.Build.VERSION.SDK_INT >= 15) {
                    if (currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING) {
                        if (currentRecord.isDone) {
                            // For pumping, dataKind picks which side's value view is opened again.
                            // Any value other than 1 or 2 clicks nothing.
                            if (dataKind == (byte) (1))
                                findViewById(R.id.done_left_fl_value).callOnClick();
                            else if (dataKind == (byte) (2))
                                findViewById(R.id.done_right_fl_value).callOnClick();
                        } else {
                            if (dataKind == (byte) (1))
                                findViewById(R.id.left_fl_value).callOnClick();
                            else if (dataKind == (byte) (2))
                                findViewById(R.id.right_fl_value).callOnClick();
                        }
                    } else {
                        ((ViewGroup) findViewById(R.id.value).getParent()).getChildAt( 0 ).callOnClick();
                    }
                } else {
                    if (currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING) {
                        if (currentRecord.isDone) {
                            if (dataKind == (byte) (1))
                                findViewById(R.id.done_left_fl_value).performClick();
                            else if (dataKind == (byte) (2))
                                findViewById(R.id.done_right_fl_value).performClick();
                        } else {
                            if (dataKind == (byte) (1))
                                findViewById(R.id.left_fl_value).performClick();
                            else if (dataKind == (byte) (2))
                                findViewById(R.id.right_fl_value).performClick();
                        }
                    } else {
                        ((ViewGroup) findViewById(R.id.value).getParent()).getChildAt( 0 ).performClick();
                    }
                }
        }

        // Passed on for every request code, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void saveNursingSide( int lastNursingSide )
    {
        SettingsStore.getInstance().setInt( "LAST_NURSING_SIDE", lastNursingSide );
    }
    public void savePumpingSide( int lastPumpingSide )
    {
        SettingsStore.getInstance().setInt( "LAST_PUMPING_SIDE", lastPumpingSide );
    }
    public int getNursingSide() {
        // -1 when no side has been stored yet.
        return SettingsStore.getInstance().getInt( "LAST_NURSING_SIDE", -1 );
    }
    public int getPumpingSide()
    {
        // -1 when no side has been stored yet.
        return SettingsStore.getInstance().getInt( "LAST_PUMPING_SIDE", -1 );
    }
    public void setPhoto( Bitmap bitmap )
    {
        ImageButton editPic = (ImageButton) findViewById( R.id.editPic );
        View newPic = findViewById( R.id.newPic );
        if( bitmap != null ) {
            editPic.setVisibility( View.VISIBLE );
            // The corner radius is the smaller half-size of button and bitmap. A 96x96 button and
            // a 400x300 bitmap give min(48, 150) = 48. Before layout the button size is 0, which
            // gives radius 0.
            int buttonRadius = Math.min( editPic.getWidth(), editPic.getHeight() ) / 2;
            int bitmapRadius = Math.min( bitmap.getWidth(), bitmap.getHeight() ) / 2;
            editPic.setBackgroundDrawable( new BitmapDrawable( ImageUtils.roundCorner( bitmap, true, 4, Math.min( buttonRadius, bitmapRadius ) ) ) );
            newPic.setVisibility( View.INVISIBLE );
        } else {
            editPic.setVisibility( View.INVISIBLE );
            editPic.setBackgroundDrawable( null );
            newPic.setVisibility( View.VISIBLE );
        }
        // An existing record whose timer is still running is saved after the next layout whenever
        // its photo changes.
        if( isTimedType() && !isNewRecord && !currentRecord.isDone ) {
            saveAfterLayout();
        }
    }
    public void selectTag( String tag )
    {
        if( isTimedType() && !isNewRecord && !currentRecord.isDone ) {
            saveAfterLayout();
        }
        // The code is taken from the raw tag, before any bracket form is rewritten for display.
        tagValue = TagManager.getInstance().toTagCode( currentRecord.recordType, tag );
        LinearLayout bindLayout = (LinearLayout) ((View) findViewById( R.id.tagEdit ).getParent()).findViewById( R.id.bindLayout );
        UITagCheckTxtView selectedView = null;
        // 带方括号的标签显示为去掉括号并加星号
        if( tag.startsWith( "[" ) && tag.endsWith( "]" ) ) {
            tag = tag.substring( 1, tag.length() - 1 ) + "*";
        }
        for( int i = 0; i < bindLayout.getChildCount(); i++ ) {
            UITagCheckTxtView child = (UITagCheckTxtView) bindLayout.getChildAt( i );
            // The match is on exact display text. If no child matches, every tag ends up unchecked
            // and nothing is scrolled.
            if( child.getText().toString().compareTo( tag ) == 0 ) {
                child.setChecked( true );
                selectedView = child;
            } else {
                child.setChecked( false );
            }
        }
        if( selectedView != null ) {
            selectedView.requestLayout();
            ((HorizontalScrollView) bindLayout.getParent()).smoothScrollTo( (int) selectedView.getX(), (int) selectedView.getY() );
        }
    }
    public void refreshUi()
    {
        // The order matters. Common and time views are refreshed before the type-specific value
        // views are bound to them.
        prepareRefresh();
        refreshCommonViews();

        refreshTimeViews();
        // A finished timed record gets its done layout. A running one gets its timer buttons and
        // the edit flow. Untimed types only bind their value views.
        if( isTimedType() && currentRecord.isDone ) {
            switch( recordType ) {
                case R.string.record_activity:
                case R.string.record_edu:
                    clearPending();
                    break;
                case R.string.record_bath:
                    bindTemperatureValue( 1, 42.0F );
                    clearPending();
                    break;
                case R.string.record_nursing:
                    setupRecordViews();
                    break;
                case R.string.record_pumping:
                    setupRecordViews();
                    break;
                case R.string.record_sleep:
                    clearPending();
                    break;
                case R.string.record_walk:
                    clearPending();
                    break;
            }
        } else if( isTimedType() ) {
            switch( recordType ) {
                case R.string.record_activity:
                case R.string.record_edu:
                    initCenterTimerButton();
                    break;
                case R.string.record_bath:
                    initCenterTimerButton();
                    bindTemperatureValue( 1, 42.0F );
                    break;
                case R.string.record_nursing:
                    initDualTimerButtons();
                    break;
                case R.string.record_pumping:
                    setupTimers();
                    break;
                case R.string.record_sleep:
                    initCenterTimerButton();
                    break;
                case R.string.record_walk:
                    initCenterTimerButton();
                    break;
            }

            setupEditFlow();
        } else {
            switch( recordType ) {
                case R.string.record_bottle:
                    bindBottleValue();
                    break;
                case R.string.record_chest_size:
                    bindSizeValue();
                    break;
                case R.string.record_head_size:
                    bindSizeValue();
                    break;
                case R.string.record_height:
                    bindHeightValue();
                    break;
                case R.string.record_solid:
                    bindSolidValue();
                    break;
                case R.string.record_temperature:
                    bindTemperatureValue( 0, 37.5F );
                    break;
                case R.string.record_weight:
                    bindWeightValue();
                    break;
            }
        }

        final EditText noteEdit = (EditText) findViewById( R.id.note );
        // getTextSize returns pixels, while setTextSize(float) takes sp. The value is converted so
        // the note matches the date text.
        noteEdit.setTextSize( RecordUtils.pxToDp(this, ((TextView) findViewById(R.id.dateAndTimeITxt)).getTextSize()) );
        // An empty note leaves the field as it is.
        if( !TextUtils.isEmpty(currentRecord.note) )
            noteEdit.setText( currentRecord.note );
        noteEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // noteText keeps the latest note so completeTimer can copy it into the record.
                noteText = noteEdit.getText().toString();
                if( isTimedType() && !isNewRecord && !currentRecord.isDone ) {
                    saveAfterLayout();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        } );

        setupEditNoteLayout();

        findViewById( R.id.scrollRoot ).setVerticalScrollBarEnabled( false );
    }
    /**
     *   Stops the running timer and switches the content to the finished layout.
     */
    private void completeTimer() {

        if( timeTicker != null ) {
            if( currentRecord.recordType == RecordUtils.RecordType.RECORD_NURSING || currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING ) {
                int side;
                // A record not yet completed here still has its ticker group under the empty
                // recordId. Otherwise the record's own id is used.
                if( TextUtils.isEmpty(recordId) ) {
                    switch (timeTicker.getPosition(recordId)) {
                        // LEFT maps to 0 and RIGHT to 1, matching the unitSide split in onCreate.
                        // Anything else gives -1.
                        case LEFT:
                            side = 0;
                            break;
                        case RIGHT:
                            side = 1;
                            break;
                        case INVALID:
                            side = -1;
                            break;
                        default:
                            side = -1;
                            break;
                    }
                } else {
                    switch (timeTicker.getPosition(currentRecord.recordId)) {
                        case LEFT:
                            side = 0;
                            break;
                        case RIGHT:
                            side = 1;
                            break;
                        case INVALID:
                            side = -1;
                            break;
                        default:
                            side = -1;
                            break;
                    }
                }
                currentRecord.unitSide = side;
            }
            if(TextUtils.isEmpty(recordId)) {
                timeTicker.removeGroup(recordId);
            } else {
                timeTicker.removeGroup(currentRecord.recordId);
            }
        }

        // From here on recordId is non-empty, so later ticker and back-press checks use the
        // record's own id.
        recordId = currentRecord.recordId;

        if( findViewById( R.id.rightLayout ).getVisibility() == View.INVISIBLE ) {
            findViewById( R.id.rightLayout ).setVisibility( View.VISIBLE );
            findViewById( R.id.rightLayoutFlow ).setVisibility( View.GONE );
        }


        FrameLayout layout = (FrameLayout) findViewById( R.id.contentLayout );
        layout.removeAllViews();

        View contentView = null;

        switch( recordType ) {
            case R.string.record_activity:
            case R.string.record_edu:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_normal_tag_done, null );
                break;
            case R.string.record_bath:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_normal_value_done, null );
                break;
            case R.string.record_sleep:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_normal_done, null );
                break;
            case R.string.record_walk:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_normal_done, null );
                break;
            case R.string.record_nursing:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_side_nursing_done, null );
                break;
            case R.string.record_pumping:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_side_pumping_done, null );
                break;
        }
        // For a type with no done layout, the content area is left empty and the record is not
        // marked done.
        if( contentView != null) {
            FrameLayout.LayoutParams fillParent = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
            contentView.setLayoutParams( fillParent );
            layout.addView( contentView );

            // The done flag, end time and note are set before refreshUi so it takes the finished
            // branch.
            currentRecord.isDone = true;
            currentRecord.endTime = endTime = System.currentTimeMillis();
            currentRecord.note = noteText;
            refreshUi();
        }
    }
}
