package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity;
import com.lorsalix.mamamia.act.photo.PhotoPreViewAct;
import com.lorsalix.mamamia.BabyRecord;
import com.lorsalix.mamamia.PhotoAttachment;
import com.lorsalix.mamamia.RecordNames;
import com.lorsalix.mamamia.Task;
import com.lorsalix.mamamia.dialogs.BitmapUtils;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.TagManager;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.dialogs.ThemeDrawables.TintedBitmapDrawable;
import com.lorsalix.mamamia.dialogs.UnitConverter;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.FileUtils;
import com.lorsalix.mamamia.sync.SyncManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Edits a single BabyRecord: its photo attachment, its tag, and the left and right amount and
 * duration texts.
 */
public class RecordEditAct extends BaseActivity
{
    private BabyRecord currentRecord;
    private String babyId;
    private long startTime;
    private String tagValue;
    private String extraValue;
    private int recordType;

    private boolean isNewRecord;
    private boolean changed = false;

    /**
     * Both fields hold "left#right". The "0#0" defaults let the ticker and done texts parse before
     * real values are set.
     */
    private String durationSum = "0#0";
    private String amounts = "0#0";

    private TagAdapter pickerHelper;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Shows either the stored photo or the add-photo button, themes the add button, and wires both
     * to their choice dialogs.
     */
    private void setupPhotoButtons()
    {
        final ImageButton editPicView = (ImageButton) findViewById(R.id.editPic);
        final TextView newPicView = (TextView) findViewById(R.id.newPic);

        if( editPicView == null || newPicView == null )
            return;

        if( currentRecord.photoAttachments.size() > 0 )
        {
            editPicView.getViewTreeObserver().addOnGlobalLayoutListener( new OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    // The listener removes itself on its first call, so the picture loads once per
                    // setup. The removal method was renamed in Jelly Bean, so the old name is kept
                    // for earlier versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        editPicView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    else
                        editPicView.getViewTreeObserver().removeGlobalOnLayoutListener( this );

                    // Only the first attachment is shown. An empty map leaves the button as it is.
                    Set<Entry<PhotoAttachment, Long>> photoSet = currentRecord.photoAttachments.entrySet();
                    Iterator<Entry<PhotoAttachment, Long>> it = photoSet.iterator();
                    if (!it.hasNext())
                        return;
                    final String photoPath = it.next().getKey().filePath;
                    // the local file is missing: download the picture first
                    if (!TextUtils.isEmpty(photoPath) && !new File(photoPath).exists()) {
                        // The fetch runs off the main thread. The bitmap is handed back through
                        // postTask, so views are only touched from the task.
                        new Thread() {
                            public void run() {
                                List<String> names = new ArrayList<>();
                                names.add(FileUtils.getFileName(photoPath));
                                List<Bitmap> list1 = SyncManager.getInstance().loadPictureBitmaps(names);
                                // An empty result leaves the picture unchanged.
                                if(list1.size() > 0) {
                                    postTask(new Task() {
                                        @Override
                                        public void run2() {
                                            // Without a ready cache, the downloaded bitmap is
                                            // shown but not written to disk, so the next viewing
                                            // downloads it again.
                                            if(AppMain.getInstance().isCacheReady()) {
                                                AppMain.getInstance().getCacheManager()
                                                        .addCachedFile(FileUtils.getFileName(photoPath));

                                                //先保存到本地缓存目录，下来再浏览不需要去服务器下载
                                                BitmapUtils.saveBitmap(list1.get(0) , photoPath);
                                            }

                                            // The downloaded bitmap is scaled to 180 x 180 before
                                            // display.
                                            setPicture(BitmapUtils.scaleBitmap(list1.get(0),
                                                    180, 180));
                                        }
                                    });
                                }
                                super.run();
                            }
                        }.start();
                    } else {
                        setPicture(BitmapUtils.decodeBitmap(photoPath, 180, 1));
                    }
                }
            } );
        }
        else
        {
            // INVISIBLE keeps the edit button's layout space while the add-photo text takes its
            // place.
            editPicView.setVisibility( View.INVISIBLE );
            editPicView.setBackgroundDrawable( null );
            newPicView.setVisibility( View.VISIBLE );
        }

        // The theme comes from settings, purple by default. getColor indices follow the order of
        // this attribute array, and 0 is used if an attribute is missing.
        TypedArray styledAttributes = obtainStyledAttributes( SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple),
        new int[] {
            R.attr.bottomAVColor,
            R.attr.bottomAVHighlightColor,
            R.attr.textAndIconColorHaveBg,
            R.attr.textAndIconColorHighlightHaveBg,
        	});

        int bottomAVColor = styledAttributes.getColor(0, 0);
        int bottomAVHighlightColor = styledAttributes.getColor(1, 0);
        int textAndIconColorHaveBg = styledAttributes.getColor(2, 0);
        int textAndIconColorHighlightHaveBg = styledAttributes.getColor(3, 0);
        // The array must not be read after recycling.
        styledAttributes.recycle();
        newPicView.setBackgroundDrawable ( ThemeDrawables.createBackground(bottomAVHighlightColor, bottomAVColor));
        newPicView.setTextColor ( ThemeDrawables.createTextColors(textAndIconColorHighlightHaveBg, textAndIconColorHaveBg));

        OnClickListener clickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Clicks on either button are tracked before the switch picks the dialog.
            	AppMain.getInstance().getStatCollector().track("UI.Click.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop");
                EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop");
                switch( v.getId() )
                {
                    case R.id.newPic:
                        {
                            // The first row holds the actions and the second the cancel item. Each
                            // row is served by the listener at the same index in the listener
                            // array.
                            int[][] it = {
                                    {R.string.photo_take, R.string.photo_choose},
                                    {R.string.cancel}};

                            Dialog[] di = new Dialog[1];
                            OnItemClickListener[] or = {
                            		new OnItemClickListener() {

    									@Override
    									public void onItemClick(AdapterView<?> arg0,
    											View arg1, int arg2, long arg3) {
    										
    										TextView title = ((TextView)arg1);
    	        							// Items are matched by their displayed text, so the
    	        							// option strings must stay distinct from each other.
    	        							if (title.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
    	        								AppMain.getInstance().getStatCollector()
    	        								.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Take");
    	        								EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Take");
    	        								takePhoto(new ImageCallback() {
													@Override
													public void onImageReady(final Bitmap bitmap, 
															String imagePath) {
														// Only one photo is kept: if one exists, its local
														// file is deleted and the map cleared before the new
														// image is added. With more than one attachment,
														// nothing is removed.
														if (currentRecord.photoAttachments.size() == 1)
														{
															Set<Entry<PhotoAttachment, Long>> set = currentRecord.photoAttachments.entrySet();
															Iterator<Entry<PhotoAttachment, Long>> itor = set.iterator();
															while(itor.hasNext())
															{
																Entry<PhotoAttachment, Long> entry = itor.next();
																if (!TextUtils.isEmpty(entry.getKey().filePath))
																	new File(entry.getKey().filePath).delete();
															}
															currentRecord.photoAttachments.clear();
														}
														
														PhotoAttachment photo = new PhotoAttachment(imagePath);
														currentRecord.photoAttachments.put(photo, -1L);
														setPicture(BitmapUtils.decodeBitmap(imagePath, 180, 1));
													}
												});
    	        							}
    	        							else if (title.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {
    	        								AppMain.getInstance().getStatCollector()
    	        								.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Choose");
    	        								EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Choose");
    	        								pickImage(new ImageCallback() {
													@Override
													public void onImageReady(final Bitmap bitmap, 
															String imagePath) {
														if (currentRecord.photoAttachments.size() == 1)
														{
															Set<Entry<PhotoAttachment, Long>> set = currentRecord.photoAttachments.entrySet();
															currentRecord.photoAttachments.clear();
															Iterator<Entry<PhotoAttachment, Long>> itor = set.iterator();
															while(itor.hasNext())
															{
																Entry<PhotoAttachment, Long> entry = itor.next();
																if (!TextUtils.isEmpty(entry.getKey().filePath))
																	new File(entry.getKey().filePath).delete();
															}
														}
														PhotoAttachment photo = new PhotoAttachment(imagePath);
														currentRecord.photoAttachments.put(photo, -1L);
														setPicture(BitmapUtils.decodeBitmap(imagePath, 180, 1));
													}
												}, true);
    	        							}
    										
        									// The menu closes after any item in the first group,
        									// matched or not.
        									di[0].cancel();
    									}
                            			
                            		},
                            		new OnItemClickListener() {

    									@Override
    									public void onItemClick(AdapterView<?> arg0,
    											View arg1, int arg2, long arg3) {
    										
    										AppMain.getInstance().getStatCollector()
    										.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Cancel");
    										EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Cancel");
    										di[0].cancel();
    									}
                            			
                            		}
                            };
                            di[0] = DialogHelper.showIosListDialog( RecordEditAct.this, it, or);
                        }
                        break;
                    case R.id.editPic:
                        {
                            final int[][] it =
                            {
                                {R.string.photo_preview, R.string.photo_take, R.string.photo_choose, R.string.photo_delete},
                                {R.string.cancel}
                            };

                            // Slot 0 holds the photo menu, slot 1 the delete confirmation opened
                            // from it.
                            final Dialog[] di = new Dialog[2];
                            OnItemClickListener[] or = 
                            {
                            	new OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0,
											View arg1, int arg2, long arg3) 
									{										
										TextView title = ((TextView)arg1);
    	        						if (title.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
    	        							AppMain.getInstance().getStatCollector()
    	        							.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Take");
    	        							EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Take");
    	        							takePhoto(new ImageCallback() {
												@Override
												public void onImageReady(final Bitmap bitmap, String imagePath)
												{
													// From the edit menu, replacing a photo only
													// detaches the old one; its file stays on disk.
													if (currentRecord.photoAttachments.size() == 1)
														currentRecord.photoAttachments.clear();

													currentRecord.photoAttachments.put(new PhotoAttachment(imagePath), -1L);
													setPicture(BitmapUtils.decodeBitmap(imagePath, 180, 1));
												}
											});
    	        						}
    	        						else if (title.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {
    	        							AppMain.getInstance().getStatCollector()
    	        							.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Choose");
    	        							EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Choose");
    	        							pickImage(new ImageCallback() {
												@Override
												public void onImageReady(final Bitmap bitmap, String imagePath)
												{
													if (currentRecord.photoAttachments.size() == 1)
														currentRecord.photoAttachments.clear();

													currentRecord.photoAttachments.put(new PhotoAttachment(imagePath), -1L);
													setPicture(BitmapUtils.decodeBitmap(imagePath, 180, 1));
												}
											}, true);
    	        						}
    	        						else if (title.getText().toString().compareTo(getResources().getString(R.string.photo_preview)) == 0) {
    	        							Intent preIntent = new Intent(RecordEditAct.this, PhotoPreViewAct.class);
    	        							String filePath = "";
    	        							// The path of the last key is sent. It is "" when
    	        							// there are no attachments.
    	        							Set<PhotoAttachment> photoSet = currentRecord.photoAttachments.keySet();
    	        							Iterator<PhotoAttachment> itorPhoto = photoSet.iterator();
    	        							while(itorPhoto.hasNext()) {
    	        								PhotoAttachment photo = itorPhoto.next();
    	        								filePath = photo.filePath;
    	        							}
    	        							preIntent.putExtra("imagePath", filePath);
    	        							startActivity(preIntent);

                                                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

						        		}
    	        						else if (title.getText().toString().compareTo(getResources().getString(R.string.photo_delete)) == 0) {
    	        							AppMain.getInstance().getStatCollector()
									        .track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Delete");
    	        							EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Delete");
    	        							// Takes the first non-null path. An empty path also
    	        							// ends the loop and is handled by the isEmpty check
    	        							// below.
    	        							String imagePath = null;
    	        							Set<Entry<PhotoAttachment, Long>> photoSet = currentRecord.photoAttachments.entrySet();
    	        			                Iterator<Entry<PhotoAttachment, Long>> it = photoSet.iterator();
    	        			                while(it.hasNext())
    	        			                {
    	        			                	Entry<PhotoAttachment, Long> photo = it.next();
    	        			                    imagePath = photo.getKey().filePath;
    	        			                    if (imagePath != null)
    	        			                    	break;
    	        			                }

    	        			                // no file kept by the app: only detach the photo
    	        			                if (TextUtils.isEmpty(imagePath)
                                                    || !(imagePath.contains(AppConfig.DATA_DIR)
                                                        && imagePath.contains(AppConfig.PHOTO_DIR)))
    	        			                {
    	        			                	currentRecord.photoAttachments.clear();
    	        								// Only a timed record that is already stored and not
    	        								// done is saved here. New or finished records change
    	        								// in memory only.
    	        								if( isTimedType() && !isNewRecord && !currentRecord.isDone )
    	        									saveAfterLayout();
    				
    	        								editPicView.setBackgroundDrawable(null);
    	        								editPicView.setVisibility( View.INVISIBLE );
    	        								newPicView.setVisibility( View.VISIBLE );
    	        			                }
    	        			                else
    	        			                {
    	        			    				// Files whose path contains both app directories are
    	        			    				// deleted from disk, so the user confirms first.
    	        			    				int[][] deleteItems = {
    	        			                            {R.string.photo_delete},
    	        			                            {R.string.cancel}};

                                                // Final copy so the confirmation listener can read
                                                // the path.
                                                final String deletePath = imagePath;
    	        			                    OnItemClickListener[] or = {
    	        			                    		new OnItemClickListener() {

    	    											@Override
    	    											public void onItemClick(AdapterView<?> arg0,
    	    													View arg1, int arg2, long arg3) {
    	    												
    	    												AppMain.getInstance().getStatCollector()
    	    												.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Delete.Pop.Del");
												        	File photoFile = new File( deletePath );
    	    												if(photoFile.exists())
    	    												{
												        		photoFile.delete();
												        	}

												   			currentRecord.photoAttachments.clear();
												   			if( isTimedType() && !isNewRecord && !currentRecord.isDone )
												   				saveAfterLayout();
												
												            editPicView.setBackgroundDrawable(null);
												            editPicView.setVisibility( View.INVISIBLE );
												            newPicView.setVisibility( View.VISIBLE );
												        	
    	                                                    di[1].cancel();
    	    											}
    	                                    			
    	                                    		},
    	                                    		new OnItemClickListener() {

    	    											@Override
    	    											public void onItemClick(AdapterView<?> arg0,
    	    													View arg1, int arg2, long arg3) {
    	    												AppMain.getInstance().getStatCollector()
    	    												.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Delete.Pop.Cancel");
                                                            di[1].cancel();
    	    											}
    	                                    			
    	                                    		}
    	        			                    	};
    	        			                    di[1] = DialogHelper.showIosListDialog( RecordEditAct.this, deleteItems, or);
    	        			                }
                                        }
    	                                // The menu closes while the confirmation dialog, if any,
    	                                // stays open.
    	                                di[0].cancel();
    	        					}
                            	},
                            	new OnItemClickListener() {

    								@Override
    								public void onItemClick(AdapterView<?> arg0,
    										View arg1, int arg2, long arg3) {
    									di[0].cancel();
    								}
                        			
                        		}
                            };
                            di[0] = DialogHelper.showIosListDialog( RecordEditAct.this, it, or);
                        }
                        break;
                }
            }
        };

        // Both buttons share one listener, which branches on the view id.
        newPicView.setOnClickListener(clickListener);
        editPicView.setOnClickListener(clickListener);
    }

    /**
     * Labels the tag row by record type, themes the edit icon, and loads the tag choices in the
     * background.
     */
    private void setupTagEditor()
    {
        ImageView tagEditView = (ImageView) findViewById(R.id.tagEdit);
        if( tagEditView == null )
            return;

        // Record types not listed keep the label text from the layout.
        switch(currentRecord.recordType)
        {
            case RECORD_DIAPER:
                {
                    TextView typeView = (TextView)findViewById(R.id.type);
                    typeView.setText(getResources().getString(R.string.record_tag_type_status));
                }
                break;
            case RECORD_BOTTLE:
            case RECORD_SOLID:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_normal));
            	}
            	break;
            case RECORD_ACTIVITY:
                {
                    TextView typeView = (TextView)findViewById(R.id.type);
                    typeView.setText(getResources().getString(R.string.record_tag_type_status));
                }
                break;
            case RECORD_PROCEDURE:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_normal));
            	}
            	break;
            case RECORD_MEDICINE:
            case RECORD_VACCINE:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_name));
            	}
            	break;
            case RECORD_DOCTOR_VISIT:
            case RECORD_EDU:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_normal));
            	}
            	break;
            case RECORD_MOOD:
            case RECORD_HEALTH:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_status));
            	}
            	break;
            case RECORD_MILESTONE:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_status));
            	}
                break;
        }

        int styleId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);

        // Colors are read by index from ThemeAttrs, falling back to 0.
        TypedArray styledAttributes = AppMain.getInstance().obtainStyledAttributes(styleId, R.styleable.ThemeAttrs);
        int textAndIconColor = styledAttributes.getColor(9, 0);
        int textAndIconColorHighlight = styledAttributes.getColor(8, 0);
        styledAttributes.recycle();

        TintedBitmapDrawable normalDrawable = new TintedBitmapDrawable( getResources(), R.drawable.ic_mode_edit_white, textAndIconColor );
        TintedBitmapDrawable pressedDrawable = new TintedBitmapDrawable( getResources(), R.drawable.ic_mode_edit_white, textAndIconColorHighlight );
        tagEditView.setImageDrawable ( ThemeDrawables.createStateDrawable ( pressedDrawable, normalDrawable ) );

        // set once the tag list has been loaded in the background
        final boolean[] isTagReady = { false };

        tagEditView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v) {
                // Clicks before the tag list has loaded are ignored.
                if( isTagReady[0] ) {
                	AppMain.getInstance().getStatCollector()
                    .track("UI.Click.RecordEditAct." + RecordNames
                            .recordTypeName(recordType) + ".Tag.Edit");
                    EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Tag_Edit");
                    Intent intent = new Intent(RecordEditAct.this,RecordTagAct.class);
                    intent.putExtra("titleStrId", recordType);
                    intent.putExtra("semiTag", tagValue );

                    // A single tag that equals the selection means the selected tag was not among
                    // the loaded tags (see the fallback in the loader thread). The editor then
                    // gets the loaded tags with the selected one appended and the tagRemoved flag.
                    if (pickerHelper.getCount() == 1 && pickerHelper.getTags()[0].compareTo(pickerHelper.getSelectedTag()) == 0)
                    {
                        String[] allTags = TagManager.getInstance().loadTags(babyId, currentRecord.recordType, true);
                        // One extra slot so the selected tag goes last. For example, loaded
                        // {"A","B"} with selection "C" sends {"A","B","C"}.
                        String[] tags = new String[allTags.length + 1];
                        for(int i=0;i<tags.length;i++)
                        {
                            if (i != tags.length - 1)
                                tags[i] = allTags[i];
                            else
                                tags[i] = pickerHelper.getSelectedTag();
                        }
                        
                        intent.putExtra("tagArray", tags);
                        intent.putExtra("tagRemoved", true);
                    }
                    else
                        intent.putExtra("tagArray", pickerHelper.getTags());
                    // Request code 1001 identifies the tag editor's result.
                    startActivityForResult( intent, 1001 );
                }
            }
        });

        // bindLayout is looked up in the tag button's parent, not in the whole window.
        final LinearLayout bindLayout = (LinearLayout)(((View)tagEditView.getParent()).findViewById(R.id.bindLayout));
        pickerHelper = new TagAdapter();

        new Thread("RecordEditAct::getEndTagsThd") {
		    @Override
		    public void run() {
		        super.run();
		    	String tagName = null;
		    	// A tag value equal to the string form of the record_tag_not_set_yet id means no
		    	// tag is chosen, and the prompt text is shown. tagValue must not be null here.
		    	if(tagValue.compareTo(String.valueOf(R.id.record_tag_not_set_yet)) == 0)
		    		tagName = getResources().getString(R.string.record_choose_tag);
		    	else
		    		tagName = TagManager.getInstance().getTagText(currentRecord.recordType, tagValue);
		        // Tag loading is done on this thread; the views are filled later in the posted
		        // task.
		        final String[] tags = TagManager.getInstance().loadTags(babyId, currentRecord.recordType, true);
		        isTagReady[0] = true;
		        final String selectedTag = tagName;
		      	boolean tagFound = false;
		      	for(int i=0;i<tags.length;i++)
		      	{
		      		if (tags[i].compareTo(selectedTag) == 0)
		      		{
		      			tagFound = true;
		      			break;
		      		}
		      	}
		      	// When the selected tag is not in the loaded list, only that tag is offered. The
		      	// click handler detects this case by a count of one.
		      	final String[] finalTags = tagFound ? tags : new String[] {selectedTag};
		        postTask(new Task() {
					@Override
					public void run2() {
						pickerHelper.setTags(finalTags, selectedTag);
				        // One view per tag is added to whatever children bindLayout already holds.
				        for( int i = 0; i < finalTags.length; ++i )
				            bindLayout.addView( pickerHelper.getView(i, null, null) );
					}
		        });
		    }
		}.start();
    }

    /**
     * amounts must split into at least two numeric parts, for example "12.5#7" gives 12.5 and 7;
     * otherwise parsing throws.
     */
    private void setupTickerTexts()
    {
        ((TextView)findViewById(R.id.left_fl_value)).setText(getResources().getString(R.string.record_ticker_left)+" "+UnitConverter.formatMeasurement(this, currentRecord.recordType, Float.parseFloat(amounts.split("#")[0])));
        ((TextView)findViewById(R.id.right_fl_value)).setText(getResources().getString(R.string.record_ticker_right)+" "+UnitConverter.formatMeasurement(this, currentRecord.recordType, Float.parseFloat(amounts.split("#")[1])));
    }
    
    /**
     * Shows the per-side amounts, the total amount and the summed minutes for a finished record.
     */
    private void setupDoneTexts()
    {
        float leftAmount = Float.parseFloat(amounts.split("#")[0]);
        float rightAmount = Float.parseFloat(amounts.split("#")[1]);
        String[] durationValue = durationSum.split("#");
        // Durations are milliseconds per side, and each side is cut to whole minutes on its own
        // before adding, so remainders are lost: "90000#90000" gives 1 + 1 = 2 minutes, not the 3
        // that 180000 ms would give.
        int durationMin = Integer.parseInt(durationValue[0]) / (1000*60) +
                Integer.parseInt(durationValue[1]) / (1000*60);
        String formatedLeft = UnitConverter.formatMeasurement(this, currentRecord.recordType, leftAmount);
        String formatedRight = UnitConverter.formatMeasurement(this, currentRecord.recordType, rightAmount);
        String formatedTotal = UnitConverter.formatMeasurement(this, currentRecord.recordType, leftAmount + rightAmount);
        // Word choice by minutes: more than one takes the plural, exactly one the singular, zero
        // the "less than" form. At zero the number itself is left blank.
        String minStr = durationMin > 1 ? getResources().getString(R.string.time_plural_minute) :
               (durationMin == 1 ? getResources().getString(R.string.time_minute) :
                   getResources().getString(R.string.time_minute_less));

        ((TextView)findViewById(R.id.done_left_fl_value)).setText(formatedLeft);
        ((TextView)findViewById(R.id.done_right_fl_value)).setText(formatedRight);
        ((TextView)findViewById(R.id.done_time_sum)).setText(String.format(this.getString(R.string.record_use_time_fmt),
                durationMin == 0 ? "" : String.valueOf(durationMin), minStr)+
                " "+ formatedTotal);
    }
}
