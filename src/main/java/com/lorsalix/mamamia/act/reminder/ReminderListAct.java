/*
 * Shows the current baby's reminders in a swipeable list that is bound to ReminderService.
 * onCreate only binds the service. Once it connects, the activity keeps the service, registers a
 * listener, and calls loadReminders, which fills reminders and remindersById from the cache and
 * then builds the header and the list. The listener's ticks rewrite the status and countdown of
 * visible rows, and its removal events reload the list. The adapter re-sorts reminders on every
 * notifyDataSetChanged. openLayouts and openLayoutTag track swiped-open rows so that a tap
 * elsewhere closes them first. A floating add button slides away while the list scrolls down and
 * returns after scrolling stops. Editors and the add flow all use request code 0, and their
 * results reload the list.
 */
package com.lorsalix.mamamia.act.reminder;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.RecordUtils.Reminder;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.act.record.RecordListAct;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.dialogs.ThemeDrawables.ThemeColors;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeListLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ReminderListAct extends BaseActivity2
{
    /**
     * Set when the add button launches RecordListAct. onBackPressed then finishes with RESULT_OK
     * and a non-null Intent instead of null data.
     */
    boolean                             hasAddedReminder    = false;
    /**
     * Read once when the activity is constructed, with "-1" when no current baby is stored.
     * loadReminders and refreshReminders both query the cache with this value.
     */
    private String                      babyId              = SettingsStore.getInstance().getString( "CURRENT_BABY_ID", "-1" );

    /**
     * Held while the slide animation writes the add button's translation and
     * addButtonTranslationY.
     */
    private ReentrantLock               listLock            = new ReentrantLock();
    /**
     * Backing list of the adapter. It is put in display order by the sort inside the adapter's
     * notifyDataSetChanged, and the adapter shows reminders.size() + 1 rows.
     */
    private ArrayList<Reminder>         reminders           = new ArrayList<>();
    /**
     * Lets the tick refresh go from a row's slideRoot tag (a reminderId) back to its Reminder
     * without scanning the list.
     */
    private TreeMap<String, Reminder>   remindersById       = new TreeMap<>();

    /**
     * The add button's current slide. It is cancelled before a new one starts, so only one update
     * listener writes the translation at a time.
     */
    private ObjectAnimator              translateAnimator;
    /**
     * Last translation applied to the add button: 0 means resting in place. slideAddButton
     * compares it with the target to skip slides that would not move the button.
     */
    private float                       addButtonTranslationY;
    /**
     * The add button's resting Y, captured after its first layout. It stays 0 until onGlobalLayout
     * runs.
     */
    private float                       addButtonY;

    /**
     * Set while a content-row click is starting ReminderEditAct and cleared right after.
     */
    private AtomicBoolean               clickInProgress     = new AtomicBoolean( false );
    /**
     * True between a touch-scroll or fling and the next idle state. Tick refreshes are skipped
     * while it is set so rows are not rewritten mid-scroll.
     */
    private boolean                     listScrolling       = false;

    // Animations
    private CountDownTimer              countDownTimer;

    // Service related
    private ServiceConnection           serviceConnection;
    /**
     * Null until onServiceConnected. getView, the sort comparator and deleteItem all dereference
     * it, which is why the list is only built after the connection.
     */
    private ReminderService             reminderService;

    // 监听数据变化以显示空列表提示
    private DataSetObserver             emptyObserver;

    // Open Layouts 非空时，点击任何地方都会导致所有的Layouts关闭
    private Object                      openLayoutTag       = null;
    /**
     * Rows whose swipe menu is open. onStatusChanged closes the others before adding an opened
     * row, so after an Open event only that row is tracked.
     */
    private ArrayList<UISwipeListLayout> openLayouts        = new ArrayList<>();

    /**
     * Animates every tracked row closed except the one whose tag is the same object as
     * avoidedLayout's tag; a null avoidedLayout closes all of them. The list and openLayoutTag are
     * cleared afterwards in every case, so even the spared row is no longer tracked.
     */
    private void closeOpenLayouts( UISwipeListLayout avoidedLayout )
    {
        ListIterator<UISwipeListLayout> iter = openLayouts.listIterator();
        while( iter.hasNext() )
        {
            UISwipeListLayout layout = iter.next();
            if( avoidedLayout == null || layout.getTag() != avoidedLayout.getTag() )
                layout.setStatus( UISwipeListLayout.Status.Close, true );
        }

        openLayouts.clear();
        openLayoutTag   = null;
    }

    private void slideAddButton( boolean up )
    {
        // Target offset for hiding the button: the distance from the button's top to the bottom of
        // the window, plus 10 px, which puts it fully below the screen. Example: decor height 1920
        // and addButtonY 1700 give 230.
        float dstTransY = 10 + (getWindow().getDecorView().getHeight() - addButtonY);

        // Already hidden at the target, so there is nothing to animate. The next check handles the
        // already-shown case the same way.
        if( !up && addButtonTranslationY == dstTransY )
            return;

        if( up && addButtonTranslationY == 0.0f )
            return;

        final ImageView addButton = (ImageView) findViewById( R.id.add );

        // Stops any slide in progress so its listener stops writing addButtonTranslationY before
        // the new animation takes over.
        if( translateAnimator != null )
            translateAnimator.cancel();

        // Both directions start from the current translation, so reversing halfway continues from
        // wherever the button is. The values reach the view only through the update listener
        // below.
        if( !up )
            translateAnimator = ObjectAnimator.ofFloat( "", "", new float[]{ addButtonTranslationY, dstTransY } );
        else
            translateAnimator = ObjectAnimator.ofFloat( "", "", new float[]{ addButtonTranslationY, 0.0f } );

        translateAnimator.setDuration( 300L );
        // Quintic ease-out: t = 0.5 gives (-0.5)^5 + 1 = 0.96875, so most of the movement happens
        // early and the button settles slowly. t = 0 gives 0 and t = 1 gives 1.
        translateAnimator.setInterpolator( new Interpolator()
        {
            @Override
            public float getInterpolation( float t )
            {
                t -= 1.0f;
                return t * t * t * t * t + 1;
            }
        } );
        translateAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                // The lock is held for both writes, so the view and the field receive the same
                // value together.
                listLock.lock();
                float value = (Float) animation.getAnimatedValue();
                addButton.setTranslationY( value );
                // Recording every frame lets a later slideAddButton start exactly where this one
                // stopped, and lets the early-return checks compare against the real position.
                addButtonTranslationY = value;
                listLock.unlock();
            }
        } );

        translateAnimator.start();
    }
    /**
     * Called only from onServiceConnected, so reminderService is set by the time setupList builds
     * the adapter. It appends without clearing, unlike refreshReminders.
     */
    private void loadReminders()
    {
        try
        {
            AppMain appMain = AppMain.getInstance();

            // If the cache is not ready, the list starts empty and is not retried here; only
            // refreshReminders fills it later.
            List<Reminder> temp = appMain.isCacheReady() ? appMain.getCacheManager().getReminders(babyId) : new ArrayList<Reminder>();
            for( Reminder reminder : temp )
            {
                reminders.add(reminder);
                // Keyed by reminderId, which is also each row's tag. Reminders sharing an id overwrite
                // one another here, and the tick refresh then fills all their rows from the last
                // one stored.
                remindersById.put(reminder.reminderId, reminder);
            }
        }
        catch( Exception e )
        {
            // A failure while reading the cache is only logged. The header and the list are still
            // built below with whatever reminders were added before the failure.
            Logger.error( "MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage() );
        }

        // The header comes before the list, and both need the content view that onCreate set.
        setupHeaderButtons();
        setupList();
    }

    /**
     * Sets the back and edit icons and the caption title, and gives both header areas the same
     * click and touch listeners, which dispatch on the view id.
     */
    private void setupHeaderButtons()
    {
        ImageView leftIcon  = (ImageView) findViewById( R.id.leftIcon );
        leftIcon.setImageDrawable( ThemeDrawables.createCheckedBitmapDrawable( this, R.drawable.ic_back ) );

        ImageView rightIcon = (ImageView) findViewById( R.id.rightIcon );
        rightIcon.setImageDrawable( ThemeDrawables.createCheckedBitmapDrawable( this, R.drawable.ic_edit_info ) );

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                switch( v.getId() )
                {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderListAct.Back" );
                        EventTracker.onEvent( ReminderListAct.this, "ReminderListAct_Back" );

                        // Routed through onBackPressed so that back closes open rows before it
                        // leaves the screen.
                        onBackPressed();
                        break;

                    case R.id.rightLayout:
                        AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderListAct.Edit" );
                        EventTracker.onEvent( ReminderListAct.this, "ReminderListAct_Edit" );

                        // Plain startActivity with no request code, so returning from
                        // ReminderPerformanceAct does not reload the list.
                        Intent intent = new Intent( ReminderListAct.this, ReminderPerformanceAct.class );
                        startActivity( intent );
                        break;
                }
            }
        };

        View.OnTouchListener touchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent event)
            {
                // Returning true on ACTION_DOWN takes the whole gesture, so a tap while a row is
                // open only closes that row and does not also trigger the header click.
                boolean consume = false;
                switch( v.getId() )
                {
                    case R.id.leftLayout:
                    case R.id.rightLayout:
                        if( event.getAction() == MotionEvent.ACTION_DOWN )
                        {
                            if( openLayouts.size() > 0 )
                            {
                                closeOpenLayouts( null );
                                consume = true;
                            }
                        }
                        break;
                }
                return consume;
            }
        };

        findViewById( R.id.leftLayout ).setOnClickListener(listener);
        findViewById( R.id.rightLayout ).setOnClickListener( listener );
        findViewById( R.id.leftLayout ).setOnTouchListener(touchListener);
        findViewById( R.id.rightLayout ).setOnTouchListener( touchListener );

        TextView title  = (TextView) findViewById( R.id.captionTitle );
        title.setText( R.string.reminders );
    }



    /**
     * Builds the adapter and wires the add button, the scroll behaviour and an entry scale
     * animation. The adapter is first sorted and notified when that animation ends, not here.
     */
    private void setupList()
    {
        final ListView list = (ListView) findViewById( R.id.listView );

        final BaseAdapter adapter = new BaseAdapter()
        {
            // position is the one captured when the row was bound, so the item is read from
            // reminders at that index. The service reschedules the reminder with true, prunes its
            // stored data and refreshes itself before the activity reloads its own list from the
            // cache.
            private void deleteItem(View v, int position)
            {
                final Reminder reminder = (Reminder) getItem( position );

                AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderListAct.AlarmItem.Delete" );
                EventTracker.onEvent( ReminderListAct.this, "ReminderListAct_AlarmItem_Delete" );

                reminderService.rescheduleReminder( reminder, true );
                reminderService.pruneStored();
                reminderService.refreshReminders();
                refreshReminders();

                // The row's swipe layout is dropped from tracking because the reload rebinds rows
                // and no Close status may arrive for it.
                openLayouts.remove( v.findViewById( R.id.slideRoot ) );
            }

            @Override
            public int getCount()
            {
                // There is always one row more than there are reminders. The last row has no item
                // and is drawn invisible, so an empty list has a count of 1, which the empty
                // observer checks.
                return reminders.size() + 1;
            }

            @Override
            public Object getItem(int position)
            {
                // The extra last position has no reminder and returns null, which getView turns
                // into an invisible row.
                return position < reminders.size() ? reminders.get( position ) : null;
            }

            @Override
            public long getItemId( int position )
            {
                // Ids are plain positions, so they change whenever sorting moves a reminder.
                return position;
            }

            @Override
            public View getView( final int position, View view, ViewGroup parent )
            {
                // Standard view-holder reuse: the child views are looked up and the themed
                // backgrounds created only when a row is inflated. Recycled rows read the holder
                // back from the row's tag.
                ReminderViewHolder holder;
                if( view == null )
                {
                    view = LayoutInflater.from( ReminderListAct.this ).inflate( R.layout.list_item_alarm, parent, false );
                    view.setBackgroundDrawable(
                            ThemeDrawables.createStateColorDrawable(
                                    ThemeColors.getColorNinth(),
                                    Color.TRANSPARENT
                            )
                    );

                    holder = new ReminderViewHolder();

                    holder.icon     = (ImageView) view.findViewById( R.id.icon );
                    holder.time     = (TextView)  view.findViewById( R.id.time );
                    holder.date     = (TextView)  view.findViewById( R.id.date );
                    holder.name     = (TextView)  view.findViewById( R.id.name );
                    holder.stats    = (TextView)  view.findViewById( R.id.stats );
                    holder.countDownTime = (TextView) view.findViewById( R.id.countDownTime );
                    holder.gap      = view.findViewById( R.id.gap );
                    holder.mark     = (ImageView) view.findViewById( R.id.mark );

                    view.findViewById( R.id.content_view ).setBackgroundDrawable(
                            ThemeDrawables.createStateColorDrawable(
                                    ThemeColors.getColorNinth(),
                                    Color.TRANSPARENT
                            )
                    );

                    int gradientColor[] = ThemeColors.getGradientColors();
                    view.findViewById( R.id.edit ).setBackgroundDrawable(
                            ThemeDrawables.createStateColorDrawable(
                                    gradientColor[0],
                                    gradientColor[1]
                            )
                    );

                    int altGradientColor[] = ThemeColors.getAltGradientColors();
                    view.findViewById( R.id.delete ).setBackgroundDrawable(
                            ThemeDrawables.createStateColorDrawable(
                                    altGradientColor[0],
                                    altGradientColor[1]
                            )
                    );

                    view.setTag( holder );
                }
                else
                {
                    holder = (ReminderViewHolder) view.getTag();
                }

                final Reminder item = (Reminder) getItem(position);
                if( item ==  null )
                {
                    // INVISIBLE rather than GONE, so the placeholder still takes up a row's height
                    // at the end of the list.
                    view.setVisibility( View.INVISIBLE );
                }
                else
                {
                    final View rowView = view;

                    view.setVisibility( View.VISIBLE );

                    // The swipe container is a child view of the row, so its tag (the reminderId)
                    // is separate from the row's own tag, which holds the view holder.
                    final UISwipeListLayout layout = (UISwipeListLayout) view.findViewById( R.id.slideRoot );

                    layout.setParentScrollView( list );
                    // Rows are matched by the reminderId through this tag in
                    // closeOpenLayouts, the touch handlers and the tick refresh. Views are
                    // recycled, so the tag and all listeners are replaced on every bind.
                    layout.setTag( item.reminderId );
                    layout.setOnSwipeStatusListener( new UISwipeListLayout.OnSwipeStatusListener()
                    {
                        @Override
                        public void onSwipeStart()
                        {

                        }
                        @Override
                        public void onStatusChanged( UISwipeListLayout.Status status )
                        {
                            // Opening a row closes every other tracked row, then tracks this one
                            // alone and records its tag. That keeps at most one menu open after
                            // each Open event.
                            if( status == UISwipeListLayout.Status.Open )
                            {

                                closeOpenLayouts( layout );
                                openLayouts.add( layout );
                                openLayoutTag   = layout.getTag();
                            }
                            else if( status == UISwipeListLayout.Status.Close )
                            {
                                openLayouts.remove( layout );
                                openLayoutTag   = null;
                            }
                        }

                        @Override
                        public void onSwipeMove()
                        {

                        }

                        @Override
                        public void onSwipeEnd()
                        {

                        }

                        @Override
                        public void onSwipeCancel()
                        {

                        }
                    } );

                    // Only the first stored time is used. A value of -1 means none is stored, and
                    // then the shown time and date fall back to baseTime.
                    long time = reminderService.getStoredTimes( item )[0];

                    holder.name.setText(
                            item.recordType.getLabel( ReminderListAct.this ) +
                            "  (" + item.repeat.describe( ReminderListAct.this, true ) + ")"
                    );
                    holder.icon.setImageDrawable( item.recordType.getIcon( ReminderListAct.this ) );

                    // Locale.US keeps the digits and the pattern fixed whatever the device
                    // language is.
                    DateFormat df = new SimpleDateFormat( "HH:mm", Locale.US );
                    Date date = ( time == -1 ? new Date( item.baseTime ) : new Date( time ) );
                    holder.time.setText( df.format( date ) );

                    df = new SimpleDateFormat( "yyyy/ M/ d", Locale.US);
                    holder.date.setText( df.format( date ) );

                    String status = reminderService.resolveStatus( item ).getLabel();
                    holder.stats.setText( status );

                    // The countdown target falls back in order: stored time, then
                    // nextOccurrence(), then baseTime. The comparator and the tick refresh use the
                    // same chain, so the sort order and the countdown agree.
                    if( time == -1 )
                    {
                        time = item.nextOccurrence();
                        if( time == -1 )
                            time = item.baseTime;
                    }

                    String timeStr  = getResources().getString( R.string.reminders_count_timer ) + " " +
                                      RecordUtils.formatTimeSpan( ReminderListAct.this, System.currentTimeMillis(), time, true );
                    holder.countDownTime.setText( timeStr );

                    // Positions run up to getCount() - 1, which is the placeholder, so the gap is
                    // shown only on the last real reminder. Example: 3 reminders give a count of 4
                    // and the gap appears at position 2.
                    if( position == getCount() - 2 )
                        holder.gap.setVisibility( View.VISIBLE );
                    else
                        holder.gap.setVisibility( View.INVISIBLE );

                    holder.mark.setImageDrawable(
                            new ThemeDrawables.TintedBitmapDrawable(
                                    getResources(),
                                    R.drawable.ic_reminders,
                                    ThemeColors.getColorFifth()
                            )
                    );

                    // Clicking the row and clicking its edit button both open ReminderEditAct with
                    // the bound Reminder as the "data" extra and request code 0, so
                    // onActivityResult reloads afterwards.
                    view.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderListAct.AlarmItem" );
                            EventTracker.onEvent( ReminderListAct.this, "ReminderListAct_AlarmItem" );

                            Intent intent = new Intent(ReminderListAct.this, ReminderEditAct.class);
                            intent.putExtra("data", item);
                            startActivityForResult(intent, 0);
                        }
                    } );

                    view.findViewById( R.id.edit ).setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderListAct.AlarmItem.Edit" );
                            EventTracker.onEvent( ReminderListAct.this, "ReminderListAct_AlarmItem_Edit" );

                            Intent intent = new Intent( ReminderListAct.this, ReminderEditAct.class );
                            intent.putExtra( "data", item );
                            startActivityForResult( intent, 0 );
                        }
                    } );

                    // rowView is the row being bound now. deleteItem uses it to find and untrack
                    // this row's swipe layout.
                    view.findViewById( R.id.delete ).setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            deleteItem( rowView, position );
                        }
                    });

                    // If a different row is open and this one is not, the first press closes all
                    // rows and takes the gesture. The tap then does not also open this row's
                    // editor.
                    view.findViewById( R.id.content_view ).setOnTouchListener( new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch( View v, MotionEvent event)
                        {
                            boolean consume = false;
                            if( event.getAction() == MotionEvent.ACTION_DOWN )
                            {
                                if (layout.getStatus() != UISwipeListLayout.Status.Open &&
                                        layout.getTag() != openLayoutTag && openLayoutTag != null )
                                {
                                    closeOpenLayouts(null);
                                    consume = true;
                                }
                            }
                            return consume;
                        }
                    });

                    // An open row is closed on click. If no row is open, or this row holds the
                    // open tag, the editor is opened. In any other case the other rows are closed
                    // and this row stays as it is.
                    view.findViewById( R.id.content_view ).setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            if( layout.getStatus() == UISwipeListLayout.Status.Open )
                            {
                                layout.setStatus( UISwipeListLayout.Status.Close, true );
                                openLayoutTag   = null;
                            }
                            else if( layout.getTag() == openLayoutTag || openLayoutTag == null )
                            {
                                // The flag is set and cleared inside the same block on the UI
                                // thread. It only skips the launch if it is already set on entry.
                                synchronized (list)
                                {
                                    if (!clickInProgress.get())
                                    {
                                        clickInProgress.set(true);
                                        AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderListAct.AlarmItem" );
                                        EventTracker.onEvent( ReminderListAct.this, "ReminderListAct_AlarmItem" );
                                        Intent intent = new Intent( ReminderListAct.this, ReminderEditAct.class );
                                        intent.putExtra( "data", item );
                                        startActivityForResult( intent, 0 );
                                        clickInProgress.set( false );
                                    }
                                }
                            }
                            else
                            {
                                closeOpenLayouts( layout );
                            }
                        }
                    });
                }

                return view;
            }

            @Override
            public void notifyDataSetChanged()
            {
                // Every notifyDataSetChanged re-sorts first, so each reload, delete or initial
                // notify shows the same order. Rows go by ascending status code, and within one
                // status by ascending effective time.
                Collections.sort( reminders, new Comparator()
                {
                    @Override
                    public int compare( Object o1, Object o2 )
                    {
                        Reminder reminder1  = (Reminder) o1;
                        Reminder reminder2  = (Reminder) o2;

                        ReminderService.ReminderStatus stats1   = reminderService.resolveStatus( reminder1 );
                        ReminderService.ReminderStatus stats2   = reminderService.resolveStatus( reminder2 );
                        if( stats1 != stats2 )
                        {
                            // Only the sign of the difference is kept. Example: codes 2 and 1 give
                            // 1, so the reminder whose status code is 1 sorts first.
                            return ( stats1.getCode() - stats2.getCode() ) > 0 ? 1 : -1;
                        }
                        else
                        {
                            long time1  = reminderService.getStoredTimes( reminder1 )[0];
                            long time2  = reminderService.getStoredTimes( reminder2 )[0];

                            // Same fallback chain as the row countdown: stored time, then
                            // nextOccurrence(), then baseTime.
                            time1 = time1 == -1 ? reminder1.nextOccurrence() : time1;
                            time1 = time1 == -1 ? reminder1.baseTime : time1;

                            time2 = time2 == -1 ? reminder2.nextOccurrence() : time2;
                            time2 = time2 == -1 ? reminder2.baseTime : time2;

                            // Comparing instead of subtracting keeps long time values from
                            // overflowing an int result.
                            return time1 < time2 ? -1 : ( time1 == time2 ? 0 : 1 );
                        }
                    }
                } );

                super.notifyDataSetChanged();
            }

            // Holds a row's looked-up child views. It is stored as the row's tag so recycled rows
            // skip findViewById.
            class ReminderViewHolder
            {
                ImageView icon;
                TextView  time;
                TextView  date;
                TextView  name;
                TextView  stats;
                TextView  countDownTime;
                View      gap;
                ImageView mark;
            }
        };

        list.setAdapter( adapter );

        final ImageView addButton = (ImageView) findViewById( R.id.add );

        // Same rule as the header: while any row is open, the first press only closes it and takes
        // the gesture, so the add screen does not open.
        addButton.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent event)
            {
                boolean consume = false;
                if( event.getAction() == MotionEvent.ACTION_DOWN )
                {
                    if( openLayouts.size() > 0 )
                    {
                        closeOpenLayouts( null );
                        consume = true;
                    }

                }
                return consume;
            }
        });

        // Launches RecordListAct with action 0 under request code 0. hasAddedReminder is set as
        // soon as it launches, whatever the result turns out to be.
        addButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderListAct.Add" );
                EventTracker.onEvent( ReminderListAct.this, "ReminderListAct_Add" );

                Intent intent = new Intent( ReminderListAct.this, RecordListAct.class );
                intent.putExtra( "action", 0 );
                startActivityForResult( intent, 0 );
                hasAddedReminder = true;
            }
        } );

        // 在OnCreate中无法获取宽度信息，只能执行到布局结束后
        addButton.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself on its first call, so the background and addButtonY
                // are set once. The method used depends on the API level, because the newer name
                // only exists from Jelly Bean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    addButton.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                else
                    addButton.getViewTreeObserver().removeGlobalOnLayoutListener( this );

                // The rounded background is sized from the button's measured width, which is only
                // known after layout.
                addButton.setBackgroundDrawable( ThemeDrawables.createRoundedButtonBackground( addButton.getWidth() ) );

                // Captured while the translation is still 0, so it is the resting position that
                // slideAddButton measures its target from.
                addButtonY  = addButton.getY();
            }
        } );

        list.setOnScrollListener( new AbsListView.OnScrollListener()
        {
            private int  lastFirstVisible;

            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
            {
                // A growing first visible index means the list is moving down its content, so the
                // button hides. A shrinking index shows it, and an unchanged index does nothing.
                if( firstVisibleItem > lastFirstVisible )
                    slideAddButton( false );
                else if( firstVisibleItem < lastFirstVisible )
                    slideAddButton( true );

                lastFirstVisible    = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged( AbsListView view, int scrollState)
            {
                // On every return to idle, any pending timer is replaced, so the button comes back
                // 960 ms after the last time scrolling stopped. The 16 ms ticks do nothing.
                if( scrollState == OnScrollListener.SCROLL_STATE_IDLE )
                {
                    if( countDownTimer != null )
                        countDownTimer.cancel();

                    countDownTimer = new CountDownTimer( 960, 16 )
                    {
                        @Override
                        public void onTick( long millisUntilFinished )
                        {

                        }

                        @Override
                        public void onFinish()
                        {
                            slideAddButton( true );
                        }
                    }.start();

                    listScrolling   = false;
                }
                else if( scrollState == OnScrollListener.SCROLL_STATE_FLING ||
                         scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL )
                {
                    // Scrolling closes any open swipe rows and pauses the tick refresh until the
                    // list is idle again.
                    listScrolling = true;

                    closeOpenLayouts( null );
                }
            }
        } );

        // Entry animation that scales the add button from 0.2 to 1.0 with an accelerating curve.
        // It uses only the update listener, as in slideAddButton.
        ObjectAnimator anim  = ObjectAnimator.ofFloat( "", "", new float[]{ 0.2f, 1.0f } );
        anim.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                float value = (Float) animation.getAnimatedValue();
                addButton.setScaleX( value );
                addButton.setScaleY( value );
            }
        } );
        anim.addListener( new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                // The observer is registered before this first notify, so its onChanged runs for
                // it and shows or hides the empty hint at once.
                registerEmptyObserver();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationStart( Animator animation )
            {
            }

            @Override
            public void onAnimationCancel( Animator animation )
            {
            }

            @Override
            public void onAnimationRepeat( Animator animation )
            {
            }
        } );
        anim.setInterpolator( new AccelerateInterpolator() );
        anim.start();
    }

    /**
     * Registers the empty-list observer at most once, guarded by the null check. It is called when
     * the entry animation ends and on a cancelled result.
     */
    private void registerEmptyObserver()
    {
        if( emptyObserver == null )
        {
            final BaseAdapter adapter   = (BaseAdapter) ( (ListView) findViewById( R.id.listView ) ).getAdapter();
            // Before setupList has run there is no adapter; the animation callback registers later.
            if( adapter == null )
                return;
            emptyObserver = new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    super.onChanged();
                    // A count of 1 means only the placeholder row is left, so there are no
                    // reminders.
                    if (adapter.getCount()==1)
                    {
                        TextView hint = (TextView) findViewById( R.id.emptyV );
                        hint.setVisibility( View.VISIBLE );
                        hint.setTextSize( 13 );

                        String tip_1 = ReminderListAct.this.getResources().getString( R.string.reminders_none_reminder_tip_1 );
                        String tip_2 = ReminderListAct.this.getResources().getString( R.string.reminders_none_reminder_tip_2 );
                        // tip_1 opens the combined text, so both spans cover exactly the tip_1
                        // part. It is drawn 1.2 times larger with the hint's colour at doubled
                        // alpha, capped at 255. Example: alpha 96 becomes 192, and alpha 128
                        // becomes 255.
                        SpannableString text    = new SpannableString( tip_1 + tip_2 );
                        text.setSpan(
                                new RelativeSizeSpan( 1.2f ),
                                ( tip_1 + tip_2 ).indexOf( tip_1 ),
                                ( tip_1 + tip_2 ).indexOf( tip_1 ) + tip_1.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                        int color   = hint.getCurrentTextColor();
                        text.setSpan(
                                new ForegroundColorSpan(
                                        Color.argb(
                                                Math.min( Color.alpha( color ) * 2, 255 ),
                                                Color.red( color ),
                                                Color.green( color ),
                                                Color.blue( color )
                                        )
                                ),
                                ( tip_1 + tip_2 ).indexOf( tip_1 ),
                                ( tip_1 + tip_2 ).indexOf( tip_1 ) + tip_1.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                        hint.setText( text );
                    }
                    else
                    {
                        findViewById( R.id.emptyV ).setVisibility( View.INVISIBLE );
                    }
                }
            };

            adapter.registerDataSetObserver( emptyObserver );
        }
    }

    /**
     * Clears both collections before filling them again from the cache, so deleted reminders and
     * overwritten ids go away. Notifying the adapter then re-sorts and redraws; before setupList
     * runs there is no adapter to notify.
     */
    private void refreshReminders()
    {
        reminders.clear();
        remindersById.clear();

        AppMain appMain = AppMain.getInstance();

        List<Reminder> temp = appMain.isCacheReady() ? appMain.getCacheManager().getReminders(babyId):new ArrayList<Reminder>();
        for( Reminder reminder : temp )
        {
            reminders.add(reminder);
            remindersById.put(reminder.reminderId, reminder);
        }

        ListView list       = (ListView) findViewById( R.id.listView );
        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        if( adapter != null )
            adapter.notifyDataSetChanged();
    }

    /**
     * Request code 0 is shared by the editor and the add flow. RESULT_OK reloads. RESULT_CANCELED
     * also makes sure the empty observer is registered before reloading. Other result codes are
     * ignored.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if( requestCode == 0 )
        {
            if( resultCode == RESULT_OK )
            {
                refreshReminders();
            }
            else if( resultCode == RESULT_CANCELED )
            {
                registerEmptyObserver();
                refreshReminders();
            }
        }
    }

    /**
     * While rows are open, back only closes them, so leaving takes a second press.
     */
    @Override
    public void onBackPressed()
    {
        if( openLayouts.size() > 0 )
        {
            closeOpenLayouts( null );
        }
        else
        {
            // Data is an empty Intent only if the add button was used during this visit; otherwise
            // it is null.
            setResult( RESULT_OK, hasAddedReminder? new Intent() : null );
            finish();
        }
    }

    /**
     * Only sets the layout and binds the service with BIND_AUTO_CREATE. The reminders and the list
     * are built later, in onServiceConnected.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_alarm_list );

        serviceConnection   = new ServiceConnection()
        {
            @Override
            public void onServiceConnected( ComponentName name, IBinder service )
            {
                // The binder is cast to ReminderService's own binder type to get the service
                // instance and to subscribe to its tick and removal events.
                ReminderService.ReminderBinder binder   = (ReminderService.ReminderBinder) service;
                reminderService = binder.getService();
                binder.addListener( new ReminderService.ReminderListener()
                {
                    @Override
                    public void onTick()
                    {
                        // The views are updated inside postToUi, not directly from this callback.
                        // listScrolling is checked again inside run, because scrolling may start
                        // before the task runs.
                        if( !listScrolling )
                        {
                            // Refresh status and countdown text of the visible rows
                            postToUi( new RecordUtils.UiTask()
                            {
                                @Override
                                public void run()
                                {
                                    // Only rows currently attached to the ListView are updated.
                                    // Off-screen reminders get fresh text when getView binds them.
                                    ListView list   = (ListView) findViewById( R.id.listView );
                                    int childCount  = list.getChildCount();
                                    for( int index = 0; index < childCount; index++ )
                                    {
                                        UISwipeListLayout layout = (UISwipeListLayout) list.getChildAt( index )
                                                .findViewById( R.id.slideRoot );
                                        // Rows are skipped if they have no tag, if their id is no
                                        // longer in remindersById after a reload, or if their
                                        // swipe layout does not report isIdle().
                                        if( layout.getTag() != null
                                                && remindersById.containsKey( layout.getTag() ) && layout.isIdle()
                                                && !listScrolling )
                                        {
                                            Reminder reminder   = remindersById.get( layout.getTag() );
                                            long time           = reminderService.getStoredTimes( reminder )[0];
                                            String status       = reminderService.resolveStatus( reminder ).getLabel();
                                            TextView statsView  = (TextView) layout.findViewById( R.id.stats );
                                            // The text is set only when it changed, so an
                                            // unchanged row is not rewritten on every tick.
                                            if( status.compareTo( statsView.getText().toString() ) != 0 )
                                                statsView.setText( status );

                                            if( time == -1 )
                                            {
                                                time = reminder.nextOccurrence();
                                                if( time == -1 )
                                                    time = reminder.baseTime;
                                            }

                                            String timeStr  = getResources().getString( R.string.reminders_count_timer ) + " " +
                                                              RecordUtils.formatTimeSpan( ReminderListAct.this, System.currentTimeMillis(), time, true );
                                            TextView countDownView = (TextView) layout.findViewById( R.id.countDownTime );
                                            if( timeStr.compareTo( countDownView.getText().toString() ) != 0 )
                                                countDownView.setText( timeStr );
                                        }
                                    }
                                }
                            } );
                        }
                    }

                    // Any removal reloads the whole list from the cache on the UI side. The
                    // reminderId passed in is not used.
                    @Override
                    public void onRemoved( String reminderId )
                    {
                        postToUi( new RecordUtils.UiTask()
                        {
                            @Override
                            public void run()
                            {
                                refreshReminders();
                            }
                        } );
                    }
                } );

                // Runs after the service and the listener are set, because the adapter needs
                // reminderService to sort and to bind rows.
                loadReminders();
            }

            // Nothing is reset here, so reminderService still refers to the disconnected service.
            @Override
            public void onServiceDisconnected( ComponentName name)
            {

            }
        };

        Intent intent   = new Intent( this, ReminderService.class );
        bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the bindService call in onCreate. serviceConnection is set there before
        // bindService is called.
        if( serviceConnection != null )
            unbindService( serviceConnection );

        super.onDestroy();
    }
}
