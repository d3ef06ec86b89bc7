/*
 * Manages the fixed, per-record-type tag choices and the custom tags a user adds, and converts
 * between three forms of a tag: its enum constant, the decimal id stored as entry content, and the
 * display text from string resources. Each enum constant's id is the hash of its name, its order
 * drives sorting, and the digits after the last underscore in its name pick a string resource
 * under the record type's first tag key. loadTags(item, type) writes the default ids into the
 * cache manager, and addTag and saveTag write further entries. loadTags(item, type, sort) and
 * listTags read entries back, optionally sorted by TagComparator. The class is a lazily created
 * singleton whose constructor builds the one comparator used by every sort.
 */
package com.lorsalix.mamamia.dialogs;

import android.content.res.Resources;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选项管理类
 */
public class TagManager {


    /**
     * 标签接口
     */
    public interface Tag {

        /**
         * 获取选项ID
         * @return 选项ID
         */
        abstract int getId();

        /**
         * 获取选项名称
         * @return 名称
         */
        abstract String getName();

        /**
         * 获取选项顺序号
         * @return 顺序号
         */
        abstract int getOrder();
    }

    /**
     * 标签类型
     */
    public static class TagTypes {

        /**
         * 便便标签
         */
        public enum DiaperTag implements Tag {
            /**
             * The argument is the sort order. The digits after the last underscore name the string
             * resource, so RECORD_TAG_DIAPER_2 reads its text from the type's key prefix plus "2".
             */
            RECORD_TAG_DIAPER_1(0),
            RECORD_TAG_DIAPER_2(1),
            RECORD_TAG_DIAPER_3(2);

            /**
             * The comparator subtracts two orders. Values here stay small, so the difference
             * cannot overflow.
             */
            int order;      // 顺序号

            DiaperTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                // Entries store this value as a decimal string. Renaming a constant changes its
                // hash, and entries already stored under the old id then no longer match any
                // constant in findTagResId.
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }
        }

        /**
         * 心情标签
         */
        public enum MoodTag implements Tag {
            /**
             * Each order is one below the name suffix. For example, RECORD_TAG_MOOD_4 has order 3
             * and takes its text from the key prefix plus "4".
             */
            RECORD_TAG_MOOD_1(0),
            RECORD_TAG_MOOD_2(1),
            RECORD_TAG_MOOD_3(2),
            RECORD_TAG_MOOD_4(3),
            RECORD_TAG_MOOD_5(4);

            int order;      // 顺序号

            MoodTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }
        }

        /**
         * 用药标签
         */
        public enum MedicineTag implements Tag {
            /**
             * With one constant, getTagIds for this type returns two ids: the not-set id followed
             * by this constant's id.
             */
            RECORD_TAG_MEDICINE_1(0);

            int order;      // 顺序号

            MedicineTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

        /**
         * 处置标签
         */
        public enum ProcedureTag implements Tag {
            RECORD_TAG_PROCEDURE_1(0),
            RECORD_TAG_PROCEDURE_2(1),

            /**
             * The lone semicolon ends the constant list after the trailing comma so the fields and
             * methods below can follow.
             */
            ;

            int order;      // 顺序号

            ProcedureTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

        /**
         * 疫苗标签
         */
        public enum VaccineTag implements Tag {
            RECORD_TAG_VACCINE_1(0);

            int order;      // 顺序号

            VaccineTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

        /**
         * 就诊标签
         */
        public enum DoctorTag implements Tag {
            RECORD_TAG_DOCTOR_1(0),
            RECORD_TAG_DOCTOR_2(1);

            int order;      // 顺序号

            DoctorTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

        /**
         * 瓶喂标签
         */
        public enum BottleTag implements Tag {
            RECORD_TAG_BOTTLE_1(0),
            RECORD_TAG_BOTTLE_2(1),
            RECORD_TAG_BOTTLE_3(2),
            RECORD_TAG_BOTTLE_4(3);

            int order;      // 顺序号

            BottleTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

        /**
         * 辅食标签
         */
        public enum SolidTag implements Tag {
            RECORD_TAG_SOLID_1(0),
            RECORD_TAG_SOLID_2(1),
            RECORD_TAG_SOLID_3(2),
            RECORD_TAG_SOLID_4(3),
            RECORD_TAG_SOLID_5(4);

            int order;      // 顺序号

            SolidTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

        /**
         * 生活方式标签
         */
        public enum ActivityTag implements Tag {
            RECORD_TAG_ACTIVITY_1(0),
            RECORD_TAG_ACTIVITY_2(1),
            RECORD_TAG_ACTIVITY_3(2);

            int order;      // 顺序号

            ActivityTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

        /**
         * 生长水平
         */
        public enum HealthTag implements Tag {
            RECORD_TAG_HEALTH_1(0),
            RECORD_TAG_HEALTH_2(1),
            RECORD_TAG_HEALTH_3(2),
            RECORD_TAG_HEALTH_4(3),
            RECORD_TAG_HEALTH_5(4);

            int order;      // 顺序号

            HealthTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

        /**
         * 发展里程碑
         */
        public enum MilestoneTag implements Tag {
            /**
             * Each of these 29 constants needs a string resource named by its suffix, because
             * findTag resolves all of them in turn while it searches for a match.
             */
            RECORD_TAG_MILESTONE_1(0),
            RECORD_TAG_MILESTONE_2(1),
            RECORD_TAG_MILESTONE_3(2),
            RECORD_TAG_MILESTONE_4(3),
            RECORD_TAG_MILESTONE_5(4),
            RECORD_TAG_MILESTONE_6(5),
            RECORD_TAG_MILESTONE_7(6),
            RECORD_TAG_MILESTONE_8(7),

            RECORD_TAG_MILESTONE_9(8),
            RECORD_TAG_MILESTONE_10(9),
            RECORD_TAG_MILESTONE_11(10),
            RECORD_TAG_MILESTONE_12(11),
            RECORD_TAG_MILESTONE_13(12),
            RECORD_TAG_MILESTONE_14(13),
            RECORD_TAG_MILESTONE_15(14),
            RECORD_TAG_MILESTONE_16(15),

            RECORD_TAG_MILESTONE_17(16),
            RECORD_TAG_MILESTONE_18(17),
            RECORD_TAG_MILESTONE_19(18),
            RECORD_TAG_MILESTONE_20(19),
            RECORD_TAG_MILESTONE_21(20),
            RECORD_TAG_MILESTONE_22(21),
            RECORD_TAG_MILESTONE_23(22),
            RECORD_TAG_MILESTONE_24(23),

            RECORD_TAG_MILESTONE_25(24),
            RECORD_TAG_MILESTONE_26(25),
            RECORD_TAG_MILESTONE_27(26),
            RECORD_TAG_MILESTONE_28(27),
            RECORD_TAG_MILESTONE_29(28);

            int order;      // 顺序号

            MilestoneTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

        /**
         * 新知识
         */
        public enum EduTag implements Tag {
            RECORD_TAG_EDU_1(0),
            RECORD_TAG_EDU_2(1),
            RECORD_TAG_EDU_3(2),
            RECORD_TAG_EDU_4(3),
            RECORD_TAG_EDU_5(4),
            RECORD_TAG_EDU_6(5),
            RECORD_TAG_EDU_7(6),
            RECORD_TAG_EDU_8(7),

            RECORD_TAG_EDU_9(8),
            RECORD_TAG_EDU_10(9),
            RECORD_TAG_EDU_11(10),
            RECORD_TAG_EDU_12(11),
            RECORD_TAG_EDU_13(12),
            RECORD_TAG_EDU_14(13),
            RECORD_TAG_EDU_15(14),
            RECORD_TAG_EDU_16(15),

            RECORD_TAG_EDU_17(16),
            RECORD_TAG_EDU_18(17),
            RECORD_TAG_EDU_19(18),
            RECORD_TAG_EDU_20(19),
            RECORD_TAG_EDU_21(20),
            RECORD_TAG_EDU_22(21),
            RECORD_TAG_EDU_23(22),
            RECORD_TAG_EDU_24(23),

            RECORD_TAG_EDU_25(24),
            RECORD_TAG_EDU_26(25),
            RECORD_TAG_EDU_27(26),
            RECORD_TAG_EDU_28(27),
            RECORD_TAG_EDU_29(28),
            RECORD_TAG_EDU_30(29),
			RECORD_TAG_EDU_31(30),
            RECORD_TAG_EDU_32(31),
            RECORD_TAG_EDU_33(32);

            int order;      // 顺序号

            EduTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return this.order;
            }

        }

        /**
         * 未设置标签
         */
        public enum NotSetTag implements Tag {
            /**
             * An order of -1 sorts this constant ahead of every preset tag, whose orders start at
             * 0.
             */
            RECORD_TAG_NOT_SET_YET(-1);

            int order;      // 顺序号

            NotSetTag(int order) {
                this.order = order;
            }

            @Override
            public int getId() {
                // findTagResId compares this id first, and getTagIds always puts it at index 0 of
                // any non-empty id array.
                return this.name().hashCode();
            }

            @Override
            public String getName() {
                return this.name();
            }

            @Override
            public int getOrder() {
                return order;
            }

        }

    }

    /**
     * 比较器类
     */
    private class TagComparator implements Comparator {
        /**
         * The Comparator is raw, so every list element must be a RecordUtils.RecordDraft or the
         * casts throw ClassCastException.
         */
        public int compare(Object o1, Object o2) {
            return compareEntries((RecordUtils.RecordDraft)o1, (RecordUtils.RecordDraft)o2);
        }

        public int compareEntries(RecordUtils.RecordDraft itemA, RecordUtils.RecordDraft itemB) {
            String str1;
            String str2;
            try
            {
                // Numeric content is a stored tag id and is turned into display text. Non-numeric
                // content, such as "[ x ]", or a failed resource lookup lands in the catch and
                // keeps the raw content.
                int resId = Integer.parseInt(itemA.content);
                str1 = AppMain.getInstance().getString(findTagResId(itemA.recordType, resId));
            }
            catch (Exception e)
            {
                str1 = itemA.content;
            }

            try
            {
                int resId = Integer.parseInt(itemB.content);
                str2 = AppMain.getInstance().getString(findTagResId(itemB.recordType, resId));
            }
            catch (Exception e)
            {
                str2 = itemB.content;
            }

            // Tags are matched by display text. A stored id and a saved raw text equal to a preset
            // text therefore both resolve to the same constant.
            Tag tagA = findTag(itemA.recordType, str1);
            Tag tagB = findTag(itemB.recordType, str2);

            if (tagA == null && tagB == null) {
                return 0;
            }
            if (tagA != null && tagB != null) {
                // Example: the not-set tag (order -1) against a preset of order 0 gives -1, so
                // not-set comes first.
                return tagA.getOrder() - tagB.getOrder();
            }
            // When exactly one side is known, the known tag sorts first. Unknown tags compare
            // equal to each other, and because Collections.sort is stable they keep their stored
            // order after the presets.
            return tagA == null ? 1 : -1;
        }
    }

    private static TagManager instance = null;

    /**
     * The first call builds the instance, and its constructor creates the comparator shared by
     * loadTags and listTags.
     */
    public static TagManager getInstance() {
        if (instance == null) {
            instance = new TagManager();
        }

        return instance;
    }

    /**
     * 获取tag对应的资源id
     * @param type 记录类型
     * @param tag 标记
     * @return id
     */
    public int findTagResId(RecordUtils.RecordType type, int tag) {
        // The not-set id maps directly to the not_set_yet string before any type lookup happens.
        if (tag == TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId()) {
            return R.string.not_set_yet;
        }

        AppMain app = AppMain.getInstance();
        String packageName = app.getPackageName();
        Resources res = app.getResources();

        Tag[] tags = getTags(type);
        // A record type with no tag enum, or one without tag keys, also maps to not_set_yet, so
        // callers still get a readable string.
        if (tags == null) {
            return R.string.not_set_yet;
        }

        int id = 0;
        String name;
        String[] tagKeys = type.getTagKeys();
        if (tagKeys == null) {
            return R.string.not_set_yet;
        }

        for (Tag ntag : tags) {
            if (tag == ntag.getId()) {
                name = ntag.getName();
                // The text after the last underscore is the number. For example,
                // "RECORD_TAG_EDU_31" gives "31", and the resource name becomes the first tag key
                // followed by 31.
                String stag = name.substring(name.lastIndexOf("_") + 1);
                int itag = Integer.parseInt(stag);
                // Resources.getIdentifier returns 0 when no string resource has that name.
                id = res.getIdentifier(tagKeys[0] + itag, "string", packageName);
                return id;
            }
        }
        // Reached only when no constant of this type has the id, in which case the result is 0. A
        // getString call on 0 throws, and the callers' catch blocks then fall back to the raw
        // text.
        return id;
    }

    /**
     * 获取tag对应的资源id
     * @param type 记录类型
     * @param tag 标记
     * @return id的字符串形式, 或原字符串
     */
    public String getTagResIdString(RecordUtils.RecordType type, String tag) {
        // Display text is converted to an id string first. Example: a preset's text becomes
        // String.valueOf(its id), is parsed, and comes back as its resource id in decimal. Unknown
        // text stays non-numeric, parseInt throws, and the method returns the original text.
        String scode = toTagCode(type, tag);
        try {
            int itag = Integer.parseInt(scode);
            return String.valueOf(findTagResId(type, itag));
        } catch (Exception e) {

        }

        return tag;
    }

    /**
     * 添加标签
     * @param item 条目
     * @param type 记录类型
     * @param tag 标签文字
     * @return 操作是否成功
     */
    public boolean addTag(String item, RecordUtils.RecordType type, String tag) {
        try {
            // 防止添加重复的预设数据
            int[] ids = getTagIds(type.getNameResId());
            // The check covers every id from getTagIds, so the not-set text is also refused as a
            // new tag.
            boolean result = false;
            for (int id : ids) {
                if (AppMain.getInstance().getResources().getString(findTagResId(type, id)).compareTo(tag) == 0) {
                    result = true;
                    break;
                }
            }

            // 防止添加重复的标签
            String[] tags = loadTags(item, type, false);
            boolean exists = false;
            for (String sTag : tags) {
                // Custom tags are read back in bracketed form, so both the bare text and "[ text
                // ]" count as duplicates.
                if (sTag.compareTo(tag) == 0 || sTag.equals("[ " + tag + " ]")) {
                    exists = true;
                    break;
                }
            }
            if (result || exists) {
                return false;
            }

            RecordUtils.RecordDraft entry = new RecordUtils.RecordDraft();
            entry.title = item;
            entry.recordType = type;
            // The brackets keep custom entries from matching any preset text, so the comparator
            // sorts them after all presets.
            entry.content = "[ " + tag + " ]";

            // When the cache is not ready nothing is stored, and the method falls through to
            // return false.
            if (AppMain.getInstance().isCacheReady()) {
                AppMain.getInstance().getCacheManager().addEntry(entry);
                return true;
            }
        } catch (Exception e) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }

        return false;
    }

    /**
     * 检测标签是否与预设标签不一致
     * @param item 条目
     * @param type 记录类型
     * @param tags 标签数据, 可选
     * @return true表示不一致
     */
    public boolean isMissingTags(String item, RecordUtils.RecordType type, String[]... tags) {
        String[] stags;
        // If the caller passes no arrays, the stored tags are loaded unsorted and wrapped as the
        // single array to check. Only tags[0] is ever examined.
        if (tags.length == 0) {
            stags = loadTags(item, type, false);
            tags = new String[][]{stags};
        }

        int[] ids = getTagIds(type.getNameResId());
        // The id list includes the not-set id. For diapers that makes 4 ids, so the stored list
        // must hold exactly 4 texts.
        if (ids.length != tags[0].length) {
            return true;
        }

        List<String> strIds = new ArrayList<>();
        for (int i : ids) {
            strIds.add(AppMain.getInstance().getResources().getString(findTagResId(type, i)));
        }

        // Any text that does not belong to a preset, including a bracketed custom tag, marks the
        // list as inconsistent.
        for(String str : tags[0]) {
            if (!strIds.contains(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据名称获取id列表
     * @param typeResId 记录类型名称资源id
     * @return id列表
     */
    public int[] getTagIds(int typeResId) {
        RecordUtils.RecordType type = RecordUtils.toRecordType(typeResId);
        Tag[] tags = getTags(type);
        // An empty array, not null, lets callers loop over the result without a null check.
        if (tags == null) {
            return new int[0];
        }

        // The array is one longer than the enum so it can hold the not-set id. For example,
        // MoodTag's 5 constants give 6 ids, with the not-set id at index 0.
        int[] ids = new int[tags.length + 1];
        ids[0] = TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId();
        for (int i = 1; i < ids.length; i++) {
            ids[i] = tags[i-1].getId();
        }
        return ids;
    }

    /**
     * 根据记录类型获取其标签数组
     * @param type 记录类型
     * @return 标签数组
     */
    public Tag[] getTags(RecordUtils.RecordType type) {
        Tag[] tagArray = null;
        Enum<?>[] enumArray = null;
        // Any record type not listed leaves enumArray null, so the method returns null. The
        // not-set constant is never part of the result.
        switch (type) {
            case RECORD_DIAPER:
                enumArray = TagTypes.DiaperTag.values();
                break;
            case RECORD_MOOD:
                enumArray = TagTypes.MoodTag.values();
                break;
            case RECORD_MEDICINE:
                enumArray = TagTypes.MedicineTag.values();
                break;
            case RECORD_PROCEDURE:
                enumArray = TagTypes.ProcedureTag.values();
                break;
            case RECORD_VACCINE:
                enumArray = TagTypes.VaccineTag.values();
                break;
            case RECORD_DOCTOR_VISIT:
                enumArray = TagTypes.DoctorTag.values();
                break;
            case RECORD_BOTTLE:
                enumArray = TagTypes.BottleTag.values();
                break;
            case RECORD_SOLID:
                enumArray = TagTypes.SolidTag.values();
                break;
            case RECORD_ACTIVITY:
                enumArray = TagTypes.ActivityTag.values();
                break;
            case RECORD_HEALTH:
                enumArray = TagTypes.HealthTag.values();
                break;
            case RECORD_MILESTONE:
                enumArray = TagTypes.MilestoneTag.values();
                break;
            case RECORD_EDU:
                enumArray = TagTypes.EduTag.values();
                break;
        }

        if (enumArray != null) {
            tagArray = new Tag[enumArray.length];
            for (int i = 0; i < enumArray.length; i++) {
                // Every enum here implements Tag, so this cast holds for every case reached above.
                tagArray[i] = (Tag)enumArray[i];
            }
        }

        return tagArray;
    }

    /**
     * 写入默认标签并返回其文字
     * @param item 条目
     * @param type 记录类型
     * @return 标签数组, 出错时为null
     */
    public String[] loadTags(String item, RecordUtils.RecordType type) {
        String[] array = null;

        try {
            if (AppMain.getInstance().isCacheReady()) {
                // This overload resets the item's entries for the type before writing the
                // defaults; the three-argument overload only reads them.
                AppMain.getInstance().getCacheManager().clearEntries(item, type.getCode());
            }

            int[] ids = getTagIds(type.getNameResId());
            array = new String[ids.length];

            for (int i = 0; i < ids.length; i++){
                // Ids are stored as decimal strings, the form that findTagResId callers and
                // getTagText parse back.
                String tag = String.valueOf(ids[i]);
                RecordUtils.RecordDraft entity = new RecordUtils.RecordDraft();
                entity.title = item;
                entity.recordType = type;
                entity.content = tag;

                if (AppMain.getInstance().isCacheReady()){
                    AppMain.getInstance().getCacheManager().addEntry(entity);
                }
                // The text array is filled even when the cache is not ready. In that case the
                // defaults are returned but nothing is stored.
                array[i] = getTagText(type, tag);
            }
        } catch (Exception e) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
            // Any exception turns the whole result into null, unlike the three-argument overload,
            // which returns an array.
            array = null;
        }

        return array;
    }

    /**
     * 加载默认的和额外添加的的标签
     * @param item 条目
     * @param type 记录类型
     * @param sort 是否排序
     * @return 标签数组
     */
    public String[] loadTags(String item, RecordUtils.RecordType type, boolean sort) {
        String[] array = new String[0];

        try
        {
            List<RecordUtils.RecordDraft> entries = new ArrayList<>();
            if (AppMain.getInstance().isCacheReady())
            {
                // When the cache is not ready, the list stays empty and an empty array is
                // returned.
                entries = AppMain.getInstance().getCacheManager().getEntries(item, type.getCode());
            }

            if (sort) {
                // Sorting puts not-set first, then presets by order, then unknown or custom
                // entries.
                Collections.sort(entries, comparator);
            }

            array = new String[entries.size()];
            for (int i =0; i < entries.size(); i++) {
                RecordUtils.RecordDraft entry = entries.get(i);
                String title = null;
                try {
                    int resId = Integer.parseInt(entry.content);
                    // A resource id of 0 from findTagResId makes getString throw, so content that
                    // merely looks numeric is still shown as it is stored.
                    title = AppMain.getInstance().getString(findTagResId(type, resId));
                } catch (Exception e) {
                    title = entry.content;
                }
                array[i] = title;
            }
        } catch (Exception e) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }

        return array;
    }


    /**
     * 标签文字到编码转换
     * @param type 记录类型
     * @param str 字符串
     * @return 编码或str原字符串
     */
    public String toTagCode(RecordUtils.RecordType type, String str) {
        Tag nTag = findTag(type, str);
        // An id of -1 counts as not found, and the input text is returned unchanged.
        int iTag = nTag == null ? -1 : nTag.getId();
        if (iTag != -1) {
            return String.valueOf(iTag);
        }
        return str;
    }

    /**
     * 保存标签
     * @param item 条目
     * @param type 记录类型
     * @param tag 标签
     */
    public void saveTag(String item, RecordUtils.RecordType type, String tag) {
        try
        {
            int[] ids = getTagIds(type.getNameResId());

            String sTag = tag;
            boolean result = false;
            for (int id : ids) {
                // A text equal to a preset's display text is stored as that preset's id, so
                // readers show it in the current resource text.
                if (AppMain.getInstance().getResources().getString(findTagResId(type, id)).compareTo(tag) == 0) {
                    sTag = String.valueOf(id);
                    result = true;
                    break;
                }
            }

            // Unmatched text is stored as it is, without the brackets that addTag adds.
            if (!result) {
                sTag = tag;
            }

            RecordUtils.RecordDraft entry = new RecordUtils.RecordDraft();
            entry.title = item;
            entry.recordType = type;
            entry.content = sTag;

            if (AppMain.getInstance().isCacheReady())
            {
                // Nothing is written when the cache is not ready, and the caller gets no signal of
                // this.
                AppMain.getInstance().getCacheManager().saveEntry(entry);
            }
        }
        catch (Exception e)
        {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }
    }


    /**
     * 加载标签列表
     * @param item 条目
     * @param type 记录类型
     * @return 排序后的标签内容数组
     */
    public String[] listTags(String item, RecordUtils.RecordType type) {
        String[] array = new String[0];
        try
        {
            List<RecordUtils.RecordDraft> entries = new ArrayList<>();
            if (AppMain.getInstance().isCacheReady())
            {
                entries = AppMain.getInstance().getCacheManager().getEntries(item, type.getCode());
            }

            // The sort uses display text, but the array returns the raw stored content, which may
            // be ids, bracketed text or plain text.
            Collections.sort(entries, comparator);

            array = new String[entries.size()];

            for (int i =0; i < entries.size(); i++)
            {
                array[i] = entries.get(i).content;
            }
        }
        catch (Exception e)
        {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }

        return array;
    }

    /**
     * 查找Tag
     * @param type 记录类型
     * @param str 字符串
     * @return Tag
     */
    public Tag findTag(RecordUtils.RecordType type, String str) {
        Tag tag = null;
        AppMain app = AppMain.getInstance();
        Resources res = app.getResources();
        String packageName = app.getPackageName();
        // The not-set text is checked first because it belongs to no enum returned by getTags.
        if (app.getString(R.string.not_set_yet).equals(str)) {
            tag = TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET;
        } else {
            String[] tagKeys = type.getTagKeys();
            if (tagKeys == null) {
                return tag;
            }
            String tagKey = tagKeys[0];
            Tag[] tags = getTags(type);
            if (tags == null) {
                return tag;
            }

            for (Tag ntag : tags) {
                String name = ntag.getName();
                String stag = name.substring(name.lastIndexOf("_") + 1);
                // Each constant's suffix must be numeric and have a matching string resource.
                // Otherwise parseInt or getString throws out of this method to the caller.
                int itag = Integer.parseInt(stag);
                String rtag = app.getString(res.getIdentifier(tagKey + itag, "string", packageName));
                // The whole text must be equal, as in saveTag and addTag.
                if (rtag.equals(str)) {
                    return ntag;
                }
            }
        }

        return tag;
    }

    /**
     * Description: 获取标签文字
     * @param type 记录类型
     * @param tag 标签编码
     * @return 标签文字或tag原字符串
     */
    public String getTagText(RecordUtils.RecordType type, String tag) {
        String title;
        try {
            int resId = Integer.parseInt(tag);
            // getInstance() returns this same singleton, so the lookup uses the shared manager.
            title = AppMain.getInstance().getString(getInstance().findTagResId(type, resId));
            return title;
        } catch (Exception e) {
            // Non-numeric input, an unknown id, or an id whose resource lookup fails all return
            // the input unchanged.
            return tag;
        }
    }

    // ----------------------------------------------------------------------------------
    // 成员变量
    // ----------------------------------------------------------------------------------
    private TagComparator comparator = null;

    // ----------------------------------------------------------------------------------
    // 构造函数
    // ----------------------------------------------------------------------------------
    private TagManager() {
        // The field initializer has already set null before this body runs, so the check always
        // passes and each instance gets exactly one comparator.
        if (comparator == null) {
            comparator = new TagComparator();
        }
    }
}
