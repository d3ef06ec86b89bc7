/*
 * Holds the app's shared record vocabulary and helpers. Enums for record types, categories,
 * genders, blood types and reminder repeats map between numeric codes, resource ids and localized
 * labels. Parallel resource-id arrays such as recordNames with recordIcons, and bloodTypeNames,
 * let picker text be turned back into a type. Plain model classes carry profile, record, reminder
 * and attachment data; BabyRecord derives isDone and isTaggable from its type, and Reminder
 * computes its next firing time from a Repeat. Many static helpers parse and format picker
 * strings, durations, ages and sizes through AppMain.getInstance(), so the application object must
 * exist before they run. cleanupOldPhotos and queryRecords read AppMain's cache manager and do
 * nothing, or return an empty list, when the cache is not ready.
 */
package com.lorsalix.mamamia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.lorsalix.mamamia.data.db.tags.RecordTag;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used only through static members and nested types; the only static state is the resource-id
 * arrays declared further down.
 */
public class RecordUtils {

    /**
     * Looks up the platform dimension named status_bar_height by name in the "android" package and
     * converts it to whole pixels. It goes through AppMain.getInstance(), so it needs the
     * application object but no Activity.
     */
    public static int getStatusBarHeight(){
        Resources resources = AppMain.getInstance().getResources();
        int resourceId = resources.getIdentifier("status_bar_height","dimen","android");
        return resources.getDimensionPixelSize(resourceId);
    }
    /**
     * Codes 0 and 1 are what genderFromCode maps back. genderFromCode turns any other code into
     * MALE, and getLabel likewise falls back to the boy label.
     */
    public enum Gender {
        MALE(0),
        FEMALE(1);
        int code = 0;
        Gender(int code) {
            this.code = code;
        }
        public int getCode() {
            return this.code;
        }
        public String getLabel(Context context) {
            if(code == MALE.code) {
                return context.getResources().getString(R.string.base_info_boy);
            } else if(code == FEMALE.code) {
                return context.getResources().getString(R.string.base_info_girl);
            } else {
                return context.getResources().getString(R.string.base_info_boy);
            }
        }
    }

    /**
     * Each type carries a numeric code from -1 to 24, and RECORD_INVALID (-1) is the fallback that
     * toRecordType and recordTypeFromCode return for unknown input. getCode exposes this code, not
     * the ordinal, and the code is what matchesRecordFilter passes to the cache's tag count.
     * Changing a code breaks the round trip through recordTypeFromCode.
     */
    public enum RecordType {
        RECORD_INVALID(-1),
        RECORD_WEIGHT(0),
        RECORD_HEIGHT(1),
        RECORD_CHEST_SIZE(2),
        RECORD_HEAD_SIZE(3),
        RECORD_NURSING(4),
        RECORD_ACTIVITY(5),
        RECORD_SLEEP(6),
        RECORD_DIAPER(7),
        RECORD_BOTTLE(8),
        RECORD_BATH(9),
        RECORD_PUMPING(10),
        RECORD_SOLID(11),
        RECORD_MOOD(12),
        RECORD_PROCEDURE(13),
        RECORD_HEALTH(14),
        RECORD_TEMPERATURE(15),
        RECORD_MEDICINE(16),
        RECORD_VACCINE(17),
        RECORD_DOCTOR_VISIT(18),
        RECORD_MILESTONE(19),
        RECORD_POOL(20),
        RECORD_EVENT(21),
        RECORD_NOTE(22),
        RECORD_WALK(23),
        RECORD_EDU(24);

        int code = -1;
        RecordType(int code) {
            this.code = code;
        }
        /**
         * Resolves the localized name through the same string ids that getNameResId returns.
         * RECORD_INVALID and any unmatched code give an empty string here, whereas getNameResId
         * falls back to app_name.
         */
        public String getLabel(Context context) {
            if(code == RECORD_WEIGHT.code) {
                return context.getResources().getString(R.string.record_weight);
            } else if(code == RECORD_HEIGHT.code) {
                return context.getResources().getString(R.string.record_height);
            } else if(code == RECORD_CHEST_SIZE.code) {
                return context.getResources().getString(R.string.record_chest_size);
            } else if(code == RECORD_HEAD_SIZE.code) {
                return context.getResources().getString(R.string.record_head_size);
            } else if(code == RECORD_NURSING.code) {
                return context.getResources().getString(R.string.record_nursing);
            } else if(code == RECORD_ACTIVITY.code) {
                return context.getResources().getString(R.string.record_activity);
            } else if(code == RECORD_SLEEP.code) {
                return context.getResources().getString(R.string.record_sleep);
            } else if(code == RECORD_DIAPER.code) {
                return context.getResources().getString(R.string.record_diaper);
            } else if(code == RECORD_BOTTLE.code) {
                return context.getResources().getString(R.string.record_bottle);
            } else if(code == RECORD_BATH.code) {
                return context.getResources().getString(R.string.record_bath);
            } else if(code == RECORD_PUMPING.code) {
                return context.getResources().getString(R.string.record_pumping);
            } else if(code == RECORD_SOLID.code) {
                return context.getResources().getString(R.string.record_solid);
            } else if(code == RECORD_MOOD.code) {
                return context.getResources().getString(R.string.record_mood);
            } else if(code == RECORD_PROCEDURE.code) {
                return context.getResources().getString(R.string.record_procedure);
            } else if(code == RECORD_HEALTH.code) {
                return context.getResources().getString(R.string.record_health);
            } else if(code == RECORD_TEMPERATURE.code) {
                return context.getResources().getString(R.string.record_temperature);
            } else if(code == RECORD_MEDICINE.code) {
                return context.getResources().getString(R.string.record_medicine);
            } else if(code == RECORD_VACCINE.code) {
                return context.getResources().getString(R.string.record_vaccine);
            } else if(code == RECORD_DOCTOR_VISIT.code) {
                return context.getResources().getString(R.string.record_doctor_visit);
            } else if(code == RECORD_MILESTONE.code) {
                return context.getResources().getString(R.string.record_milestone);
            } else if(code == RECORD_POOL.code) {
                return context.getResources().getString(R.string.record_pool);
            } else if(code == RECORD_EVENT.code) {
                return context.getResources().getString(R.string.record_event);
            } else if(code == RECORD_NOTE.code) {
                return context.getResources().getString(R.string.record_note);
            } else if(code == RECORD_WALK.code) {
                return context.getResources().getString(R.string.record_walk);
            } else if(code == RECORD_EDU.code) {
                return context.getResources().getString(R.string.record_edu);
            } else if(code == RECORD_INVALID.code) {
                return "";
            } else {
                return "";
            }
        }
        /**
         * True for exactly the seven types that BabyRecord's constructors start as not done:
         * activity, bath, nursing, walk, pumping, sleep and edu. This set differs from the
         * taggable set used by getTagKeys and BabyRecord.isTaggable; only ACTIVITY and EDU are in
         * both.
         */
        public boolean hasTags() {
            if ((this == RecordUtils.RecordType.RECORD_ACTIVITY)
                    || (this == RecordUtils.RecordType.RECORD_BATH)
                    || (this == RecordUtils.RecordType.RECORD_NURSING)
                    || (this == RecordUtils.RecordType.RECORD_WALK)
                    || (this == RecordUtils.RecordType.RECORD_PUMPING)
                    || (this == RecordUtils.RecordType.RECORD_SLEEP)
                    || (this == RecordUtils.RecordType.RECORD_EDU)) {
                return true;
            }
            return false;
        }

        public int getCode() {
            return this.code;
        }
        /**
         * Mirrors getLabel with the ic_record_* drawables. RECORD_INVALID and unmatched codes get
         * the launcher mipmap, the same fallback that findRecordIconResId uses.
         */
        public Drawable getIcon(Context context) {
            if(code == RECORD_WEIGHT.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_weight);
            } else if(code == RECORD_HEIGHT.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_height);
            } else if(code == RECORD_CHEST_SIZE.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_chest_size);
            } else if(code == RECORD_HEAD_SIZE.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_head_size);
            } else if(code == RECORD_NURSING.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_nursing);
            } else if(code == RECORD_ACTIVITY.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_activity);
            } else if(code == RECORD_SLEEP.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_sleep);
            } else if(code == RECORD_DIAPER.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_diaper);
            } else if(code == RECORD_BOTTLE.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_bottle);
            } else if(code == RECORD_BATH.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_bath);
            } else if(code == RECORD_PUMPING.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_pumping);
            } else if(code == RECORD_SOLID.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_solid);
            } else if(code == RECORD_MOOD.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_mood);
            } else if(code == RECORD_PROCEDURE.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_procedure);
            } else if(code == RECORD_HEALTH.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_health);
            } else if(code == RECORD_TEMPERATURE.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_temperature);
            } else if(code == RECORD_MEDICINE.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_medicine);
            } else if(code == RECORD_VACCINE.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_vaccine);
            } else if(code == RECORD_DOCTOR_VISIT.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_doctor_visit);
            } else if(code == RECORD_MILESTONE.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_milestone);
            } else if(code == RECORD_POOL.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_pool);
            } else if(code == RECORD_EVENT.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_event);
            } else if(code == RECORD_NOTE.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_note);
            } else if(code == RECORD_WALK.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_walk);
            } else if(code == RECORD_EDU.code) {
                return context.getResources().getDrawable(R.drawable.ic_record_edu);
            } else if(code == RECORD_INVALID.code) {
                return context.getResources().getDrawable(R.mipmap.ic_launcher);
            } else {
                return context.getResources().getDrawable(R.mipmap.ic_launcher);
            }
        }

        /**
         * Returns an id rather than a string, so it can be compared with the ids in recordNames
         * and tagRecordNames without a Context. toRecordType is its inverse, and the app_name id
         * that marks RECORD_INVALID maps back to RECORD_INVALID there.
         */
        public int getNameResId () {
            int nameResId = R.string.app_name;
            if(code == RECORD_WEIGHT.code) {
                nameResId = R.string.record_weight;
            } else if(code == RECORD_HEIGHT.code) {
                nameResId = R.string.record_height;
            } else if(code == RECORD_CHEST_SIZE.code) {
                nameResId = R.string.record_chest_size;
            } else if(code == RECORD_HEAD_SIZE.code) {
                nameResId = R.string.record_head_size;
            } else if(code == RECORD_NURSING.code) {
                nameResId = R.string.record_nursing;
            } else if(code == RECORD_ACTIVITY.code) {
                nameResId = R.string.record_activity;
            } else if(code == RECORD_SLEEP.code) {
                nameResId = R.string.record_sleep;
            } else if(code == RECORD_DIAPER.code) {
                nameResId = R.string.record_diaper;
            } else if(code == RECORD_BOTTLE.code) {
                nameResId = R.string.record_bottle;
            } else if(code == RECORD_BATH.code) {
                nameResId = R.string.record_bath;
            } else if(code == RECORD_PUMPING.code) {
                nameResId = R.string.record_pumping;
            } else if(code == RECORD_SOLID.code) {
                nameResId = R.string.record_solid;
            } else if(code == RECORD_MOOD.code) {
                nameResId = R.string.record_mood;
            } else if(code == RECORD_PROCEDURE.code) {
                nameResId = R.string.record_procedure;
            } else if(code == RECORD_HEALTH.code) {
                nameResId = R.string.record_health;
            } else if(code == RECORD_TEMPERATURE.code) {
                nameResId = R.string.record_temperature;
            } else if(code == RECORD_MEDICINE.code) {
                nameResId = R.string.record_medicine;
            } else if(code == RECORD_VACCINE.code) {
                nameResId = R.string.record_vaccine;
            } else if(code == RECORD_DOCTOR_VISIT.code) {
                nameResId = R.string.record_doctor_visit;
            } else if(code == RECORD_MILESTONE.code) {
                nameResId = R.string.record_milestone;
            } else if(code == RECORD_POOL.code) {
                nameResId = R.string.record_pool;
            } else if(code == RECORD_EVENT.code) {
                nameResId = R.string.record_event;
            } else if(code == RECORD_NOTE.code) {
                nameResId = R.string.record_note;
            } else if(code == RECORD_WALK.code) {
                nameResId = R.string.record_walk;
            } else if(code == RECORD_EDU.code) {
                nameResId = R.string.record_edu;
            } else if(code == RECORD_INVALID.code) {
                nameResId = R.string.app_name;
            }

            return nameResId;
        }

        /**
         * Returns a two-element prefix pair for the twelve taggable types and null for every other
         * type, so callers must check for null. The first prefix is the stem of the record_*_tag_N
         * string names that tagValueName switches on, for example record_diaper_tag_ for
         * record_diaper_tag_1 to record_diaper_tag_3.
         */
        public String [] getTagKeys() {
            String [] keys = null;
            if(code == RECORD_DIAPER.code) {
                keys = new String[]{"record_diaper_tag_", "RECORD_TAG_DIAPER_"};
            } else if(code == RECORD_ACTIVITY.code) {
                keys = new String[]{"record_activity_tag_", "RECORD_TAG_ACTIVITY_"};
            } else if(code == RECORD_MOOD.code) {
                keys = new String[]{"record_mood_tag_", "RECORD_TAG_MOOD_"};
            } else if(code == RECORD_MEDICINE.code) {
                keys = new String[]{"record_medicine_tag_", "RECORD_TAG_MEDICINE_"};
            } else if(code == RECORD_PROCEDURE.code) {
                keys = new String[]{"record_procedure_tag_", "RECORD_TAG_PROCEDURE_"};
            } else if(code == RECORD_VACCINE.code) {
                keys = new String[]{"record_vaccine_tag_", "RECORD_TAG_VACCINE_"};
            } else if(code == RECORD_DOCTOR_VISIT.code) {
                keys = new String[]{"record_doctor_visit_tag_", "RECORD_TAG_DOCTOR_"};
            } else if(code == RECORD_BOTTLE.code) {
                keys = new String[]{"record_bottle_tag_", "RECORD_TAG_BOTTLE_"};
            } else if(code == RECORD_SOLID.code) {
                keys = new String[]{"record_solid_tag_", "RECORD_TAG_SOLID_"};
            } else if(code == RECORD_HEALTH.code) {
                keys = new String[]{"record_health_tag_", "RECORD_TAG_HEALTH_"};
            } else if(code == RECORD_MILESTONE.code) {
                keys = new String[]{"record_milestone_tag_", "RECORD_TAG_MILESTONE_"};
            } else if(code == RECORD_EDU.code) {
                keys = new String[]{"record_edu_tag_", "RECORD_TAG_EDU_"};
            }

            return keys;
        }
    }

    /**
     * Codes run from 0 to 8 with NOT_SET at 2, so the code order differs from the order of
     * bloodTypeNames below. bloodTypeFromCode and getLabel send any unknown code to NOT_SET.
     */
    public enum BloodType {
        ABIV_NEGATIVE(0),
        ABIV_POSITIVE(1),
        NOT_SET(2),
        OI_NEGATIVE(3),
        OI_POSITIVE(4),
        AII_NEGATIVE(5),
        AII_POSITIVE(6),
        BII_NEGATIVE(7),
        BII_POSITIVE(8);

        int code = 0;
        BloodType(int code) {
            this.code = code;
        }
        public int getCode() {
            return this.code;
        }
        public String getLabel(Context context) {
            if(code == ABIV_NEGATIVE.code) {
                return context.getResources().getString(R.string.blood_type_ABIV_negative);
            } else if(code == ABIV_POSITIVE.code) {
                return context.getResources().getString(R.string.blood_type_ABIV_positive);
            } else if(code == NOT_SET.code) {
                return context.getResources().getString(R.string.not_set_yet);
            } else if(code == OI_NEGATIVE.code) {
                return context.getResources().getString(R.string.blood_type_OI_negative);
            } else if(code == OI_POSITIVE.code) {
                return context.getResources().getString(R.string.blood_type_OI_positive);
            } else if(code == AII_NEGATIVE.code) {
                return context.getResources().getString(R.string.blood_type_AII_negative);
            } else if(code == AII_POSITIVE.code) {
                return context.getResources().getString(R.string.blood_type_AII_positive);
            } else if(code == BII_NEGATIVE.code) {
                return context.getResources().getString(R.string.blood_type_BII_negative);
            } else if(code == BII_POSITIVE.code) {
                return context.getResources().getString(R.string.blood_type_BII_positive);
            } else {
                return context.getResources().getString(R.string.not_set_yet);
            }
        }
    }

    /**
     * Picker order of blood type labels, with NOT_SET first. An index into this array is not a
     * BloodType code: index 7 holds blood_type_ABIV_negative, which bloodTypeFromResId turns into
     * ABIV_NEGATIVE with code 0. Always convert through the resource id.
     */
    public static final int[] bloodTypeNames = {
            R.string.not_set_yet,
            R.string.blood_type_OI_negative,
            R.string.blood_type_OI_positive,
            R.string.blood_type_AII_negative,
            R.string.blood_type_AII_positive,
            R.string.blood_type_BII_negative,
            R.string.blood_type_BII_positive,
            R.string.blood_type_ABIV_negative,
            R.string.blood_type_ABIV_positive
    };


    /**
     * Inverse of getBloodTypeResId. Any id not listed in bloodTypeNames, including 0, gives
     * NOT_SET.
     */
    public static BloodType bloodTypeFromResId(int resId) {
        if (resId == R.string.not_set_yet) {
            return BloodType.NOT_SET;
        } else if (resId == R.string.blood_type_OI_negative) {
            return BloodType.OI_NEGATIVE;
        } else if (resId == R.string.blood_type_OI_positive) {
            return BloodType.OI_POSITIVE;
        } else if (resId == R.string.blood_type_AII_negative) {
            return BloodType.AII_NEGATIVE;
        } else if (resId == R.string.blood_type_AII_positive) {
            return BloodType.AII_POSITIVE;
        } else if (resId == R.string.blood_type_BII_negative) {
            return BloodType.BII_NEGATIVE;
        } else if (resId == R.string.blood_type_BII_positive) {
            return BloodType.BII_POSITIVE;
        } else if (resId == R.string.blood_type_ABIV_negative) {
            return BloodType.ABIV_NEGATIVE;
        } else if (resId == R.string.blood_type_ABIV_positive) {
            return BloodType.ABIV_POSITIVE;
        } else {
            return BloodType.NOT_SET;
        }
    }

    /**
     * Compares the argument against each constant's code explicitly. An unknown code such as 9 or
     * -1 gives NOT_SET, so a stored value never produces null.
     */
    public static BloodType bloodTypeFromCode(int code) {
        if (code == BloodType.NOT_SET.getCode()) {
            return BloodType.NOT_SET;
        } else if (code == BloodType.OI_NEGATIVE.getCode()) {
            return BloodType.OI_NEGATIVE;
        } else if (code == BloodType.OI_POSITIVE.getCode()) {
            return BloodType.OI_POSITIVE;
        } else if (code == BloodType.AII_NEGATIVE.getCode()) {
            return BloodType.AII_NEGATIVE;
        } else if (code == BloodType.AII_POSITIVE.getCode()) {
            return BloodType.AII_POSITIVE;
        } else if (code == BloodType.BII_NEGATIVE.getCode()) {
            return BloodType.BII_NEGATIVE;
        } else if (code == BloodType.BII_POSITIVE.getCode()) {
            return BloodType.BII_POSITIVE;
        } else if (code == BloodType.ABIV_NEGATIVE.getCode()) {
            return BloodType.ABIV_NEGATIVE;
        } else if (code == BloodType.ABIV_POSITIVE.getCode()) {
            return BloodType.ABIV_POSITIVE;
        } else {
            return BloodType.NOT_SET;
        }
    }

    /**
     * A null argument returns not_set_yet before the switch, which would otherwise throw on a null
     * enum.
     */
    public static int getBloodTypeResId(BloodType bloodType) {
        int resId = R.string.not_set_yet;
        if (bloodType == null) return resId;
        switch (bloodType) {
            case NOT_SET:
                resId = R.string.not_set_yet;
                break;
            case OI_NEGATIVE:
                resId = R.string.blood_type_OI_negative;
                break;
            case OI_POSITIVE:
                resId = R.string.blood_type_OI_positive;
                break;
            case AII_NEGATIVE:
                resId = R.string.blood_type_AII_negative;
                break;
            case AII_POSITIVE:
                resId = R.string.blood_type_AII_positive;
                break;
            case BII_NEGATIVE:
                resId = R.string.blood_type_BII_negative;
                break;
            case BII_POSITIVE:
                resId = R.string.blood_type_BII_positive;
                break;
            case ABIV_NEGATIVE:
                resId = R.string.blood_type_ABIV_negative;
                break;
            case ABIV_POSITIVE:
                resId = R.string.blood_type_ABIV_positive;
                break;
            default:
                break;
        }

        return resId;
    }

    /**
     * Matches the text shown in a picker back to its resource id. It loads each label in
     * bloodTypeNames for the given Context's locale and compares it exactly, case included.
     * bloodType must be non-null, because String.compareTo throws on null; text that matches no
     * label gives not_set_yet.
     */
    public static int findBloodTypeResId(Context context, String bloodType) {

        for (int i = 0; i < RecordUtils.bloodTypeNames.length; i++) {
            int nameResId = RecordUtils.bloodTypeNames[i];
            String name = context.getResources().getString(nameResId);
            if (name.compareTo(bloodType) == 0) return nameResId;
        }

        return R.string.not_set_yet;
    }

    /**
     * Performs the same exact-text match over recordNames. The fallback app_name is the id that
     * toRecordType turns into RECORD_INVALID, so unknown text passed through this method and then
     * toRecordType yields RECORD_INVALID. recordName must be non-null.
     */
    public static int findRecordResId(Context context, String recordName) {

        for (int i = 0; i < RecordUtils.recordNames.length; i++) {
            int nameResId = RecordUtils.recordNames[i];
            String name = context.getResources().getString(nameResId);
            if (recordName.compareTo(name) == 0) return nameResId;
        }

        return R.string.app_name;
    }

    // Icon of the record whose localized name matches, launcher icon when none does
    public static int findRecordIconResId(Context context, String recordName) {

        // recordIcons is indexed with the position found in recordNames, so the two arrays must
        // keep the same length and order. Index 0 is nursing in both, and index 12 is walk in
        // both.
        for (int i = 0; i < RecordUtils.recordNames.length; i++) {
            String name = context.getResources().getString(RecordUtils.recordNames[i]);
            if (recordName.compareTo(name) == 0) return RecordUtils.recordIcons[i];
        }

        return R.mipmap.ic_launcher;
    }

    /**
     * Inverse of RecordType.getNameResId: each of the 25 record_* string ids gives its type. Any
     * other id, app_name included, gives RECORD_INVALID.
     */
    public static RecordType toRecordType(int resId) {
        if (resId == R.string.record_weight) return RecordType.RECORD_WEIGHT;
        if (resId == R.string.record_height) return RecordType.RECORD_HEIGHT;
        if (resId == R.string.record_chest_size) return RecordType.RECORD_CHEST_SIZE;
        if (resId == R.string.record_head_size) return RecordType.RECORD_HEAD_SIZE;
        if (resId == R.string.record_nursing) return RecordType.RECORD_NURSING;
        if (resId == R.string.record_activity) return RecordType.RECORD_ACTIVITY;
        if (resId == R.string.record_sleep) return RecordType.RECORD_SLEEP;
        if (resId == R.string.record_diaper) return RecordType.RECORD_DIAPER;
        if (resId == R.string.record_bottle) return RecordType.RECORD_BOTTLE;
        if (resId == R.string.record_bath) return RecordType.RECORD_BATH;
        if (resId == R.string.record_pumping) return RecordType.RECORD_PUMPING;
        if (resId == R.string.record_solid) return RecordType.RECORD_SOLID;
        if (resId == R.string.record_mood) return RecordType.RECORD_MOOD;
        if (resId == R.string.record_procedure) return RecordType.RECORD_PROCEDURE;
        if (resId == R.string.record_health) return RecordType.RECORD_HEALTH;
        if (resId == R.string.record_temperature) return RecordType.RECORD_TEMPERATURE;
        if (resId == R.string.record_medicine) return RecordType.RECORD_MEDICINE;
        if (resId == R.string.record_vaccine) return RecordType.RECORD_VACCINE;
        if (resId == R.string.record_doctor_visit) return RecordType.RECORD_DOCTOR_VISIT;
        if (resId == R.string.record_milestone) return RecordType.RECORD_MILESTONE;
        if (resId == R.string.record_pool) return RecordType.RECORD_POOL;
        if (resId == R.string.record_event) return RecordType.RECORD_EVENT;
        if (resId == R.string.record_note) return RecordType.RECORD_NOTE;
        if (resId == R.string.record_walk) return RecordUtils.RecordType.RECORD_WALK;
        if (resId == R.string.record_edu) return RecordUtils.RecordType.RECORD_EDU;

        return RecordType.RECORD_INVALID;
    }

    /**
     * Searches values() for the matching code. -1 finds RECORD_INVALID itself, and any code
     * outside -1 to 24 falls back to it too, so the result is never null.
     */
    public static RecordType recordTypeFromCode(int code) {
        for (RecordType recordType : RecordType.values()) {
            if (recordType.getCode() == code) return recordType;
        }

        return RecordType.RECORD_INVALID;
    }

    /**
     * Drawable ids parallel to recordNames: 25 entries, one for each record type other than
     * RECORD_INVALID, each appearing once. A new type needs its icon inserted here at the same
     * index as its name.
     */
    public static final int[] recordIcons = {
            R.drawable.ic_record_nursing,
            R.drawable.ic_record_bottle,
            R.drawable.ic_record_diaper,
            R.drawable.ic_record_sleep,
            R.drawable.ic_record_activity,
            R.drawable.ic_record_solid,
            R.drawable.ic_record_bath,
            R.drawable.ic_record_pumping,
            R.drawable.ic_record_weight,
            R.drawable.ic_record_height,
            R.drawable.ic_record_chest_size,
            R.drawable.ic_record_head_size,
            R.drawable.ic_record_walk,
            R.drawable.ic_record_mood,
            R.drawable.ic_record_procedure,
            R.drawable.ic_record_health,
            R.drawable.ic_record_temperature,
            R.drawable.ic_record_medicine,
            R.drawable.ic_record_vaccine,
            R.drawable.ic_record_doctor_visit,
            R.drawable.ic_record_milestone,
            R.drawable.ic_record_pool,
            R.drawable.ic_record_edu,
            R.drawable.ic_record_event,
            R.drawable.ic_record_note
    };
    /**
     * String ids of all 25 record types, in the order used by findRecordResId and
     * findRecordIconResId. The position links each name to its icon in recordIcons.
     */
    public static final int[] recordNames = {
            R.string.record_nursing,
            R.string.record_bottle,
            R.string.record_diaper,
            R.string.record_sleep,
            R.string.record_activity,
            R.string.record_solid,
            R.string.record_bath,
            R.string.record_pumping,
            R.string.record_weight,
            R.string.record_height,
            R.string.record_chest_size,
            R.string.record_head_size,
            R.string.record_walk,
            R.string.record_mood,
            R.string.record_procedure,
            R.string.record_health,
            R.string.record_temperature,
            R.string.record_medicine,
            R.string.record_vaccine,
            R.string.record_doctor_visit,
            R.string.record_milestone,
            R.string.record_pool,
            R.string.record_edu,
            R.string.record_event,
            R.string.record_note
    };
    /**
     * Names of the twelve types for which getTagKeys returns prefixes and BabyRecord sets
     * isTaggable. The last entry calls RECORD_EDU.getNameResId() during class initialization,
     * which yields record_edu, the id used directly elsewhere.
     */
    public static final int[] tagRecordNames = {
            R.string.record_diaper,
            R.string.record_bottle,
            R.string.record_activity,
            R.string.record_milestone,
            R.string.record_solid,
            R.string.record_mood,
            R.string.record_procedure,
            R.string.record_health,
            R.string.record_medicine,
            R.string.record_vaccine,
            R.string.record_doctor_visit,
            RecordUtils.RecordType.RECORD_EDU.getNameResId()
    };
    /**
     * Every category except INVALID, in ascending group order from 1 to 8.
     */
    public static final RecordCategory[] recordCategories = {
            RecordCategory.FOOD,
            RecordCategory.DAILY_CARE,
            RecordCategory.ACTIVITY,
            RecordCategory.DAILY_MEASURE,
            RecordCategory.HEALTH_FOCUS,
            RecordCategory.MILESTONE,
            RecordCategory.EDU,
            RecordCategory.OTHERS
    };
    /**
     * Role labels in the same order as the checks in roleStringFromResId.
     */
    public static final int[] roleTypeNames = {
            R.string.role_type_mother,
            R.string.role_type_father,
            R.string.role_type_paternal_mother,
            R.string.role_type_paternal_father,
            R.string.role_type_maternal_mother,
            R.string.role_type_maternal_father,
            R.string.role_type_keeper,
            R.string.role_type_other
    };

    /**
     * Copies the decor view's drawing cache and crops off everything above the visible window
     * frame, taking frame.top as the bar height. With a top of 72 on a 1080 by 2340 display, the
     * bitmap is 1080 by 2268, starting at row 72. Any exception gives null, for example a crop
     * region that does not fit inside the cached bitmap.
     */
    public static Bitmap captureScreenshot(Activity activity) {
        View view = null;
        try {
            view = activity.getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Rect frame = new Rect();
            view.getWindowVisibleDisplayFrame(frame);

            int notificationBarHeight = frame.top;
            WindowManager windowManager = activity.getWindowManager();
            DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            int screenWidth = outMetrics.widthPixels;
            int screenHeight = outMetrics.heightPixels;
            Bitmap savebmp = Bitmap.createBitmap(view.getDrawingCache(), 0, notificationBarHeight,screenWidth,screenHeight - notificationBarHeight);
            // The cache is released and disabled on both the success path and the catch path, so
            // the view does not keep the extra bitmap after the copy is taken.
            view.destroyDrawingCache();
            view.setDrawingCacheEnabled(false);
            return savebmp;
        }catch (Exception e) {
            if (view != null) {
                view.destroyDrawingCache();
                view.setDrawingCacheEnabled(false);
            }
            return null;
        }
    }



    /**
     * The seed is a constant and nameUUIDFromBytes is deterministic, so every call returns the
     * same 32-character id. It is built the same way as randomId and hashId.
     */
    public static String generateTempBabyId() {
        String seed = "TempBabyId";

        UUID uuid = UUID.nameUUIDFromBytes(seed.getBytes());
        // Long.toHexString drops leading zeros, so the low half can be shorter than 16 digits.
        // Zeros are appended on the right until it reaches 16, the high half follows, and the
        // total is padded on the right to 32 characters.
        String lHex = Long.toHexString(uuid.getLeastSignificantBits());
        while(lHex.length() < 16) lHex += "0";
        String mHex = Long.toHexString(uuid.getMostSignificantBits());
        String mlHex = lHex + mHex;
        while(mlHex.length() < 32) mlHex += "0";
        return (mlHex.toUpperCase());
    }

    /**
     * Maps a localized record name back to the name id of one of the twelve taggable types by
     * exact comparison. Text that matches none of them gives record_solid rather than an invalid
     * marker. tag must be non-null.
     */
    public static int tagToRecordResId(Context ctx, String tag) {
        if(tag.compareTo(ctx.getResources().getString(R.string.record_diaper)) == 0) {
            return R.string.record_diaper;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_mood)) == 0) {
            return R.string.record_mood;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_medicine)) == 0) {
            return R.string.record_medicine;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_procedure)) == 0) {
            return R.string.record_procedure;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_vaccine)) == 0) {
            return R.string.record_vaccine;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_doctor_visit)) == 0) {
            return R.string.record_doctor_visit;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_bottle)) == 0) {
            return R.string.record_bottle;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_solid)) == 0) {
            return R.string.record_solid;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_activity)) == 0) {
            return R.string.record_activity;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_health)) == 0) {
            return R.string.record_health;
        } else if(tag.compareTo(ctx.getResources().getString(R.string.record_milestone)) == 0) {
            return R.string.record_milestone;
        } else if (tag.compareTo(ctx.getResources().getString(R.string.record_edu)) == 0) {
            return RecordUtils.RecordType.RECORD_EDU.getNameResId();
        } else {
            return R.string.record_solid;
        }
    }

    /**
     * Groups all 25 record types into eight categories, with every type other than RECORD_INVALID
     * appearing in exactly one array. This is why categoryOf returns INVALID only for
     * RECORD_INVALID or null. The group number is what getLabel switches on and what SummaryItem
     * sorts by.
     */
    public enum RecordCategory {
        INVALID(null, 0),
        FOOD(new RecordType[] {
                RecordType.RECORD_NURSING,
                RecordType.RECORD_SOLID,
                RecordType.RECORD_BOTTLE,
                RecordType.RECORD_PUMPING
        }, 1),
        DAILY_CARE(new RecordType[] {
                RecordType.RECORD_DIAPER,
                RecordType.RECORD_BATH
        }, 2),
        ACTIVITY(new RecordType[] {
                RecordType.RECORD_SLEEP,
                RecordType.RECORD_ACTIVITY,
                RecordType.RECORD_POOL,
                RecordUtils.RecordType.RECORD_WALK,
                RecordUtils.RecordType.RECORD_MOOD
        }, 3),
        DAILY_MEASURE(new RecordType[]{
                RecordType.RECORD_WEIGHT,
                RecordType.RECORD_HEIGHT,
                RecordType.RECORD_HEAD_SIZE,
                RecordType.RECORD_CHEST_SIZE
        }, 4),
        HEALTH_FOCUS(new RecordType[] {
                RecordUtils.RecordType.RECORD_PROCEDURE,
                RecordUtils.RecordType.RECORD_HEALTH,
                RecordUtils.RecordType.RECORD_TEMPERATURE,
                RecordUtils.RecordType.RECORD_MEDICINE,
                RecordUtils.RecordType.RECORD_VACCINE,
                RecordUtils.RecordType.RECORD_DOCTOR_VISIT
        }, 5),
        MILESTONE(new RecordType[]{RecordType.RECORD_MILESTONE}, 6),
        EDU(new RecordType[]{RecordType.RECORD_EDU}, 7),
        OTHERS(new RecordType[] {
                RecordType.RECORD_EVENT,
                RecordType.RECORD_NOTE
        }, 8);
        /**
         * INVALID keeps this field null, and categoryOf skips it explicitly.
         */
        RecordType[] recordTypes = null;
        int group = 0;
        RecordCategory(RecordType[] recordTypes, int group) {
            this.recordTypes = recordTypes;
            this.group = group;
        }
        public int getGroup() {
            return this.group;
        }
        /**
         * Switches on the group number rather than on the constant. Group 0 (INVALID) falls to the
         * default and shows not_set_yet.
         */
        public String getLabel(Context context) {
            int grp = getGroup();
            switch (grp) {
                case 1:
                    return context.getResources().getString(R.string.record_parent_food);
                case 2:
                    return context.getResources().getString(R.string.record_parent_daily_care);
                case 3:
                    return context.getResources().getString(R.string.record_parent_activities);
                case 4:
                    return context.getResources().getString(R.string.record_parent_daily_measurement);
                case 5:
                    return context.getResources().getString(R.string.record_parent_health_summary);
                case 6:
                    return context.getResources().getString(R.string.record_parent_milestone);
                case 7:
                    return context.getResources().getString(R.string.record_parent_edu);
                case 8:
                    return context.getResources().getString(R.string.record_parent_other);
                default:
                    return context.getResources().getString(R.string.not_set_yet);
            }
        }

        /**
         * Returns the enum's own array, not a copy, so a caller that writes into it changes the
         * category for every later lookup.
         */
        public RecordType[] getRecordTypes() {
            return this.recordTypes;
        }
    }

    /**
     * Linear search over all categories and their arrays; with 25 types in total this is at most
     * 25 comparisons. Identity comparison is enough because enum constants are singletons.
     */
    public static RecordCategory categoryOf(RecordType recordType) {
        for (RecordCategory category : RecordCategory.values()) {
            if (category.recordTypes == null) continue;
            for (RecordType rt : category.recordTypes) {
                if (recordType == rt) return category;
            }
        }

        return RecordCategory.INVALID;
    }



    /**
     * Divides by scaledDensity, which includes the user's font scale, then adds 0.5 before
     * truncating, so positive values round half up. For example, 45 px at a scale of 3.0 gives
     * 15.5, which becomes 15.
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Multiplies by density, without font scaling, and rounds the same way: 10 dp at a density of
     * 2.75 gives 27.5, plus 0.5 is 28.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    // Deletes photo attachments of the current baby that are at least 60 days old
    public static void cleanupOldPhotos() {
        // -1 is the default when no current baby id has been stored. In that case no thread is
        // started.
        String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        if(babyId.equals("-1")) {
            return;
        }
        // The scan runs on a new background thread and this method returns immediately, so callers
        // get no signal when it finishes.
        new Thread() {
            @Override
            public void run() {
                List<RecordUtils.BabyRecord> records = new ArrayList<>();
                // When the cache is not ready, the list stays empty and the thread ends without
                // deleting anything.
                if(AppMain.getInstance().isCacheReady()) {
                    records = AppMain.getInstance().getCacheManager().listRecords(babyId);
                }

                long cTime = System.currentTimeMillis();
                for(RecordUtils.BabyRecord r : records) {
                    String recordId = r.recordId;
                    for(Map.Entry<PhotoAttachment, Long> entry : r.photoAttachments.entrySet()) {
                        RecordUtils.PhotoAttachment p = entry.getKey();
                        long aTime = entry.getValue();
                        // A time of -1 marks an attachment without a usable time, so that
                        // attachment is never deleted.
                        if(aTime == -1) {
                            continue;
                        } else {
                            // Both times are turned into whole days since the epoch by integer
                            // division, so the age counts UTC day boundaries crossed rather than
                            // 24-hour periods. For example, a photo on day 19000 is removed once
                            // the current day number reaches 19060.
                            if((cTime / (24L * 60L * 60L * 1000L) - aTime / (24L * 60L * 60L * 1000L)) >= 60L) {
                                try {
                                    // The file is removed before the database row, and the return
                                    // value of delete is not checked. Any exception skips only
                                    // this attachment, and the loop goes on with the rest.
                                    File photoFile = new File(p.filePath);
                                    photoFile.delete();

                                    // Delete in db
                                    if(AppMain.getInstance().isCacheReady()) {
                                        AppMain.getInstance().getCacheManager().deletePhotoAttachment(recordId, p.photoId);
                                    }
                                } catch(Exception e) {
                                    // Ignore
                                }
                            }
                        }
                    }
                }

                super.run();
            }
        }.start();
    }

    /**
     * Width of the default display from the Activity's window manager, in pixels.
     */
    public static int getScreenWidth(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        return display.getWidth();

    }

    /**
     * On API 13 and later getSize fills a Point; older devices use getHeight. Both give pixels.
     */
    public static int getScreenHeight(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        int screenHeight;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
        } else {
            screenHeight = display.getHeight();
        }

        return screenHeight;
    }

    /**
     * Reads versionName from the PackageManager for this package. A null or empty name and any
     * lookup exception all give an empty string, never null.
     */
    public static String getAppVersionName(Context ctx) {
        String verName = "";
        try {
            verName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            if (!TextUtils.isEmpty(verName) && verName.length() > 0) return verName;
            else verName = "";
        } catch (Exception e) {
            verName = "";
        }

        return verName;
    }

    /**
     * Sets day 1 of the month and rolls DAY_OF_MONTH back by one. roll wraps within the month
     * without changing it, so the result is the month's last day: 29 for February in a leap year,
     * 31 for December. Calendar is lenient by default, so a month of -1 is read as December of the
     * previous year and gives 31; formatAgeBetween relies on this when the current month is
     * January.
     */
    public static int getDaysInMonth(int year, int zeroBasedMonth) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, zeroBasedMonth);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.roll(Calendar.DAY_OF_MONTH, -1);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    // Counts non-overlapping occurrences of pattern in text
    public static int countOccurrences(String text, String pattern) {
        int count = 0;
        // Walks the text by cutting it down: after a match it drops the whole pattern, otherwise a
        // single character. For example, "aaaa" with "aa" counts 2, not 3. A null text returns 0,
        // and pattern must be non-null.
        while (text != null && text.length() >= pattern.length()) {
            if (text.indexOf(pattern) == 0) {
                count++;
                text = text.substring(pattern.length());
                continue;
            }
            text = text.substring(1);
        }
        return count;
    }

    /**
     * Calculation of month span.
     */
    public static int monthsBetween(long startTime, long endTime) {
        // Counts calendar month boundaries and ignores the day of the month, so the last day of
        // one month to the first day of the next counts as 1. Across years it adds the months left
        // in the start year, 12 for each full year between, and the end month. For example, month
        // 11 of one year to month 2 of the next gives 12-11+0+2=3.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(endTime);

        int yearStart = cal.get(Calendar.YEAR);
        int monthStart = cal.get(Calendar.MONTH) + 1;
        int yearEnd = cal2.get(Calendar.YEAR);
        int monthEnd = cal2.get(Calendar.MONTH) + 1;

        // An end in an earlier year gives 0, but an earlier month in the same year gives a
        // negative count through the branch below.
        if (yearEnd > yearStart) {
            return 12 - monthStart + (yearEnd - yearStart-1)*12 + monthEnd;
        } else if (yearEnd == yearStart) {
            return monthEnd - monthStart;
        } else {
            return 0;
        }
    }


    /**
     * Only the five fixed repeat labels map to their types. Any other id, the custom label
     * included, gives EVERY_CUSTOM_TIME_HOUR.
     */
    public static RepeatType repeatFromResId(int repeatResId) {
        if (repeatResId == R.string.reminders_repeat_never) return RepeatType.NEVER;
        if (repeatResId == R.string.reminders_repeat_every_day) return RepeatType.EVERY_DAY;
        if (repeatResId == R.string.reminders_repeat_every_week) return RepeatType.EVERY_WEEK;
        if (repeatResId == R.string.reminders_repeat_every_month) return RepeatType.EVERY_MONTH;
        if (repeatResId == R.string.reminders_repeat_every_year) return RepeatType.EVERY_YEAR;

        return RepeatType.EVERY_CUSTOM_TIME_HOUR;
    }

    /**
     * Any code other than 0 or 1 gives MALE.
     */
    public static Gender genderFromCode(int gender) {
        if (gender == Gender.MALE.getCode()) return Gender.MALE;
        if (gender == Gender.FEMALE.getCode()) return Gender.FEMALE;

        return Gender.MALE;
    }

    /**
     * Defaults describe an unsaved profile: empty strings, FEMALE, NOT_SET, and a birth time equal
     * to the moment of construction. The seven-argument constructor leaves relation empty.
     */
    public static class Baby extends BaseModel implements Serializable {
        public String babyId = "";
        public String name = "";
        public String avatarPath = "";
        public Gender gender = Gender.FEMALE;
        public BloodType bloodType = BloodType.NOT_SET;
        public long birthTime = System.currentTimeMillis();
        public String note = "";
        public String relation = "";

        public Baby(String babyId, String name, String avatarPath, Gender gender, BloodType bloodType, long birthTime, String note) {
            this.babyId = babyId;
            this.name = name;
            this.avatarPath = avatarPath;
            this.gender = gender;
            this.bloodType = bloodType;
            this.birthTime = birthTime;
            this.note = note;
        }
        public Baby(String babyId) {
            this.babyId = babyId;
        }
        public Baby() {}
    }

    /**
     * id stays -1 until a caller assigns one.
     */
    public static class BaseModel implements Serializable {
        public long id = -1;
    }

    /**
     * Turns a role label id into a fixed English key that does not depend on the locale;
     * roleFromString reverses it. An unknown id gives "Mother".
     */
    public static String roleStringFromResId(int resId) {
        if (resId == R.string.role_type_mother) return "Mother";
        if (resId == R.string.role_type_father) return "Father";
        if (resId == R.string.role_type_paternal_mother) return "Paternal Mother";
        if (resId == R.string.role_type_paternal_father) return "Paternal Father";
        if (resId == R.string.role_type_maternal_mother) return "Maternal Mother";
        if (resId == R.string.role_type_maternal_father) return "Maternal Father";
        if (resId == R.string.role_type_keeper) return "Keeper";
        if (resId == R.string.role_type_other) return "Other";

        return "Mother";
    }

    /**
     * Makes an exact, case-sensitive match against the keys produced by roleStringFromResId. An
     * unknown key gives role_type_mother, and a null role throws.
     */
    public static int roleFromString(String role) {

        int resId = R.string.role_type_mother;

        if (role.equals("Mother")) resId = R.string.role_type_mother;
        else if (role.equals("Father")) resId = R.string.role_type_father;
        else if (role.equals("Paternal Mother")) resId = R.string.role_type_paternal_mother;
        else if (role.equals("Paternal Father")) resId = R.string.role_type_paternal_father;
        else if (role.equals("Maternal Mother")) resId = R.string.role_type_maternal_mother;
        else if (role.equals("Maternal Father")) resId = R.string.role_type_maternal_father;
        else if (role.equals("Keeper")) resId = R.string.role_type_keeper;
        else if (role.equals("Other")) resId = R.string.role_type_other;

        return resId;
    }

    public static int [] reportRecordNames = {
            R.string.report_baby_record_category,
            R.string.report_baby_record_type,
            R.string.report_baby_record_frequency,
            R.string.report_baby_record_value,
            R.string.report_baby_record_duration,
    };

    /**
     * Unlike the other models, this class does not extend BaseModel and keeps its own int id,
     * which is -1 by default.
     */
    public static class Guardian implements Serializable {
        public int id = -1;
        public String name = "";
        public String avatarPath = "";
        public String avatarUrl = "";
        public String nickname = "";
        public Gender gender = Gender.MALE;
        public long createdTime = System.currentTimeMillis();

        public Guardian(String name, String avatarPath, String avatarUrl, String nickname, Gender gender, long createdTime) {
            this.name = name;
            this.avatarPath = avatarPath;
            this.avatarUrl = avatarUrl;
            this.nickname = nickname;
            this.gender = gender;
            this.createdTime = createdTime;
        }

        public Guardian() {
        }
    }

    /**
     * title and description start as null, unlike the other string fields, so callers must check
     * them before use.
     */
    public static class Contact extends BaseModel implements Serializable {
        public String babyId = "";
        public String allergyId = "";
        public String title = null;
        public String description = null;

        public Contact(String babyId, String allergyId, String title, String description) {
            this.babyId = babyId;
            this.allergyId = allergyId;
            this.title = title;
            this.description = description;
        }

        public Contact() {
        }
    }

    public static class ContactDetail extends BaseModel implements Serializable {
        public String name = "";
        public String phone = "";
        public String email = null;
        public String address = null;
        public String company = null;
        public String job = null;
        public String website = null;

        public ContactDetail(String name, String phone, String email, String address, String company, String job, String website) {
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.address = address;
            this.company = company;
            this.job = job;
            this.website = website;
        }

        public ContactDetail() {
        }
    }


    /**
     * Codes are negative, from -1 to -6. Repeat stores either one of the first five codes or a
     * custom number of hours in the same long field.
     */
    public enum RepeatType {

        NEVER(-1),
        EVERY_DAY(-2),
        EVERY_WEEK(-3),
        EVERY_MONTH(-4),
        EVERY_YEAR(-5),
        EVERY_CUSTOM_TIME_HOUR(-6)
        ;
        int code = -1;

        public int getCode() {
            return code;
        }

        RepeatType(int code) {
            this.code = code;
        }

        /**
         * NEVER and any unmatched code share the last branch and show reminders_repeat_never.
         */
        public String getLabel(Context ctx) {
            if (code == EVERY_DAY.code) {
                return ctx.getResources().getString(R.string.reminders_repeat_every_day);
            } else if (code == EVERY_WEEK.code) {
                return ctx.getResources().getString(R.string.reminders_repeat_every_week);
            } else if (code == EVERY_MONTH.code) {
                return ctx.getResources().getString(R.string.reminders_repeat_every_month);
            } else if (code == EVERY_YEAR.code) {
                return ctx.getResources().getString(R.string.reminders_repeat_every_year);
            } else if (code == EVERY_CUSTOM_TIME_HOUR.code) {
                return ctx.getResources().getString(R.string.reminders_repeat_every_custom);
            } else {
                return ctx.getResources().getString(R.string.reminders_repeat_never);
            }
        }
    }

    /**
     * interval and type stay in step because both the constructor and setInterval call updateType.
     * There is no setter for type alone.
     */
    public static class Repeat implements Serializable {
        private long interval;
        private RepeatType type;

        public Repeat(long interval) {
            this.interval = interval;
            updateType();
        }

        /**
         * Values from -1 to -5 select the fixed types. Every other value becomes
         * EVERY_CUSTOM_TIME_HOUR, including 0, positive hour counts and -6. For example, 36 means
         * every 36 hours, which formatRepeatInterval shows as 1 day and 12 hours.
         */
        private RepeatType updateType() {
            if (this.interval == RepeatType.NEVER.getCode()) {
                this.type = RepeatType.NEVER;
            } else if (this.interval == RepeatType.EVERY_DAY.getCode()) {
                this.type = RepeatType.EVERY_DAY;
            } else if (this.interval == RepeatType.EVERY_WEEK.getCode()) {
                this.type = RepeatType.EVERY_WEEK;
            } else if (this.interval == RepeatType.EVERY_MONTH.getCode()) {
                this.type = RepeatType.EVERY_MONTH;
            } else if (this.interval == RepeatType.EVERY_YEAR.getCode()) {
                this.type = RepeatType.EVERY_YEAR;
            } else {
                this.type = RepeatType.EVERY_CUSTOM_TIME_HOUR;
            }

            return this.type;
        }

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            this.interval = interval;
            updateType();
        }

        public RepeatType getType() {
            return type;
        }

        /**
         * Custom repeats are placed into the reminders_repeat_custom_fmt template with the day and
         * hour text from formatRepeatInterval. Fixed types use their own label.
         */
        public String describe(Context ctx, boolean compact) {
            if (this.type == RepeatType.EVERY_CUSTOM_TIME_HOUR) {
                return String.format(ctx.getResources().getString(R.string.reminders_repeat_custom_fmt), formatRepeatInterval(ctx, this, compact));
            } else {
                return type.getLabel(ctx);
            }
        }
    }

    /**
     * baseTime is the first occurrence in epoch milliseconds. repeat must be set before
     * nextOccurrence is called with a baseTime in the past.
     */
    public static class Reminder extends BaseModel implements Serializable {
        public String title = "";
        public String reminderId = "";
        public long baseTime;
        public Repeat repeat;
        public RecordUtils.RecordType recordType;
        public String remark = null;

        /**
         * Returns baseTime while it is not yet in the past. Otherwise it steps forward from
         * baseTime by the repeat period until it reaches now or later, and returns -1 for NEVER.
         * For example, a daily reminder based at 08:00 on Monday and checked at 09:15 on Wednesday
         * steps to Thursday at 08:00.
         */
        public long nextOccurrence() {
            // get now time
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTimeInMillis(System.currentTimeMillis());
            // reset time to minute(zero as second)
            int year = nowCalendar.get(Calendar.YEAR);
            int month = nowCalendar.get(Calendar.MONTH);
            int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
            int hour = nowCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = nowCalendar.get(Calendar.MINUTE);

            // Clearing the calendar and setting only the fields down to minutes drops seconds and
            // milliseconds, so a base time within the current minute still counts as upcoming.
            nowCalendar.clear();
            nowCalendar.set(year, month, day, hour, minute);
            long now = nowCalendar.getTimeInMillis();

            if (this.baseTime >= now) return this.baseTime;
            // A one-off reminder whose time has passed has no next time and gives -1.
            if (this.repeat.getType() == RepeatType.NEVER) return -1;

            Calendar baseCcalendar = Calendar.getInstance();
            baseCcalendar.clear();
            baseCcalendar.setTimeInMillis(this.baseTime);
            switch (this.repeat.getType()) {
                case EVERY_DAY: {
                    // Each loop runs once per elapsed period, so an old base time with a short
                    // period takes proportionally more steps.
                    while (baseCcalendar.getTimeInMillis() < now) {
                        baseCcalendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    break;
                }
                case EVERY_WEEK: {
                    while (baseCcalendar.getTimeInMillis() < now) {
                        baseCcalendar.add(Calendar.WEEK_OF_YEAR, 1);
                    }
                    break;
                }
                case EVERY_MONTH: {
                    // Calendar.add clamps to the last valid day, and later steps continue from the
                    // clamped day. A reminder on the 31st moves to the 30th in a 30-day month and
                    // keeps the earlier day after that.
                    while (baseCcalendar.getTimeInMillis() < now) {
                        baseCcalendar.add(Calendar.MONTH, 1);
                    }
                    break;
                }
                case EVERY_YEAR: {
                    while (baseCcalendar.getTimeInMillis() < now) {
                        baseCcalendar.add(Calendar.YEAR, 1);
                    }
                    break;
                }
                case EVERY_CUSTOM_TIME_HOUR: {
                    // For the custom type the interval counts hours and must be at least 1. A zero
                    // or negative step never reaches now, so it gives -1 as NEVER does.
                    int hours = (int) this.repeat.getInterval();
                    if (hours <= 0) return -1;
                    while (baseCcalendar.getTimeInMillis() < now) {
                        baseCcalendar.add(Calendar.HOUR_OF_DAY, hours);
                    }
                    break;
                }
                case NEVER:
                default:
                    break;
            }

            return baseCcalendar.getTimeInMillis();
        }
    }

    /**
     * An errCode of -1 gives the generic account_sync_fail_alert2 text. Other codes are looked up
     * by name as error_code_ followed by the code, so code 1002 needs a string named
     * error_code_1002. getIdentifier returns 0 for a missing name, getString then throws, and the
     * catch falls back to the same generic text.
     */
    public static String getErrorMessage(int errCode) {
        AppMain app = AppMain.getInstance();
        String packageName = app.getPackageName();
        Resources resources = app.getResources();

        String desc;

        if (errCode == -1) {
            desc = resources.getString(R.string.account_sync_fail_alert2);
        } else {
            try {
                desc = resources.getString(resources.getIdentifier("error_code_" + errCode,
                        "string",
                        packageName
                ));
            } catch (Exception e) {
                desc = resources.getString(R.string.account_sync_fail_alert2);
            }
        }

        return desc;
    }

    /**
     * Serves as the key of BabyRecord.photoAttachments, a TreeMap, so compareTo decides key
     * identity there. equals and hashCode are not overridden.
     */
    public static class PhotoAttachment extends BaseModel implements Serializable, Comparable {
        public String photoId = "";
        public String filePath;
        public String caption = "";

        /**
         * photoId stays empty with this constructor, so two such attachments differ only by
         * filePath.
         */
        public PhotoAttachment(String filePath) {
            this.filePath = filePath;
        }

        public PhotoAttachment() {
        }

        public int compareKey (PhotoAttachment another){
            // Orders by photoId, then by filePath, and returns 0 only when both match. As TreeMap keys,
            // two attachments fall into one entry only when both fields are equal. Both fields
            // must be non-null, or the comparison throws.
            int byId = this.photoId.compareTo(another.photoId);
            return byId != 0 ? byId : this.filePath.compareTo(another.filePath);
        }

        /**
         * Casts without a type check, so comparing with any other class throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            PhotoAttachment another = (PhotoAttachment) o;
            return compareKey(another);
        }
    }
    /**
     * category must be set, normally by assignCategory, before items are compared or sorted,
     * because compareCategory reads it without a null check.
     */
    public static class SummaryItem implements Comparable {
        public int rank = -1;
        public RecordType recordType;
        public float weight = -1;
        public RecordCategory category;
        public long timestamp = -1;
        public float minValue = -1;
        public float maxValue = -1;
        /**
         * Orders by descending group, so OTHERS (8) sorts before FOOD (1). Items in one group
         * compare equal, and a stable sort such as Collections.sort keeps their incoming order.
         */
        public int compareCategory(SummaryItem another) {
            int thisGrp = this.category.getGroup();
            int anotherGrp = another.category.getGroup();

            return thisGrp == anotherGrp ? 0 : thisGrp > anotherGrp ? -1 : 1;
        }

        public void assignCategory() {
            this.category = categoryOf(this.recordType);
        }

        @Override
        public int compareTo(Object o) {
            SummaryItem another = (SummaryItem) o;
            return compareCategory(another);
        }
    }

    /**
     * Turns resource ids into fixed English keys that do not change with the locale.
     */
    public static class RecordNames {
        /**
         * Covers the same 25 ids as toRecordType, each giving the type's name without the RECORD_
         * prefix. Any other id gives "INVALID".
         */
        public static String recordTypeName(int recordResId) {

            String typeName = "INVALID";

            if (recordResId == R.string.record_weight) typeName = "WEIGHT";
            else if (recordResId == R.string.record_height) typeName = "HEIGHT";
            else if (recordResId == R.string.record_chest_size) typeName = "CHEST_SIZE";
            else if (recordResId == R.string.record_head_size) typeName = "HEAD_SIZE";
            else if (recordResId == R.string.record_nursing) typeName = "NURSING";
            else if (recordResId == R.string.record_activity) typeName = "ACTIVITY";
            else if (recordResId == R.string.record_sleep) typeName = "SLEEP";
            else if (recordResId == R.string.record_diaper) typeName = "DIAPER";
            else if (recordResId == R.string.record_bottle) typeName = "BOTTLE";
            else if (recordResId == R.string.record_bath) typeName = "BATH";
            else if (recordResId == R.string.record_pumping) typeName = "PUMPING";
            else if (recordResId == R.string.record_solid) typeName = "SOLID";
            else if (recordResId == R.string.record_mood) typeName = "MOOD";
            else if (recordResId == R.string.record_procedure) typeName = "PROCEDURE";
            else if (recordResId == R.string.record_health) typeName = "HEALTH";
            else if (recordResId == R.string.record_temperature) typeName = "TEMPERATURE";
            else if (recordResId == R.string.record_medicine) typeName = "MEDICINE";
            else if (recordResId == R.string.record_vaccine) typeName = "VACCINE";
            else if (recordResId == R.string.record_doctor_visit) typeName = "DOCTOR_VISIT";
            else if (recordResId == R.string.record_milestone) typeName = "MILESTONE";
            else if (recordResId == R.string.record_pool) typeName = "POOL";
            else if (recordResId == R.string.record_event) typeName = "EVENT";
            else if (recordResId == R.string.record_note) typeName = "NOTE";
            else if (recordResId == R.string.record_walk) typeName = "WALK";
            else if(recordResId == RecordType.RECORD_EDU.getNameResId()) typeName = "EDU";

            return typeName;
        }

        /**
         * tagValue holds a string resource id written as decimal text. Known tag ids for the given
         * type map to fixed keys, not_set_yet gives "NOT_SET", and any other number comes back as
         * its canonical decimal text, so "007" returns "7". Text that does not parse ends in the
         * catch and returns tagValue unchanged. So does a null recordType, which makes the switch
         * throw.
         */
        public static String tagValueName(RecordType recordType, String tagValue) {
            try {
                Integer val = Integer.parseInt(tagValue);
                if (val == R.string.not_set_yet) {
                    return "NOT_SET";
                }

                // The twelve types handled here are the same twelve listed in tagRecordNames. For
                // any other type the switch matches nothing, and the number is returned as text.
                switch (recordType) {
                    case RECORD_DIAPER: {
                        switch (val) {
                            case R.string.record_diaper_tag_1:
                                return "DRY";
                            case R.string.record_diaper_tag_2:
                                return "POO";
                            case R.string.record_diaper_tag_3:
                                return "WET";

                        }
                        break;
                    }

                    case RECORD_ACTIVITY: {
                        switch (val) {
                            case R.string.record_activity_tag_1:
                                return "BOUNCING";
                            case R.string.record_activity_tag_2:
                                return "FRIEND";
                            case R.string.record_activity_tag_3:
                                return "TOY";

                        }
                        break;
                    }

                    case RECORD_MOOD: {
                        switch (val) {
                            case R.string.record_mood_tag_1:
                                return "CRY";
                            case R.string.record_mood_tag_2:
                                return "MAD";
                            case R.string.record_mood_tag_3:
                                return "PLEASANT";
                            case R.string.record_mood_tag_4:
                                return "SAD";
                            case R.string.record_mood_tag_5:
                                return "SCARED";
                        }
                        break;
                    }

                    case RECORD_MEDICINE: {
                        switch (val) {
                            case R.string.record_medicine_tag_1:
                                return "ANODYNE";
                        }
                        break;
                    }

                    case RECORD_PROCEDURE: {
                        switch (val) {
                            case R.string.record_procedure_tag_1:
                                return "MASSAGE";
                            case R.string.record_procedure_tag_2:
                                return "ULTRASONIC";
                        }
                        break;
                    }

                    case RECORD_VACCINE: {
                        switch (val) {
                            case R.string.record_vaccine_tag_1:
                                return "BCG";
                        }
                        break;
                    }

                    case RECORD_DOCTOR_VISIT: {
                        switch (val) {
                            case R.string.record_doctor_visit_tag_1:
                                return "PEDIATRICS";
                            case R.string.record_doctor_visit_tag_2:
                                return "PHYSICAL";
                        }
                        break;
                    }

                    case RECORD_BOTTLE: {
                        switch (val) {
                            case R.string.record_bottle_tag_1:
                                return "FRUIT_JUICE";
                            case R.string.record_bottle_tag_2:
                                return "MILK";
                            case R.string.record_bottle_tag_3:
                                return "FOOD";
                            case R.string.record_bottle_tag_4:
                                return "WATER";
                        }
                        break;
                    }

                    case RECORD_SOLID: {
                        switch (val) {
                            case R.string.record_solid_tag_1:
                                return "CEREAL";
                            case R.string.record_solid_tag_2:
                                return "FRUIT";
                            case R.string.record_solid_tag_3:
                                return "MEAT";
                            case R.string.record_solid_tag_4:
                                return "PASTE";
                            case R.string.record_solid_tag_5:
                                return "VEGETABLE";
                        }
                        break;
                    }

                    case RECORD_HEALTH: {
                        switch (val) {
                            case R.string.record_health_tag_1:
                                return "COUGH";
                            case R.string.record_health_tag_2:
                                return "FEVER";
                            case R.string.record_health_tag_3:
                                return "LAXNESS";
                            case R.string.record_health_tag_4:
                                return "SNIVEL";
                            case R.string.record_health_tag_5:
                                return "TEETH";
                        }
                        break;
                    }
                    case RECORD_EDU: {
                        switch (val) {
                            case R.string.record_edu_tag_1:
                                return "EDU_SLEEP";
                            case R.string.record_edu_tag_2:
                                return "EDU_VISION";
                            case R.string.record_edu_tag_3:
                                return "EDU_HEARING";
                            case R.string.record_edu_tag_4:
                                return "EDU_TOUCH";
                            case R.string.record_edu_tag_5:
                                return "EDU_ATTENTION";
                            case R.string.record_edu_tag_6:
                                return "EDU_RISE_HEAD";
                            case R.string.record_edu_tag_7:
                                return "EDU_TURN_OVER";
                            case R.string.record_edu_tag_8:
                                return "EDU_DISCRIMINATION";
                            case R.string.record_edu_tag_9:
                                return "EDU_HAND_ACTION";
                            case R.string.record_edu_tag_10:
                                return "EDU_PRONUNCIATION";
                            case R.string.record_edu_tag_11:
                                return "EDU_SIT";
                            case R.string.record_edu_tag_12:
                                return "EDU_CRAWL";
                            case R.string.record_edu_tag_13:
                                return "EDU_STAND";
                            case R.string.record_edu_tag_14:
                                return "EDU_SELF_FEED";
                            case R.string.record_edu_tag_15:
                                return "EDU_SELF_DRESS";
                            case R.string.record_edu_tag_16:
                                return "EDU_TELL_COLOR";
                            case R.string.record_edu_tag_17:
                                return "EDU_TELL_SHAPE";
                            case R.string.record_edu_tag_18:
                                return "EDU_INTELLIGENCE";
                            case R.string.record_edu_tag_19:
                                return "EDU_INTEREST_GUIDE";
                            case R.string.record_edu_tag_20:
                                return "EDU_WALKING";
                            case R.string.record_edu_tag_21:
                                return "EDU_LANGUAGE_COMMUNICATION";
                            case R.string.record_edu_tag_22:
                                return "EDU_RUNNING";
                            case R.string.record_edu_tag_23:
                                return "EDU_JUMPING";
                            case R.string.record_edu_tag_24:
                                return "EDU_MORAL_EDUCATION";
                            case R.string.record_edu_tag_25:
                                return "EDU_CHINESE_COURSE";
                            case R.string.record_edu_tag_26:
                                return "EDU_ENGLISH_COURSE";
                            case R.string.record_edu_tag_27:
                                return "EDU_MATH_COURSE";
                            case R.string.record_edu_tag_28:
                                return "EDU_NATURE_COURSE";
                            case R.string.record_edu_tag_29:
                                return "EDU_HANDWORK_COURSE";
                            case R.string.record_edu_tag_30:
                                return "EDU_PAINTING_COURSE";
                            case R.string.record_edu_tag_31:
                                return "EDU_CALLIGRAPHY";
                            case R.string.record_edu_tag_32:
                                return "EDU_PHYSIQUE_COURSE";
                            case R.string.record_edu_tag_33:
                                return "EDU_DANCING_COURSE";
                        }
                        break;
                    }
                    // This is the last case, so leaving the inner switch without a match falls out
                    // of the outer switch to the numeric return below.
                    case RECORD_MILESTONE: {
                        switch (val) {
                            case R.string.record_milestone_tag_1:
                                return "BORN";
                            case R.string.record_milestone_tag_2:
                                return "OPEN_EYES";
                            case R.string.record_milestone_tag_3:
                                return "ROLL_EYES";
                            case R.string.record_milestone_tag_4:
                                return "TURN_HEAD";
                            case R.string.record_milestone_tag_5:
                                return "GRAB_STUFF";
                            case R.string.record_milestone_tag_6:
                                return "TURN_BODY";
                            case R.string.record_milestone_tag_7:
                                return "SUCK_TOE";
                            case R.string.record_milestone_tag_8:
                                return "COUCHANT";
                            case R.string.record_milestone_tag_9:
                                return "SIT_UP";
                            case R.string.record_milestone_tag_10:
                                return "Crawl";
                            case R.string.record_milestone_tag_11:
                                return "ITCH_APPEARS";
                            case R.string.record_milestone_tag_12:
                                return "STAND";
                            case R.string.record_milestone_tag_13:
                                return "Step";
                            case R.string.record_milestone_tag_14:
                                return "HORROR_APPEARS";
                            case R.string.record_milestone_tag_15:
                                return "JUMP";
                            case R.string.record_milestone_tag_16:
                                return "LIKE_MOOD_APPEARS";
                            case R.string.record_milestone_tag_17:
                                return "RUN";
                            case R.string.record_milestone_tag_18:
                                return "SWIM";
                            case R.string.record_milestone_tag_19:
                                return "ABLACTATE";
                            case R.string.record_milestone_tag_20:
                                return "DREAM";
                            case R.string.record_milestone_tag_21:
                                return "HOLD_BOWL_TO_EAT_SOUP";
                            case R.string.record_milestone_tag_22:
                                return "TAKE_SHOES_BY_SELF";
                            case R.string.record_milestone_tag_23:
                                return "PRETEND_TAKING_PHONE_CALL";
                            case R.string.record_milestone_tag_24:
                                return "PLAY_MOBILE_GAMES";
                            case R.string.record_milestone_tag_25:
                                return "DANCE_WITH_MUSIC";
                            case R.string.record_milestone_tag_26:
                                return "EAT_BY_SCOOP";
                            case R.string.record_milestone_tag_27:
                                return "BURBLE";
                            case R.string.record_milestone_tag_28:
                                return "BEGIN_LANGUAGE_COMMUNICATION";
                            case R.string.record_milestone_tag_29:
                                return "KISS_PAPA_AND_MAMA";
                        }
                    }

                }
                return "" + val;
            } catch (Exception e) {}
            return tagValue;
        }

        /**
         * tooth is a zero-based index from 0 to 19. After adding 1, positions 1-10 and 11-20 form
         * two rows named mirror-wise from the ends inward, so indexes 0 and 9 both give
         * SECOND_MOLARS and indexes 4 and 5 give CENTRAL_INCISORS. Any index outside 0 to 19 gives
         * "INVALID".
         */
        public static String toothName(int tooth) {

            String toothName = "INVALID";

            tooth += 1;
            switch (tooth) {
                case 1:
                case 10:
                    toothName = "SECOND_MOLARS";
                    break;
                case 2:
                case 9:
                    toothName = "FIRST_MOLARS";
                    break;
                case 3:
                case 8:
                    toothName = "CANINE_TEETH";
                    break;
                case 4:
                case 7:
                    toothName = "LATERAL_INCISORS";
                    break;
                case 5:
                case 6:
                    toothName = "CENTRAL_INCISORS";
                    break;
                case 11:
                case 20:
                    toothName = "SUB_SECOND_MOLARS";
                    break;
                case 12:
                case 19:
                    toothName = "SUB_FIRST_MOLARS";
                    break;
                case 13:
                case 18:
                    toothName = "SUB_CANINE_TEETH";
                    break;
                case 14:
                case 17:
                    toothName = "SUB_LATERAL_INCISORS";
                    break;
                case 15:
                case 16:
                    toothName = "SUB_CENTRAL_INCISORS";
                    break;
            }

            return toothName;
        }

    }

    /**
     * durationLr and valueLr use the same left#right text shape as BabyRecord, and -1 marks an
     * unset value or time.
     */
    public static class RecordSnapshot {
        public RecordType recordType = RecordType.RECORD_INVALID;
        public float value = -1;
        public long startTime = -1;
        public long endTime = -1;
        public String durationLr = "0#0";
        public String valueLr = "0#0";

        public RecordSnapshot() {}

        public RecordSnapshot(RecordType recordType) {
            this.recordType = recordType;
        }
    }

    public static class RecordDraft extends BaseModel {
        public String title;
        public String content;
        public RecordType recordType = RecordType.RECORD_INVALID;
    }

    /**
     * Sorted by compareTo with the newest start time first. photoAttachments is a TreeMap keyed by
     * PhotoAttachment.
     */
    public static class BabyRecord extends BaseModel implements Serializable, Comparable {
        /**
         * Field initializers run before this body, so recordType is still RECORD_INVALID here and
         * both switches take their default: isDone true, isTaggable false. Setting recordType
         * afterwards does not recompute either flag.
         */
        public BabyRecord() {
            switch (recordType) {
                case RECORD_BATH:
                case RECORD_NURSING:
                case RECORD_ACTIVITY:
                case RECORD_SLEEP:
                case RECORD_PUMPING:
                case RECORD_WALK:
                case RECORD_EDU:
                    isDone = false;
                    break;
                default:
                    isDone = true;
                    break;
            }
            switch (recordType) {
                case RECORD_DIAPER:
                case RECORD_MOOD:
                case RECORD_MEDICINE:
                case RECORD_PROCEDURE:
                case RECORD_VACCINE:
                case RECORD_DOCTOR_VISIT:
                case RECORD_BOTTLE:
                case RECORD_SOLID:
                case RECORD_ACTIVITY:
                case RECORD_HEALTH:
                case RECORD_MILESTONE:
                case RECORD_EDU:
                    isTaggable = true;
                    break;
                default:
                    isTaggable = false;
                    break;
            }
        }
        public BabyRecord(String babyId, String recordId, RecordType recordType, long startTime, long endTime) {
            this.babyId = babyId;
            this.recordId = recordId;
            this.recordType = recordType;
            this.startTime = startTime;
            this.endTime = endTime;

            // These seven types start unfinished, matching RecordType.hasTags. Every other type
            // counts as done as soon as it is created.
            switch (recordType) {
                case RECORD_BATH:
                case RECORD_NURSING:
                case RECORD_ACTIVITY:
                case RECORD_SLEEP:
                case RECORD_PUMPING:
                case RECORD_WALK:
                case RECORD_EDU:
                    isDone = false;
                    break;
                default:
                    isDone = true;
                    break;
            }

            // The twelve taggable types, the same set for which getTagKeys returns prefixes.
            switch (recordType) {
                case RECORD_DIAPER:
                case RECORD_MOOD:
                case RECORD_MEDICINE:
                case RECORD_PROCEDURE:
                case RECORD_VACCINE:
                case RECORD_DOCTOR_VISIT:
                case RECORD_BOTTLE:
                case RECORD_SOLID:
                case RECORD_ACTIVITY:
                case RECORD_HEALTH:
                case RECORD_MILESTONE:
                case RECORD_EDU:
                    isTaggable = true;
                    break;
                default:
                    isTaggable = false;
                    break;
            }
        }

        public boolean spansDays() {
            // The year and then DAY_OF_YEAR in the default time zone are compared, so an end in a
            // later year gives true.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.startTime);
            int startDay = cal.get(Calendar.DAY_OF_YEAR);
            int startYear = cal.get(Calendar.YEAR);
            cal.setTimeInMillis(this.endTime);
            int endDay = cal.get(Calendar.DAY_OF_YEAR);
            int endYear = cal.get(Calendar.YEAR);

            if (endYear != startYear) return endYear > startYear;

            if (endDay > startDay) return true;
            return false;
        }

        /**
         * Uses reversed order: a later start returns -1 and sorts first, so 200 comes before 100.
         * Comparing the values instead of subtracting them avoids overflow on large millisecond
         * values.
         */
        public int compareStartTime(BabyRecord another) {
            return this.startTime < another.startTime ? 1 : this.startTime == another.startTime ? 0 : -1;
        }

        @Override
        public int compareTo(Object another) {
            return compareStartTime((BabyRecord) another);
        }

        @Override
        public String toString() {
            return "Record{" +
                    "babyId='" + babyId + '\'' +
                    ", recordId='" + recordId + '\'' +
                    ", recordType=" + recordType +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", value=" + value +
                    ", tag='" + tag + '\'' +
                    ", isDone=" + isDone +
                    ", unitSide=" + unitSide +
                    ", l_r_duration='" + lrDuration + '\'' +
                    ", photoAttachments=" + photoAttachments +
                    ", note='" + note + '\'' +
                    ", isTagable=" + isTaggable +
                    ", roleType='" + roleType + '\'' +
                    ", pauseTime='" + pauseTime + '\'' +
                    ", l_r_value='" + lrValue + '\'' +
                    '}';
        }

        public String babyId = "";
        public String recordId = "";
        public RecordType recordType = RecordType.RECORD_INVALID;
        public long startTime = System.currentTimeMillis();
        public long endTime = -1;
        /*
         * The value use for some field, for example weight, chest, height...
         */
        public float value = -1f;
        /*
         * The name of the record tag.
         */
        public String tag = String.valueOf(RecordTag.RECORD_TAG_NOT_SET_YET.getValue());
        /**
         * Overwritten by both constructors from the record type.
         */
        public boolean isDone = true;
        public int unitSide = -1;
        /*
         * Left and right durations written as l_duration#r_duration.
         */
        public String lrDuration = "0#0";
        /**
         * Ordered by PhotoAttachment.compareTo. Each value is a time in epoch milliseconds, or -1;
         * cleanupOldPhotos reads it to decide the attachment's age.
         */
        public Map<PhotoAttachment, Long> photoAttachments = new TreeMap<>();
        public String note = "";

        public boolean isTaggable = false;
        public String roleType = null;
        public String pauseTime = "-1";
        public String lrValue = "0#0";
    }

    /**
     * Keeps only a weak reference, so this field does not by itself keep the Context reachable.
     */
    public static class SafeDialog extends Dialog {
        private WeakReference<Context> contextRef;

        public SafeDialog(Context context, int themeResId) {
            super(context, themeResId);
            contextRef = new WeakReference<>(context);
        }

        // Only shows while the owning activity is still alive
        @Override
        public void show() {
            Context context = contextRef.get();
            if (context != null && !(context instanceof Application)) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // isDestroyed exists only from API 17, hence the version check. && binds
                    // tighter than ||, so the test reads: finishing, or destroyed on API 17 and
                    // above. A cleared reference or an Application context skips show without any
                    // error.
                    if (activity.isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                        return;
                    }
                }
                super.show();
            }
        }
    }

    /**
     * 0 is AM and any other value is PM, the same split that parseAmPm produces.
     */
    public static String getAmPm(int indicator) {
        if(indicator == 0) {
            return AppMain.getInstance().getResources().getString(R.string.time_picker_am);
        } else {
            return AppMain.getInstance().getResources().getString(R.string.time_picker_pm);
        }
    }

    /**
     * Only an exact match of the AM label gives 0. Any other text, including an empty one, gives
     * 1; s must be non-null.
     */
    public static int parseAmPm(String s) {
        if(s.compareTo(AppMain.getInstance().getString(R.string.time_picker_am)) == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Returns true unless the stored filter is active and the record fails it. The filter counts
     * as active only when RESET_RECORD_FILTER_AT_REOPEN is true and the record is done, so
     * unfinished records always pass.
     */
    public static boolean matchesRecordFilter(List<RecordType> recordTypes, Map<RecordType, ArrayList<String>> tagFilter, String babyId, RecordUtils.BabyRecord record) {
        boolean res = false;

        boolean isRecordFilterConfigured = SettingsStore.getInstance().getBoolean("RESET_RECORD_FILTER_AT_REOPEN", false)  && record.isDone;
        if (!isRecordFilterConfigured) {
            res = true;
        } else  {
            // Check record time first
            String filterTime = SettingsStore.getInstance().getString("RECORD_FILTER_TIME", "-1");
            // The time range is stored as start-end in epoch milliseconds, and a record passes
            // when its start time lies within both ends inclusive. The value -1 means no time
            // limit.
            if (!filterTime.equals("-1")) {
                String [] times = filterTime.split("-");
                long startTime = Long.parseLong(times[0]);
                long endTime = Long.parseLong(times[1]);
                if (record.startTime < startTime || record.startTime > endTime) {
                    res = false;
                    return res;
                }
            }

            if (recordTypes.contains(record.recordType)) {
                ArrayList<String> tagValues = tagFilter.get(record.recordType);
                // A type with no entry in tagFilter passes on its type alone. With a tag list, a
                // record whose tag is missing from that list still passes when the cache is ready
                // and the list size equals the cache's tag count for that type.
                if (tagValues != null && !tagValues.contains(record.tag)
                        && (!AppMain.getInstance().isCacheReady() || AppMain.getInstance().getCacheManager().getTagCount(babyId, record.recordType.getCode()) != tagValues.size())
                        ) {
                    // A record rejected by tag is excluded, inside the time range or not.
                    res = false;
                } else {
                    res = true;
                }
            } else {
                // A type not in recordTypes is excluded too.
                res = false;
            }
        }

        return res;
    }

    /**
     * Returns an empty list when the cache is not ready. Otherwise it returns the cache result
     * sorted by SummaryItem.compareTo in descending group order, so the items must already carry a
     * category.
     */
    public static List<RecordUtils.SummaryItem> queryRecords(String babyId, long startTime, long endTime) {
        List<RecordUtils.SummaryItem> records = new ArrayList<>();
        if (AppMain.getInstance().isCacheReady()) {
            records = AppMain.getInstance().getCacheManager().querySummaryItems(babyId, startTime, endTime);
            if (records != null && !records.isEmpty()) {
                Collections.sort(records);
            }
        }

        return records;
    }

    /**
     * Removes the hour label only when it appears after the first character, then parses the rest,
     * so digits followed by the label give the number. Text that is still not a number after this
     * throws NumberFormatException.
     */
    public static int parseHour(String s) {
        String LABEL_HOUR = AppMain.getInstance().getString(R.string.time_picker_hour);
        String ps = s;
        if(s.indexOf(LABEL_HOUR) > 0) {
            ps = s.replace(LABEL_HOUR, "");
        }

        return Integer.valueOf(ps);
    }

    /**
     * Digits followed by the label, the form that parseHour reads.
     */
    public static String formatHour(int hour) {
        return String.valueOf(hour) + AppMain.getInstance().getString(R.string.time_picker_hour);
    }

    /**
     * A single leading 0 is removed first, so the two-digit form from formatMinute parses: "05"
     * plus the label becomes "5" plus the label, then 5. For "00" plus the label, the first 0
     * goes, the label is stripped from "0" plus the label, and the result is 0.
     */
    public static int parseMinute(String s) {
        int firstPos = s.indexOf("0");
        if(firstPos == 0) {
            s = s.substring(1, s.length());
        }
        String LABEL_MINUTE = AppMain.getInstance().getString(R.string.time_picker_minute);
        String ps = s;
        if(s.indexOf(LABEL_MINUTE) > 0) {
            ps = s.replace(LABEL_MINUTE, "");
        }

        return Integer.valueOf(ps);
    }

    /**
     * Pads 0 to 9 to two digits, so 5 becomes "05" followed by the minute label.
     */
    public static String formatMinute(int minute) {
        return (minute > 9) ? (String.valueOf(minute) + AppMain.getInstance().getString(R.string.time_picker_minute)) : ("0" + minute + AppMain.getInstance().getString(R.string.time_picker_minute));
    }

    /**
     * Uses the same label stripping as parseHour. Integer.valueOf also accepts the zero-padded
     * form from formatDayTwoDigits, so "07" gives 7.
     */
    public static int parseDay(String s) {
        String LABEL_DAY = AppMain.getInstance().getString(R.string.time_picker_day);
        String ps = s;
        if(s.indexOf(LABEL_DAY) > 0) {
            ps = s.replace(LABEL_DAY, "");
        }
        return Integer.valueOf(ps);
    }

    public static String formatDay(int day) {
        return String.valueOf(day) + AppMain.getInstance().getString(R.string.time_picker_day);
    }

    // Two-digit day, optionally followed by the day label
    public static String formatDayTwoDigits(int day, boolean withLabel) {
        String dayString;
        if (day > 9) {
            dayString = String.valueOf(day);
        } else {
            dayString = "0" + String.valueOf(day);
        }
        return withLabel ? dayString + AppMain.getInstance().getString(R.string.time_picker_day) : dayString;
    }

    /**
     * Uses the same label stripping as parseHour, applied to the year label.
     */
    public static int parseYear(String s) {
        String LABEL_YEAR = AppMain.getInstance().getString(R.string.time_picker_year);
        String ps = s;
        if(s.indexOf(LABEL_YEAR) > 0) {
            ps = s.replace(LABEL_YEAR, "");
        }

        return Integer.valueOf(ps);
    }

    public static String formatYear(int year) {
        return String.valueOf(year) + AppMain.getInstance().getString(R.string.time_picker_year);
    }

    /**
     * day uses the Calendar constants, SUNDAY = 1 to SATURDAY = 7. Any other value keeps the
     * Monday label set before the switch.
     */
    public static String getWeekdayName(Context ctx, int day) {
        String dayString = ctx.getResources().getString(R.string.weekday_Mon);
        switch(day) {
            case Calendar.SUNDAY:
                dayString = ctx.getResources().getString(R.string.weekday_Sun);
                break;
            case Calendar.MONDAY:
                dayString = ctx.getResources().getString(R.string.weekday_Mon);
                break;
            case Calendar.TUESDAY:
                dayString = ctx.getResources().getString(R.string.weekday_Tue);
                break;
            case Calendar.WEDNESDAY:
                dayString = ctx.getResources().getString(R.string.weekday_Wed);
                break;
            case Calendar.THURSDAY:
                dayString = ctx.getResources().getString(R.string.weekday_Thu);
                break;
            case Calendar.FRIDAY:
                dayString = ctx.getResources().getString(R.string.weekday_Fri);
                break;
            case Calendar.SATURDAY:
                dayString = ctx.getResources().getString(R.string.weekday_Sat);
                break;
            default:
                // Nothing
                break;
        }
        return dayString;
    }

    /**
     * Every label is compared in turn without else, so if two labels had the same text, the later
     * check would win. Text that matches none gives MONDAY.
     */
    public static int parseWeekday(String s) {
        int day = Calendar.MONDAY;
        AppMain app = AppMain.getInstance();
        if(s.compareTo(app.getResources().getString(R.string.weekday_Mon)) == 0) {
            day = Calendar.MONDAY;
        }
        if(s.compareTo(app.getResources().getString(R.string.weekday_Tue)) == 0) {
            day = Calendar.TUESDAY;
        }
        if(s.compareTo(app.getResources().getString(R.string.weekday_Wed)) == 0) {
            day = Calendar.WEDNESDAY;
        }
        if(s.compareTo(app.getResources().getString(R.string.weekday_Thu)) == 0) {
            day = Calendar.THURSDAY;
        }
        if(s.compareTo(app.getResources().getString(R.string.weekday_Fri)) == 0) {
            day = Calendar.FRIDAY;
        }
        if(s.compareTo(app.getResources().getString(R.string.weekday_Sat)) == 0) {
            day = Calendar.SATURDAY;
        }
        if(s.compareTo(app.getResources().getString(R.string.weekday_Sun)) == 0) {
            day = Calendar.SUNDAY;
        }

        return day;
    }

    // month begins with 0 which is Jan.
    public static String getMonthName(int month) {

        if (month < 0 || month > 11) {
            try {
                throw new Exception("monthIndex index must between 0 and 11");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int[] monthName = {R.string.summary_chart_month_Jan,
                R.string.summary_chart_month_Feb,
                R.string.summary_chart_month_Mar,
                R.string.summary_chart_month_Apr,
                R.string.summary_chart_month_May,
                R.string.summary_chart_month_Jun,
                R.string.summary_chart_month_Jul,
                R.string.summary_chart_month_Aug,
                R.string.summary_chart_month_Sep,
                R.string.summary_chart_month_Oct,
                R.string.summary_chart_month_Nov,
                R.string.summary_chart_month_Dec};

        // The month is the array index, so 0 gives the Jan entry and 11 the Dec entry. A value
        // outside 0 to 11 is only logged above, and then the lookup here throws
        // ArrayIndexOutOfBoundsException.
        return AppMain.getInstance().getResources().getString(monthName[month]);
    }

    /**
     * Takes the same 0-based month as getMonthName but returns the short labels. An out-of-range
     * month keeps the Jan label instead of throwing.
     */
    public static String getMonthAbbrev(int month) {
        Context context = AppMain.getInstance();
        String monthAbbrev = context.getResources().getString(R.string.month_Jan);
        switch (month) {
            case 0:
                monthAbbrev = context.getResources().getString(R.string.month_Jan);
                break;
            case 1:
                monthAbbrev = context.getResources().getString(R.string.month_Feb);
                break;
            case 2:
                monthAbbrev = context.getResources().getString(R.string.month_Mar);
                break;
            case 3:
                monthAbbrev = context.getResources().getString(R.string.month_Apr);
                break;
            case 4:
                monthAbbrev = context.getResources().getString(R.string.month_May);
                break;
            case 5:
                monthAbbrev = context.getResources().getString(R.string.month_Jun);
                break;
            case 6:
                monthAbbrev = context.getResources().getString(R.string.month_Jul);
                break;
            case 7:
                monthAbbrev = context.getResources().getString(R.string.month_Aug);
                break;
            case 8:
                monthAbbrev = context.getResources().getString(R.string.month_Sep);
                break;
            case 9:
                monthAbbrev = context.getResources().getString(R.string.month_Oct);
                break;
            case 10:
                monthAbbrev = context.getResources().getString(R.string.month_Nov);
                break;
            case 11:
                monthAbbrev = context.getResources().getString(R.string.month_Dec);
                break;
        }
        return monthAbbrev;
    }

    // index 1 is Sunday, 7 is Saturday
    public static String getWeekdayNameByIndex(int monthIndex) {
        if (monthIndex < 1 || monthIndex > 7) {
            try {
                throw new Exception("monthIndex index must between 1 and 7");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int[] weekday = {R.string.weekday_Sun,
                R.string.weekday_Mon,
                R.string.weekday_Tue,
                R.string.weekday_Wed,
                R.string.weekday_Thu,
                R.string.weekday_Fri,
                R.string.weekday_Sat,
        };

        // Subtracting one selects the entry, so Calendar.DAY_OF_WEEK can be passed in directly. As
        // in getMonthName, a value outside 1 to 7 is logged and then fails at this lookup.
        return AppMain.getInstance().getResources().getString(weekday[monthIndex - 1]);
    }

    // Weekday name followed by the time as HH:mm
    public static String formatWeekdayTime(long time) {
        // The weekday label comes from a Calendar and the time from a US-locale HH:mm pattern,
        // both in the default time zone. The US locale keeps the digits ASCII.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        String weekdayString = getWeekdayNameByIndex(cal.get(Calendar.DAY_OF_WEEK));
        Date date = new Date();
        date.setTime(time);
        return weekdayString + " " + new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    /**
     * Reverse of getMonthAbbrev. Unmatched text gives 0, the same result as January.
     */
    public static int parseMonth(String s) {
        int month = 0;
        AppMain app = AppMain.getInstance();
        if(s.compareTo(app.getResources().getString(R.string.month_Jan)) == 0) {
            month = 0;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Feb)) == 0) {
            month = 1;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Mar)) == 0) {
            month = 2;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Apr)) == 0) {
            month = 3;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_May)) == 0) {
            month = 4;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Jun)) == 0) {
            month = 5;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Jul)) == 0) {
            month = 6;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Aug)) == 0) {
            month = 7;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Sep)) == 0) {
            month = 8;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Oct)) == 0) {
            month = 9;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Nov)) == 0) {
            month = 10;
        }
        if(s.compareTo(app.getResources().getString(R.string.month_Dec)) == 0) {
            month = 11;
        }
        return month;
    }

    /**
     * Declares a single abstract run method. UiTask adds Runnable, whose run has the same
     * signature, so one override serves both.
     */
    public abstract static class Task {
        public abstract void run();
    }

    public abstract static class UiTask extends Task implements Runnable {
    }

    /**
     * An end before the start is only logged, and the negative difference is still passed on to
     * formatDurationDays.
     */
    public static String formatDuration(Context ctx, long startTime, long endTime) {
        // sanity check
        if (startTime > endTime) {
            try {
                throw new Exception("startTime < endTime exception!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long duration = endTime - startTime;

        return formatDurationDays(ctx, duration);
    }

    /**
     * Shows the largest nonzero unit and, when it is nonzero, the next smaller one, with no
     * separators; for example, 3,725,000 ms gives 1 hour then 2 minutes. Hours subtract only whole
     * days and minutes only whole hours. That is enough because minutes print only when days are
     * 0, and seconds only when days and hours are both 0. Anything under one second shows 0
     * seconds.
     */
    public static String formatDurationDays(Context ctx, long duration) {
        long day = duration / (24L * 60L * 60L * 1000L);
        long hour = (duration - day * 24L * 60L * 60L * 1000L) / (60L * 60L * 1000L);
        long minute = (duration - hour * 60L * 60L * 1000L) / (60L * 1000L);
        long second = (duration - minute * 60L * 1000L) / (1000L);

        StringBuilder sb = new StringBuilder();

        if (day != 0) {
            sb.append(day);
            sb.append(ctx.getResources().getString(R.string.time_short_day));
            if (hour != 0) {
                sb.append(hour);
                sb.append(ctx.getResources().getString(R.string.time_short_hour));
            }
        } else if (hour != 0) {
            sb.append(hour);
            sb.append(ctx.getResources().getString(R.string.time_short_hour));
            if (minute != 0) {
                sb.append(minute);
                sb.append(ctx.getResources().getString(R.string.time_short_minute));
            }
        } else if (minute != 0) {
            sb.append(minute);
            sb.append(ctx.getResources().getString(R.string.time_short_minute));
            if (second != 0) {
                sb.append(second);
                sb.append(ctx.getResources().getString(R.string.time_short_second));
            }
        } else {
            sb.append(second);
            sb.append(ctx.getResources().getString(R.string.time_short_second));
        }

        return sb.toString();
    }

    /**
     * Works like formatDurationDays without a day unit, so 90,000,000 ms gives 25 hours. Seconds
     * print only when hours are 0, which is why subtracting whole minutes alone is enough.
     */
    public static String formatDurationHms(Context ctx, long duration) {
        long hour = duration / (60L * 60L * 1000L);
        long minute = (duration - hour * 60L * 60L * 1000L) / (60L * 1000L);
        long second = (duration - minute * 60L * 1000L) / (1000L);

        StringBuilder sb = new StringBuilder();

        if (hour != 0) {
            sb.append(hour);
            sb.append(ctx.getResources().getString(R.string.time_short_hour));
            if (minute != 0) {
                sb.append(minute);
                sb.append(ctx.getResources().getString(R.string.time_short_minute));
            }
        } else if (minute != 0) {
            sb.append(minute);
            sb.append(ctx.getResources().getString(R.string.time_short_minute));
            if (second != 0) {
                sb.append(second);
                sb.append(ctx.getResources().getString(R.string.time_short_second));
            }
        } else {
            sb.append(second);
            sb.append(ctx.getResources().getString(R.string.time_short_second));
        }

        return sb.toString();
    }

    // Duration in milliseconds shown as hours and minutes
    public static String formatMinutesDuration(Context ctx, int duration) {
        // Integer division drops partial minutes: 5,430,000 ms is 90 minutes, shown as 1 hour 30
        // minutes with spaces around each number. Anything under 60,000 ms shows time_minute_less.
        int totalMinutes = duration / 60000;
        StringBuilder sb = new StringBuilder();
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        if (hours > 0) {
            sb.append(hours);
            sb.append(' ');
            sb.append(ctx.getString(R.string.time_short_hour));
            if (minutes > 0) {
                sb.append(' ');
                sb.append(minutes);
                sb.append(' ');
                sb.append(ctx.getString(R.string.time_short_minute));
            }
        } else if (minutes > 0) {
            sb.append(minutes);
            sb.append(' ');
            sb.append(ctx.getString(R.string.time_short_minute));
        } else {
            sb.append(ctx.getString(R.string.time_minute_less));
        }
        return sb.toString();
    }

    /**
     * The interval is a number of hours, so 50 splits into 2 days and 2 hours. Compact mode uses
     * the short labels; otherwise a count above 1 takes the plural label, and 0 or 1 the singular.
     * Zero days with zero hours shows the never label, and a zero part is left out, so 48 gives
     * only the day text.
     */
    public static String formatRepeatInterval(Context ctx, Repeat repeat, boolean compact) {
        long prdDuration = repeat.getInterval();
        int repeatHour = 0;
        int repeatDay = 0;
        repeatDay = (int) (prdDuration / 24);
        repeatHour = (int) (prdDuration - repeatDay * 24);
        String daysString = "";
        String hoursString = "";

        if (compact) {
            daysString = String.valueOf(repeatDay) + ctx.getResources().getString(R.string.time_short_day);
            hoursString = String.valueOf(repeatHour) + ctx.getResources().getString(R.string.time_short_hour);
        } else {
            if (repeatDay > 1) {
                daysString = String.valueOf(repeatDay) + ctx.getResources().getString(R.string.time_plural_day);
            } else {
                daysString = String.valueOf(repeatDay) + ctx.getResources().getString(R.string.time_day);
            }
            if (repeatHour > 1) {
                hoursString = String.valueOf(repeatHour) + ctx.getResources().getString(R.string.time_plural_hour);
            } else {
                hoursString = String.valueOf(repeatHour) + ctx.getResources().getString(R.string.time_hour);
            }
        }
        String describe = "";
        if (repeatHour == 0) {
            if (repeatDay == 0) {
                describe = ctx.getResources().getString(R.string.reminders_repeat_never);
            } else {
                describe = daysString;
            }
        } else {
            if (repeatDay == 0) {
                describe = hoursString;
            } else {
                describe = daysString + " " + hoursString;
            }
        }

        return describe;
    }

    /**
     * Uses the absolute span. Under one minute it shows whole seconds; otherwise it shows days,
     * hours and minutes, leaving out zero units and any leftover seconds, so 90,061,000 ms gives 1
     * day 1 hour 1 minute. With suffix, a start before the end adds time_later, and anything else,
     * equal times included, adds time_ago.
     */
    public static String formatTimeSpan(Context ctx, long startTime, long endTime, boolean suffix) {
        long timeSpan = Math.abs(endTime - startTime);
        StringBuilder sb = new StringBuilder();

        // use seconds
        if (timeSpan < 60 * 1000L) {
            sb.append(timeSpan / 1000L)
                    .append(ctx.getResources().getString(R.string.time_short_second))
                    .append(" ");
        } else {// use minute
            long oneHour = 60 * 60 * 1000L;
            long oneDay = 24 * oneHour;
            final String labelMinute = ctx.getResources().getString(R.string.time_short_minute);
            final String labelHour = ctx.getResources().getString(R.string.time_short_hour);
            final String labelDay = ctx.getResources().getString(R.string.time_short_day);

            int day = (int) (timeSpan / oneDay);
            int hour = (int) ((timeSpan % oneDay) / oneHour);
            int minute = (int) (((timeSpan % oneDay) % oneHour) / (1000L * 60L));

            // minute round
            if (minute == 60) {
                hour += 1;
                minute = 0;
            }
            if (hour == 24) {
                day += 1;
                hour = 0;
            }

            // append day
            if (day > 0) {
                sb.append(String.valueOf(day)).append(labelDay).append(" ");
            }
            // append hour
            if (hour > 0) {
                sb.append(String.valueOf(hour)).append(labelHour).append(" ");
            }
            // append minute
            if (minute > 0) {
                sb.append(String.valueOf(minute)).append(labelMinute);
            }
        }

        // append suffix
        if (suffix) {
            if (startTime < endTime) {
                sb.append(ctx.getResources().getString(R.string.time_later));
            } else {
                sb.append(ctx.getResources().getString(R.string.time_ago));
            }
        }

        return sb.toString();
    }

    /**
     * Month and day are zero-padded to two digits, then placed into the resource template as its
     * three arguments: year, month and day.
     */
    public static String formatDateYYMMDD(Context ctx, long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1; // set basic 1
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String monthString = "";
        String dayString = "";

        if(month < 10) {
            monthString = "0" + String.valueOf(month);
        } else {
            monthString = String.valueOf(month);
        }
        if(day < 10) {
            dayString = "0" + String.valueOf(day);
        } else {
            dayString = String.valueOf(day);
        }

        return String.format(ctx.getResources().getString(R.string.time_picker_fmt_YYMMDD), String.valueOf(year), monthString, dayString);
    }

    /**
     * Applies the same padding to month, day, hour and minute. The resource template receives five
     * arguments in the order year, month, day, hour, minute, with a 24-hour hour from HOUR_OF_DAY.
     */
    public static String formatDateTime(Context ctx, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1; // set basic 1
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        String fmt = ctx.getResources().getString(R.string.time_picker_fmt_YYMMDD_HHMM);
        String monthString = "";
        String dayString = "";
        String minuteString = "";
        String hourString = "";

        if(month < 10) {
            monthString = "0" + String.valueOf(month);
        } else {
            monthString = String.valueOf(month);
        }
        if(day < 10) {
            dayString = "0" + day;
        } else {
            dayString = String.valueOf(day);
        }
        if(minute < 10) {
            minuteString = "0" + minute;
        } else {
            minuteString = String.valueOf(minute);
        }
        if(hour < 10) {
            hourString = "0" + hour;
        } else {
            hourString = String.valueOf(hour);
        }

        return String.format(fmt, String.valueOf(year), monthString, dayString, hourString, minuteString);
    }

    /**
     * The 24-hour hour and the minute are each padded to two digits and passed, in that order, to
     * the HH:MM template.
     */
    public static String formatTimeHourMinute(Context ctx, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        String fmt = ctx.getResources().getString(R.string.time_picker_fmt_HHMM);
        String minuteString = "";
        String hourString = "";

        if(minute < 10) {
            minuteString = "0" + minute;
        } else {
            minuteString = String.valueOf(minute);
        }

        if(hour < 10) {
            hourString = "0" + hour;
        } else {
            hourString = String.valueOf(hour);
        }

        return String.format(fmt, hourString, minuteString);
    }

    /**
     * Computes years, months and days from calendar fields in the default time zone, borrowing the
     * length of the month before now when the current day is earlier than the birth day. Born on
     * day 20 of month index 2 and now on day 10 of month index 5 in the same year gives months
     * 5-2-1=2. Days are 31-20+10=21, using month index 4, so the result is 2 months 21 days.
     */
    public static String formatAgeBetween(Context ctx, long bornTime, long now) {
        // A reference time before the birth time is only logged, and the calculation below still
        // runs.
        if(now - bornTime < 0) {
            try {
                throw new Exception("year old < 0 exception, make sure refer time bigger than born time.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Calendar cal = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        final String yearString = ctx.getResources().getString(R.string.time_line_yearOld_year);
        final String monthString = ctx.getResources().getString(R.string.time_line_yearOld_month);
        final String dayString = ctx.getResources().getString(R.string.time_line_yearOld_day);

        // split birthday
        cal.setTimeInMillis(bornTime);
        int bYear = cal.get(Calendar.YEAR);
        int bMonth = cal.get(Calendar.MONTH);
        int bDay = cal.get(Calendar.DAY_OF_MONTH);
        int bHour = cal.get(Calendar.HOUR_OF_DAY);

        // split datetime now
        cal.setTimeInMillis(now);
        int nYear = cal.get(Calendar.YEAR);
        int nMonth = cal.get(Calendar.MONTH);
        int nDay = cal.get(Calendar.DAY_OF_MONTH);
        int nHour = cal.get(Calendar.HOUR_OF_DAY);
        // calculation age
        int age = 0;
        int months = 0;
        int days = 0;

        // calculate
        if(nYear == bYear) { // in one year
            if(nMonth == bMonth) {  // in one month
                days = nDay - bDay;
            } else { // In different month of the same year
                if(nDay >= bDay) {
                    months = nMonth - bMonth;
                    days = nDay - bDay;
                } else {
                    months = nMonth - bMonth - 1;
                    days = getDaysInMonth(nYear, nMonth - 1) - bDay + nDay;
                }
            }
        } else { // in different year
            if(nMonth == bMonth) { // in the same month
                // Same month in a later year: an earlier day means the full year is not yet
                // complete, so the year count drops by one and months become 11. Born on day 15 of
                // month index 4 and now on day 10 of month index 4 a year later gives 0 years, 11
                // months and 30-15+10=25 days.
                if(nDay >= bDay) {
                    age = nYear - bYear;
                    days = nDay - bDay;
                } else {
                    age = nYear - bYear - 1;
                    months = 11;
                    days = getDaysInMonth(nYear, nMonth - 1) - bDay + nDay;
                }
            } else if(nMonth > bMonth){ // in different month and current month is bigger than that of birthday's
                if(nDay < bDay) {
                    age = nYear - bYear;
                    months = nMonth - bMonth - 1;
                    days = getDaysInMonth(nYear, nMonth - 1) - bDay + nDay;
                } else {
                    age = nYear - bYear;
                    months = nMonth - bMonth;
                    days = nDay - bDay;
                }
            } else { // In different month and current month is smaller than that of birthday's
                // The current month is before the birth month, so the year count loses one and the
                // months wrap past 12. For example, born in month index 9 and now in month index 2
                // on the same or a later day gives 12-9+2=5 months.
                if(nDay < bDay) {
                    age = nYear - bYear - 1;
                    months = 12 - bMonth + nMonth - 1;
                    // When now is in month index 0, nMonth - 1 is -1, which getDaysInMonth reads
                    // as December of the previous year, giving 31 days.
                    days = getDaysInMonth(nYear, nMonth - 1) - bDay + nDay;
                } else {
                    age = nYear - bYear - 1;
                    months = 12 - bMonth + nMonth;
                    days = nDay - bDay;
                }
            }
        }

        // display
        if(age > 0) {
            sb.append(String.valueOf(age)).append(yearString);
        }
        if(months > 0) {
            sb.append(String.valueOf(months)).append(monthString);
        }
        if(days > 0) {
            sb.append(String.valueOf(days)).append(dayString);
        } else if(age == 0 && months == 0 && days == 0) {// less than one day old
            final String labelHour = ctx.getResources().getString(R.string.time_hour);
            int hourOld = nHour - bHour;
            if(hourOld > 0) {
                sb.append(String.valueOf(hourOld)).append(labelHour);
            } else {
                sb.append(ctx.getResources().getString(R.string.time_hour_less));
            }
        }
        return sb.toString();
    }

    /**
     * Always formats as year/MM/dd with a zero-padded month and day, without using locale
     * resources.
     */
    public static String formatDateSlash(Calendar cal) {

        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String monthString = (month < 10) ? String.format("0%1$s", month) : String.valueOf(month);
        String dayString = (day < 10) ? String.format("0%1$s", day) : String.valueOf(day);

        return String.format("%1$s/%2$s/%3$s", cal.get(Calendar.YEAR), monthString, dayString);
    }

    /**
     * Builds "#0" plus a point and decimalLen zeros, so 2 gives "#0.00" and 7 prints as 7.00; a
     * value of 0 or less gives "#0" with no fraction. The US symbols passed to the constructor are
     * then replaced by default-locale symbols, with '.' forced as the decimal separator only when
     * decimals are requested.
     */
    public static DecimalFormat createDecimalFormat (int decimalLen) {
        StringBuilder sb = new StringBuilder();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        sb.append("#0");
        if (decimalLen >= 1) {
            sb.append(".");
            dfs.setDecimalSeparator('.');
            for (int i = 0; i < decimalLen; i++) {
                sb.append("0");
            }
        }

        DecimalFormat df = new DecimalFormat(sb.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        df.setDecimalFormatSymbols(dfs);

        return df;
    }

    /**
     * Adds the left and right parts of a "left#right" millisecond string and formats the total, so
     * "60000#120000" gives 3 minutes. Null gives an empty string. Each part must parse as an int,
     * which caps it at about 24.8 days.
     */
    public static String formatDurationString(Context ctx, String duration) {
        if (duration == null) return "";
        String[] t = duration.split("#");

        long d = Integer.parseInt(t[0]) + Integer.parseInt(t[1]);
        return formatDurationDays(ctx, d);
    }

    /**
     * Each side is converted to whole minutes by truncation, and a side that is 0 is left out. The
     * right side follows the left after a comma. "180000#0" shows only the left label with 3, and
     * two sides both under a minute give an empty string.
     */
    public static String formatTickerDuration(Context ctx, String resultDuration) {

        StringBuilder sb = new StringBuilder();

        String [] tDurations = resultDuration.split("#");

        int leftTime = Integer.parseInt(tDurations[0]) / (60 * 1000);
        int rightTime = Integer.parseInt(tDurations[1]) / (60 * 1000);

        if (leftTime != 0) {
            sb.append(ctx.getString(R.string.record_ticker_left));
            sb.append(' ');
            sb.append(leftTime);
            sb.append(ctx.getString(R.string.pdf_duration_time_minute));

            if (rightTime != 0) {

                sb.append(", ");
                sb.append(ctx.getString(R.string.record_ticker_right));
                sb.append(' ');
                sb.append(rightTime);
                sb.append(ctx.getString(R.string.pdf_duration_time_minute));
            }
        } else if (rightTime != 0) {
            sb.append(ctx.getString(R.string.record_ticker_right));
            sb.append(' ');
            sb.append(rightTime);
            sb.append(ctx.getString(R.string.pdf_duration_time_minute));

        }

        return sb.toString();
    }

    /**
     * Uses 1024-based steps. Below 1024 it prints the exact byte count with B; above that it uses
     * K, MB and GB with decimalNum decimals, so 1536 bytes with 1 decimal gives 1.5K.
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    public static String formatFileSize(long sizeInByte, int decimalNum) {
        String fmtString = "%." + String.valueOf(decimalNum) + "f";
        long oneKilo = 1024L;
        long oneMB = oneKilo * oneKilo;
        long oneGB = oneMB * oneKilo;
        String size = "";

        if (sizeInByte < oneKilo) {
            size = String.valueOf(sizeInByte) + "B";
        } else if (sizeInByte < oneMB) {
            size = String.format(fmtString, sizeInByte / 1024.0) + "K";
        } else if (sizeInByte < oneGB) {
            size = String.format(fmtString, sizeInByte / oneKilo / 1024.0) + "MB";
        } else if (sizeInByte >= oneGB) {
            size = String.format(fmtString, sizeInByte / oneKilo / oneKilo / 1024.0) + "GB";
        }

        return size;
    }

    /**
     * The month is made 1-based and zero-padded, then placed with the year into the YYMM template
     * from the application resources.
     */
    public static String formatYearMonth(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        String monthString;

        if (month + 1 < 10) {
            monthString = "0" + String.valueOf(month + 1);
        } else {
            monthString = String.valueOf(month + 1);
        }

        Resources resources = AppMain.getInstance().getResources();

        return String.format(resources.getString(R.string.time_picker_fmt_YYMM),
                String.valueOf(year),
                monthString);
    }

    /**
     * Turns a random UUID into 32 uppercase hex characters, low half first, with the same padding
     * as generateTempBabyId and hashId.
     */
    public static String randomId() {
        UUID uuid = UUID.randomUUID();
        String lHex = Long.toHexString(uuid.getLeastSignificantBits());
        while (lHex.length() < 16) lHex += "0";
        String mHex = Long.toHexString(uuid.getMostSignificantBits());
        String mlHex = lHex + mHex;
        while (mlHex.length() < 32) mlHex += "0";
        return (mlHex.toUpperCase());
    }

    /**
     * The same input always gives the same id, because nameUUIDFromBytes derives the UUID from the
     * bytes alone. Null or empty input gives an empty string instead.
     */
    public static String hashId(String src) {
        if (TextUtils.isEmpty(src)) return "";

        UUID uuid = UUID.nameUUIDFromBytes(src.getBytes());
        String lHex = Long.toHexString(uuid.getLeastSignificantBits());
        while (lHex.length() < 16) lHex += "0";
        String mHex = Long.toHexString(uuid.getMostSignificantBits());
        String mlHex = lHex + mHex;
        while (mlHex.length() < 32) mlHex += "0";
        return (mlHex.toUpperCase());
    }

    /**
     * Removes only the space character from both ends, not tabs or newlines, unlike String.trim: "
     * ab " gives "ab". src must be non-null.
     */
    public static String trimSpaces(String src) {
        String result = src;

        result = trimLeadingSpaces(result);
        result = trimTrailingSpaces(result);

        return result;
    }

    /**
     * Each recursive call removes one space, so the call depth equals the number of leading
     * spaces.
     */
    public static String trimLeadingSpaces(String str) {
        if (str.startsWith(" ")) {
            return trimLeadingSpaces(str.substring(1, str.length()));
        } else {
            return str;
        }
    }

    public static String trimTrailingSpaces(String str) {
        if (str.endsWith(" ")) {
            return trimTrailingSpaces(str.substring(0, str.length() - 1));
        } else {
            return str;
        }
    }

    /**
     * True only for exactly six ASCII digits: "012345" passes, while "12a456" and "12345" fail.
     */
    public static boolean isSixDigitCode(String code) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher matcher = pattern.matcher(code);
        return !TextUtils.isEmpty(code) && code.length() == 6 && matcher.matches();
    }

    public static boolean isValidPhoneNumber(String cellNum){

        if (TextUtils.isEmpty(cellNum)) return false;

        // Requires eleven digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more digits.
        // Anything else fails, including spaces or a plus sign.
        Pattern pattern = Pattern.compile("^1[34578][0-9]{9}$");
        Matcher matcher = pattern.matcher(cellNum);
        return matcher.matches();
    }

    /**
     * Checks the length only, from 8 to 24 characters inclusive; any characters are allowed.
     */
    public static boolean isValidPassword(String password) {
        return !TextUtils.isEmpty(password) && password.length() >= 8 && password.length() <= 24;
    }

    public static final char[] charTableA = new char[]{
            'S', 'm', 'H', 'i', 'W', 'e', 'P', 'l', 'u', 'E'
    };

    public static final char[] charTableB = new char[]{
            'Z', 'h', 'e', 'S', 'i', 'D', 'a', 'n', 'Y', 'o'
    };
}
