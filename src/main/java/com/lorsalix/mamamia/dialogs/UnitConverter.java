/*
 * Converts baby-record measurements from the metric values the code receives (Celsius, kg, cm, ml,
 * g) into the unit the user picked, and formats them as labelled text. Six enums each pair a unit
 * choice with an int code read from SettingsStore and a localized label, and the xxxUnitOf methods
 * turn a stored code back into an enum. The format methods switch on a record type's name resource
 * id, read the matching preference key, convert with the static helpers and join the number with
 * its label. Composite units (pounds plus ounces, feet plus inches) come from lbsOzFromKg and
 * ftInchFromCm. Those two carry a remainder that would round up to a whole pound or foot.
 */
package com.lorsalix.mamamia.dialogs;

import android.content.Context;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;

/**
 * Has only static methods and nested enums and keeps no instance state, so nothing here needs an
 * instance or any call order.
 */
public class UnitConverter {

    /**
     * Temperature display choice; the formatters treat incoming values as Celsius, so F changes
     * only how a value is shown.
     */
    public enum TemperatureUnit {
        C(0), F(1);
        /**
         * Set once by the constructor and equal to the constant's declaration position (C=0, F=1).
         * Codes read from settings are matched against these numbers by temperatureUnitOf, so
         * renumbering changes how saved preferences are interpreted.
         */
        private int value;

        private TemperatureUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Reads the label through the Context's resources, so c must be non-null; the formatters
         * append this text after the number.
         */
        public String getUnitLabel(Context c) {
            String s = "";
            // Switches on the numeric code rather than the constant. Every constant has a case, so
            // the empty default is returned only if a constant is added without one.
            switch (value) {
                case 0:
                    s = c.getResources().getString(R.string.meas_unit_temp_c);
                    break;
                case 1:
                    s = c.getResources().getString(R.string.meas_unit_temp_f);
                    break;
            }
            return s;
        }
    }

    /**
     * Weight display choice with kilograms as the input unit. LBS_OZ shows whole pounds plus
     * remaining ounces instead of a single number.
     */
    public enum WeightUnit {
        KG(0), LBS(1), LBS_OZ(2);
        private int value;

        private WeightUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * The formatters build LBS_OZ text from separate pound and ounce strings, so this label is
         * not what they print for that choice.
         */
        public String getUnitLabel(Context c) {
            String s = "";
            switch (value) {
                case 0:
                    s = c.getResources().getString(R.string.meas_unit_weight_kg);
                    break;
                case 1:
                    s = c.getResources().getString(R.string.meas_unit_weight_lbs);
                    break;
                case 2:
                    s = c.getResources().getString(R.string.meas_unit_weight_lbs_oz);
                    break;
            }
            return s;
        }
    }

    /**
     * Height display choice with centimetres as the input unit; FT_INCH splits a value into whole
     * feet and leftover inches.
     */
    public enum HeightUnit {
        CM(0), INCH(1), FT_INCH(2);
        private int value;

        private HeightUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * As with weight, the formatters print FT_INCH with separate ft and inch strings rather
         * than this label.
         */
        public String getUnitLabel(Context c) {
            String s = "";
            switch (value) {
                case 0:
                    s = c.getResources().getString(R.string.meas_unit_height_cm);
                    break;
                case 1:
                    s = c.getResources().getString(R.string.meas_unit_height_inch);
                    break;
                case 2:
                    s = c.getResources().getString(R.string.meas_unit_height_ft_inch);
                    break;
            }
            return s;
        }
    }

    /**
     * Unit for chest and head sizes. It is read from its own preference key, separate from
     * HeightUnit, and has no composite form.
     */
    public enum CircumferenceUnit {
        CM(0), INCH(1);
        private int value;

        private CircumferenceUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getUnitLabel(Context c) {
            String s = "";
            switch (value) {
                case 0:
                    s = c.getResources().getString(R.string.meas_unit_circumference_cm);
                    break;
                case 1:
                    s = c.getResources().getString(R.string.meas_unit_circumference_inch);
                    break;
            }
            return s;
        }
    }

    /**
     * Volume unit shared by bottle and pumping records; input values are millilitres.
     */
    public enum LiquidFoodUnit {
        ML(0), OZ(1);
        private int value;

        private LiquidFoodUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getUnitLabel(Context c) {
            String s = "";
            switch (value) {
                case 0:
                    s = c.getResources().getString(R.string.meas_unit_liquid_food_ml);
                    break;
                case 1:
                    s = c.getResources().getString(R.string.meas_unit_liquid_food_oz);
                    break;
            }
            return s;
        }
    }

    /**
     * Weight unit for solid food with grams as input. Its OZ code (1) is read from a different
     * preference key than LiquidFoodUnit.OZ, although the number is the same.
     */
    public enum SolidFoodUnit {
        G(0), OZ(1);
        private int value;

        private SolidFoodUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getUnitLabel(Context c) {
            String s = "";
            switch (value) {
                case 0:
                    s = c.getResources().getString(R.string.meas_unit_solid_food_g);
                    break;
                case 1:
                    s = c.getResources().getString(R.string.meas_unit_solid_food_oz);
                    break;
            }
            return s;
        }
    }

    /**
     * Multiplies by 28.41 ml per fluid ounce: 4 oz gives 113.64 ml. fluidOzFromMl divides by the
     * same factor, so the pair are inverses apart from float rounding.
     */
    public static float mlFromFluidOz(float f) {
        return 28.41f * f;
    }

    public static float fluidOzFromMl(float f) {
        return f / 28.41f;
    }

    /**
     * Uses 28.35 g per ounce, the factor also behind every pound and kilogram conversion below: 2
     * oz gives 56.7 g.
     */
    public static float gramsFromOz(float f) {
        return 28.35f * f;
    }

    public static float ozFromGrams(float f) {
        return f / 28.35f;
    }

    /**
     * Example: 98.6 F minus 32 is 66.6, and times 5/9 that gives 37 C. fahrenheitFromCelsius
     * undoes this with the factor 1.8: 1.8 x 37 + 32 = 98.6.
     */
    public static float celsiusFromFahrenheit(float f) {
        return (f - 32.0f) * 5.0f/9.0f;
    }

    public static float fahrenheitFromCelsius(float c) {
        return 1.8f * c + 32;
    }

    /**
     * 2.54 cm per inch, so 10 in gives 25.4 cm; inchFromCm divides by the same factor.
     */
    public static float cmFromInch(float f) {
        return 2.54F * f;
    }

    public static float inchFromCm(float c) {
        return c / 2.54F;
    }

    /**
     * val[0] is feet and val[1] is inches, so the array needs at least two elements; feet become
     * inches (x12) before conversion. Example: {5, 3} gives 152.4 + 7.62 = 160.02 cm.
     */
    public static float cmFromFtInch(float val[]) {
        return cmFromInch(val[0] * 12f) + cmFromInch(val[1]);
    }

    /**
     * Returns {feet, inches}, with feet a whole number stored as a float. Example: 160 cm is 62.99
     * in, or 5.249 ft, which gives 5 ft and 0.249 x 12 = 2.99 in.
     */
    public static float[] ftInchFromCm(float cm) {
        // Works in fractional feet so the whole part and the remainder can be separated next.
        float feet = inchFromCm(cm) / 12;
        // intValue truncates toward zero and keeps only the whole feet.
        int intPart = Float.valueOf(feet).intValue();
        float inch = (feet - intPart) * 12.0f;
        // Inches of 11.95 or more would show as 12 at one decimal, so they are carried into the
        // next foot. Example: 182.8 cm is 5 ft 11.97 in, which becomes 6 ft 0 in.
        if (Math.round(inch * 10) >= 120) {
            intPart++;
            inch = 0f;
        }
        return new float[] {(float)intPart, inch};
    }

    /**
     * Goes through grams with the 28.35 factor, then divides by 1000.
     */
    public static float kgFromOz(float oz) {
        return gramsFromOz(oz) / 1000.0f;
    }

    /**
     * Pounds are first turned into ounces (16 each). Example: 7 lb is 112 oz, or 3175.2 g, or
     * 3.1752 kg.
     */
    public static float kgFromLbs(float lbs) {
        return kgFromOz(16.0f * lbs);
    }

    /**
     * lbs[0] holds pounds and lbs[1] ounces. Example: {7, 8} gives 3.1752 + 0.2268 = 3.402 kg.
     */
    public static float kgFromLbsOz(float[] lbs) {
        return kgFromLbs(lbs[0]) + kgFromOz(lbs[1]);
    }

    /**
     * Reverses kgFromLbs: kilograms to grams, grams to ounces, then 16 ounces per pound. Example:
     * 3.5 kg is 3500 g, 123.46 oz, 7.716 lb.
     */
    public static float lbsFromKg(float kg) {
        return ozFromGrams(1000.0f * kg) / 16.0f;
    }

    public static float ozFromLbs(float lbs) {
        return lbs * 16.0f;
    }

    /**
     * Returns {pounds, ounces} with whole pounds first. Example: 3.5 kg is 7.716 lb, which gives 7
     * lb and 0.716 x 16 = 11.46 oz.
     */
    public static float[] lbsOzFromKg(float kg) {
        float total = lbsFromKg(kg);
        int lbs = Float.valueOf(total).intValue();
        // Only the fraction of a pound left after truncation is turned into ounces.
        float oz = ozFromLbs(total - lbs);
        // Ounces of 15.95 or more would show as 16 at one decimal, so they roll into the next
        // pound. Example: 3.628 kg is 7.998 lb, or 7 lb 15.97 oz, which becomes 8 lb 0 oz.
        if (Math.round(oz * 10) >= 160) {
            lbs++;
            oz = 0f;
        }
        return new float[] {(float)lbs, oz};
    }

    /**
     * Turns a stored preference code back into a unit; any code other than 1, valid or not, yields
     * CM.
     */
    public static CircumferenceUnit circumferenceUnitOf(int val) {
        if(val == CircumferenceUnit.CM.getValue()) return CircumferenceUnit.CM;
        else if(val == CircumferenceUnit.INCH.getValue()) return CircumferenceUnit.INCH;
        else return CircumferenceUnit.CM;
    }

    /**
     * Formats a metric value in the user's chosen unit. For example, 3.5 kg with LBS selected is
     * converted to 7.716 before formatting. Record types not listed in the switch produce an empty
     * string.
     */
    public static String formatMeasurement(Context c, RecordUtils.RecordType type, float value) {
        String s = "";
        TemperatureUnit temperatureUnit;
        // The preference is read on every call, so a settings change shows on the next format with
        // nothing cached.
        SettingsStore settingsStore = SettingsStore.getInstance();
        // Dispatches on the type's name resource id, so bath shares the temperature branch, chest
        // shares head size and bottle shares pumping.
        switch(type.getNameResId()) {
            case R.string.record_bath:
            case R.string.record_temperature:
                temperatureUnit = temperatureUnitOf(settingsStore.getInt("KEY_TEMPERATURE_MEAS", TemperatureUnit.C.getValue()));
                switch(temperatureUnit) {
                    case C:
                        // Any ".0" in the formatted number is removed, so a whole value printed
                        // with one decimal, such as 37.0, shows as 37. The label follows after one
                        // space.
                        s = RecordUtils.createDecimalFormat(1).format(value).replace(".0", "") +
                                " " + temperatureUnit.getUnitLabel(c);
                        break;
                    case F:
                        s = RecordUtils.createDecimalFormat(1).format(
                                fahrenheitFromCelsius(value)).replace(".0", "") +
                                " " + temperatureUnit.getUnitLabel(c);
                        break;
                }
                break;
            case R.string.record_weight:
                // Weights arrive in kilograms: LBS prints one converted number, while LBS_OZ
                // splits it into two.
                WeightUnit weightUnit = weightUnitOf(settingsStore.getInt("KEY_WEIGHT_MEAS",
                        WeightUnit.KG.getValue()));
                switch(weightUnit) {
                    case KG:
                        s = RecordUtils.createDecimalFormat(1).format(value).replace(".0", "") +
                                " " + weightUnit.getUnitLabel(c);
                        break;
                    case LBS:
                        s = RecordUtils.createDecimalFormat(1).format(
                                lbsFromKg(value)).replace(".0", "") + " " + weightUnit.getUnitLabel(c);
                        break;
                    case LBS_OZ:
                        // Whole pounds are formatted with no decimals and ounces with one. Each
                        // part gets its own label string, and the carry in lbsOzFromKg keeps the
                        // ounces below 15.95.
                        float[] lbsOz = lbsOzFromKg(value);
                        String oz = RecordUtils.createDecimalFormat(1).format(lbsOz[1]).replace(".0", "");
                        s = RecordUtils.createDecimalFormat(0).format(lbsOz[0]) + " " +
                                c.getResources().getString(R.string.meas_unit_weight_lbs) + " " +
                                oz + " " + c.getResources().getString(R.string.meas_unit_weight_oz);
                        break;
                }
                break;
            case R.string.record_height:
                HeightUnit heightUnit = heightUnitOf(settingsStore.getInt("KEY_HEIGHT_MEAS",
                        HeightUnit.CM.getValue()));
                switch(heightUnit) {
                    case CM:
                        s = RecordUtils.createDecimalFormat(1).format(value).replace(".0", "") +
                                " " + heightUnit.getUnitLabel(c);
                        break;
                    case INCH:
                        s = RecordUtils.createDecimalFormat(1).format(inchFromCm(value)
                                ).replace(".0", "") + " " + heightUnit.getUnitLabel(c);
                        break;
                    case FT_INCH:
                        // The carry in ftInchFromCm keeps the inch part below 11.95, so this text
                        // does not show 12 inches next to a foot count.
                        float[] ftInch = ftInchFromCm(value);
                        String inch = RecordUtils.createDecimalFormat(1).format(ftInch[1]).replace(".0", "");
                        s = RecordUtils.createDecimalFormat(0).format(ftInch[0]) + " " +
                                c.getResources().getString(R.string.meas_unit_height_ft) + " " +
                                inch + " " + c.getResources().getString(R.string.meas_unit_height_inch);
                        break;
                }
                break;
            case R.string.record_chest_size:
            case R.string.record_head_size:
                CircumferenceUnit circumferenceUnit = circumferenceUnitOf(settingsStore.getInt("KEY_CIRCUMFERENCE_MEAS",
                        CircumferenceUnit.CM.getValue()));
                switch(circumferenceUnit) {
                    case CM:
                        s = RecordUtils.createDecimalFormat(1).format(value).replace(".0", "") +
                                " " + circumferenceUnit.getUnitLabel(c);
                        break;
                    case INCH:
                        s = RecordUtils.createDecimalFormat(1).format(inchFromCm(value)
                                ).replace(".0", "") + " " + circumferenceUnit.getUnitLabel(c);
                        break;
                }
                break;
            case R.string.record_bottle:
            case R.string.record_pumping:
                LiquidFoodUnit liquidUnit = liquidUnitOf(settingsStore.getInt("KEY_LIQUID_FOOD_MEAS",
                        LiquidFoodUnit.ML.getValue()));
                switch(liquidUnit) {
                    case ML:
                        // Millilitres use createDecimalFormat(0), while the ounce branch below
                        // uses one decimal.
                        s = RecordUtils.createDecimalFormat(0).format(value).replace(".0", "") +
                                " " + liquidUnit.getUnitLabel(c);
                        break;
                    case OZ:
                        // Example: 120 ml is divided by 28.41, giving 4.224 oz before formatting.
                        s = RecordUtils.createDecimalFormat(1).format(fluidOzFromMl(value)
                                ).replace(".0", "") + " " + liquidUnit.getUnitLabel(c);
                        break;
                }
                break;
            case R.string.record_solid:
                SolidFoodUnit solidUnit = solidUnitOf(settingsStore.getInt("KEY_SOLID_FOOD_MEAS",
                        SolidFoodUnit.G.getValue()));
                switch(solidUnit) {
                    case G:
                        s = RecordUtils.createDecimalFormat(0).format(value).replace(".0", "") +
                                " " + solidUnit.getUnitLabel(c);
                        break;
                    case OZ:
                        // Example: 100 g is divided by 28.35, giving 3.527 oz before formatting.
                        s = RecordUtils.createDecimalFormat(1).format(ozFromGrams(value)
                                ).replace(".0", "") + " " + solidUnit.getUnitLabel(c);
                        break;
                }
                break;
        }
        return s;
    }

    /**
     * Takes recordType and value from the record and otherwise follows the same branches,
     * preference keys and formatting as the (type, value) overload. Both must change together when
     * a unit or record type is added.
     */
    public static String formatMeasurement(Context c, RecordUtils.BabyRecord r) {
        String s = "";
        TemperatureUnit temperatureUnit;
        SettingsStore settingsStore = SettingsStore.getInstance();
        // r and its recordType must be non-null; r.value is read as a metric value.
        switch(r.recordType.getNameResId()) {
            case R.string.record_bath:
            case R.string.record_temperature:
                temperatureUnit = temperatureUnitOf(settingsStore.getInt("KEY_TEMPERATURE_MEAS", TemperatureUnit.C.getValue()));
                switch(temperatureUnit) {
                    case C:
                        s = RecordUtils.createDecimalFormat(1).format(r.value).replace(".0", "") +
                                " " + temperatureUnit.getUnitLabel(c);
                        break;
                    case F:
                        s = RecordUtils.createDecimalFormat(1).format(
                                fahrenheitFromCelsius(r.value)).replace(".0", "") +
                                " " + temperatureUnit.getUnitLabel(c);
                        break;
                }
                break;
            case R.string.record_weight:
                WeightUnit weightUnit = weightUnitOf(settingsStore.getInt("KEY_WEIGHT_MEAS",
                        WeightUnit.KG.getValue()));
                switch(weightUnit) {
                    case KG:
                        s = RecordUtils.createDecimalFormat(1).format(r.value).replace(".0", "") +
                                " " + weightUnit.getUnitLabel(c);
                        break;
                    case LBS:
                        s = RecordUtils.createDecimalFormat(1).format(
                                    lbsFromKg(r.value)).replace(".0", "") + " " + weightUnit.getUnitLabel(c);
                        break;
                    case LBS_OZ:
                        float[] lbsOz = lbsOzFromKg(r.value);
                        String oz = RecordUtils.createDecimalFormat(1).format(lbsOz[1]).replace(".0", "");
                        s = RecordUtils.createDecimalFormat(0).format(lbsOz[0]) + " " +
                                c.getResources().getString(R.string.meas_unit_weight_lbs) + " " +
                                oz + " " + c.getResources().getString(R.string.meas_unit_weight_oz);
                        break;
                }
                break;
            case R.string.record_height:
                HeightUnit heightUnit = heightUnitOf(settingsStore.getInt("KEY_HEIGHT_MEAS",
                        HeightUnit.CM.getValue()));
                switch(heightUnit) {
                    case CM:
                        s = RecordUtils.createDecimalFormat(1).format(r.value).replace(".0", "") +
                                " " + heightUnit.getUnitLabel(c);
                        break;
                    case INCH:
                        s = RecordUtils.createDecimalFormat(1).format(inchFromCm(r.value)
                                ).replace(".0", "") + " " + heightUnit.getUnitLabel(c);
                        break;
                    case FT_INCH:
                        float[] ftInch = ftInchFromCm(r.value);
                        String inch = RecordUtils.createDecimalFormat(1).format(ftInch[1]).replace(".0", "");
                        s = RecordUtils.createDecimalFormat(0).format(ftInch[0]) + " " +
                                c.getResources().getString(R.string.meas_unit_height_ft) + " " +
                                inch + " " + c.getResources().getString(R.string.meas_unit_height_inch);
                        break;
                }
                break;
            case R.string.record_chest_size:
            case R.string.record_head_size:
                CircumferenceUnit circumferenceUnit = circumferenceUnitOf(settingsStore.getInt("KEY_CIRCUMFERENCE_MEAS",
                        CircumferenceUnit.CM.getValue()));
                switch(circumferenceUnit) {
                    case CM:
                        s = RecordUtils.createDecimalFormat(1).format(r.value).replace(".0", "") +
                                " " + circumferenceUnit.getUnitLabel(c);
                        break;
                    case INCH:
                        s = RecordUtils.createDecimalFormat(1).format(inchFromCm(r.value)
                                ).replace(".0", "") + " " + circumferenceUnit.getUnitLabel(c);
                        break;
                }
                break;
            case R.string.record_bottle:
            case R.string.record_pumping:
                LiquidFoodUnit liquidUnit = liquidUnitOf(settingsStore.getInt("KEY_LIQUID_FOOD_MEAS",
                        LiquidFoodUnit.ML.getValue()));
                switch(liquidUnit) {
                    case ML:
                        s = RecordUtils.createDecimalFormat(0).format(r.value).replace(".0", "") +
                                " " + liquidUnit.getUnitLabel(c);
                        break;
                    case OZ:
                        s = RecordUtils.createDecimalFormat(1).format(fluidOzFromMl(r.value)
                                ).replace(".0", "") + " " + liquidUnit.getUnitLabel(c);
                        break;
                }
                break;
            case R.string.record_solid:
                SolidFoodUnit solidUnit = solidUnitOf(settingsStore.getInt("KEY_SOLID_FOOD_MEAS",
                        SolidFoodUnit.G.getValue()));
                switch(solidUnit) {
                    case G:
                        s = RecordUtils.createDecimalFormat(0).format(r.value).replace(".0", "") +
                                " " + solidUnit.getUnitLabel(c);
                        break;
                    case OZ:
                        s = RecordUtils.createDecimalFormat(1).format(ozFromGrams(r.value)
                                ).replace(".0", "") + " " + solidUnit.getUnitLabel(c);
                        break;
                }
                break;
        }
        return s;
    }

    /**
     * For temperature, weight, height and circumference this formats min to max in the chosen
     * unit. For bottle, pumping and solid it ignores min and max and formats value alone, as
     * formatMeasurement does. Unlisted types return "-".
     */
    public static String formatRange(Context c, RecordUtils.RecordType type, float value, float min, float max) {
        // "-" is also what comes back when a height range is marked unknown.
        String s = "-";
        TemperatureUnit temperatureUnit;
        SettingsStore settingsStore = SettingsStore.getInstance();
        switch(type.getNameResId()) {
            case R.string.record_bath:
            case R.string.record_temperature:
                temperatureUnit = temperatureUnitOf(settingsStore.getInt("KEY_TEMPERATURE_MEAS", TemperatureUnit.C.getValue()));
                switch(temperatureUnit) {
                    case C:
                        // Here the max number runs straight into the label with no space, unlike
                        // formatMeasurement. The "-" between the two ends does have spaces on both
                        // sides.
                        s = RecordUtils.createDecimalFormat(1).format(min).replace(".0", "") + " - " +
                                RecordUtils.createDecimalFormat(1).format(max).replace(".0", "") +
                                temperatureUnit.getUnitLabel(c);
                        break;
                    case F:
                        s = RecordUtils.createDecimalFormat(1).format(
                                fahrenheitFromCelsius(min)).replace(".0", "") + " - " +
                                RecordUtils.createDecimalFormat(1).format(
                                        fahrenheitFromCelsius(max)).replace(".0", "") +
                                        temperatureUnit.getUnitLabel(c);
                        break;
                }
                break;
            case R.string.record_weight:
                WeightUnit weightUnit = weightUnitOf(settingsStore.getInt("KEY_WEIGHT_MEAS",
                        WeightUnit.KG.getValue()));
                switch(weightUnit) {
                    case KG:
                        s = RecordUtils.createDecimalFormat(1).format(min).replace(".0", "") + " - " +
                                RecordUtils.createDecimalFormat(1).format(max).replace(".0", "") +
                                weightUnit.getUnitLabel(c);
                        break;
                    case LBS:
                        s = RecordUtils.createDecimalFormat(1).format(
                                lbsFromKg(min)).replace(".0", "") + " - " +
                                RecordUtils.createDecimalFormat(1).format(
                                        lbsFromKg(max)).replace(".0", "") + weightUnit.getUnitLabel(c);
                        break;
                    // Each end becomes a pound-and-ounce pair, and " -" plus a newline puts the
                    // range on two lines.
                    case LBS_OZ:
                        float[] minLbsOz = lbsOzFromKg(min);
                        String minOz = RecordUtils.createDecimalFormat(1).format(
                                minLbsOz[1]).replace(".0", "");
                        s = RecordUtils.createDecimalFormat(0).format(minLbsOz[0]) + " " +
                                c.getResources().getString(R.string.meas_unit_weight_lbs) + " " +
                                minOz + " " + c.getResources().getString(R.string.meas_unit_weight_oz) +
                                " -\n";
                        // The max end is converted and appended the same way after the line break.
                        float[] maxLbsOz = lbsOzFromKg(max);
                        String maxOz = RecordUtils.createDecimalFormat(1).format(
                                maxLbsOz[1]).replace(".0", "");
                        s += RecordUtils.createDecimalFormat(0).format(maxLbsOz[0]) + " " +
                                c.getResources().getString(R.string.meas_unit_weight_lbs) + " " +
                                maxOz + " " + c.getResources().getString(R.string.meas_unit_weight_oz);
                        break;
                }
                break;
            case R.string.record_height:
                // -1 in either bound marks an unknown height range. The method then returns "-"
                // without reading the height preference.
                if(min == -1 || max == -1) break;
                HeightUnit heightUnit = heightUnitOf(settingsStore.getInt("KEY_HEIGHT_MEAS",
                        HeightUnit.CM.getValue()));
                switch(heightUnit) {
                    case CM:
                        s = RecordUtils.createDecimalFormat(1).format(min).replace(".0", "") + " - " +
                                RecordUtils.createDecimalFormat(1).format(max).replace(".0", "") +
                                heightUnit.getUnitLabel(c);
                        break;
                    case INCH:
                        s = RecordUtils.createDecimalFormat(1).format(inchFromCm(min)
                                ).replace(".0", "") + " - " +
                                RecordUtils.createDecimalFormat(1).format(inchFromCm(max)
                                        ).replace(".0", "") + heightUnit.getUnitLabel(c);
                        break;
                    case FT_INCH:
                        // As in the pound-and-ounce case, the ends go on separate lines, here
                        // joined by " - " and a newline.
                        float[] ftInchMin = ftInchFromCm(min);
                        String inchMin = RecordUtils.createDecimalFormat(1).format(ftInchMin[1]).replace(".0", "");
                        s = RecordUtils.createDecimalFormat(0).format(ftInchMin[0]) + " " +
                                c.getResources().getString(R.string.meas_unit_height_ft) + " " +
                                inchMin + " " + c.getResources().getString(R.string.meas_unit_height_inch) +
                                " - \n";
                        float[] ftInchMax = ftInchFromCm(max);
                        String inchMax = RecordUtils.createDecimalFormat(1).format(ftInchMax[1]).replace(".0", "");
                        s += RecordUtils.createDecimalFormat(0).format(ftInchMax[0]) + " " +
                                c.getResources().getString(R.string.meas_unit_height_ft) + " " +
                                inchMax + " " + c.getResources().getString(R.string.meas_unit_height_inch);
                        break;
                }
                break;
            case R.string.record_chest_size:
            case R.string.record_head_size:
                CircumferenceUnit circumferenceUnit = circumferenceUnitOf(settingsStore.getInt("KEY_CIRCUMFERENCE_MEAS",
                        CircumferenceUnit.CM.getValue()));
                switch(circumferenceUnit) {
                    case CM:
                        s = RecordUtils.createDecimalFormat(1).format(min).replace(".0", "") + " - " +
                                RecordUtils.createDecimalFormat(1).format(max).replace(".0", "") +
                                circumferenceUnit.getUnitLabel(c);
                        break;
                    case INCH:
                        s = RecordUtils.createDecimalFormat(1).format(inchFromCm(min)
                                ).replace(".0", "") + " - " +
                                RecordUtils.createDecimalFormat(1).format(inchFromCm(max)
                                        ).replace(".0", "") + circumferenceUnit.getUnitLabel(c);
                        break;
                }
                break;
            case R.string.record_bottle:
            case R.string.record_pumping:
                LiquidFoodUnit liquidUnit = liquidUnitOf(settingsStore.getInt("KEY_LIQUID_FOOD_MEAS",
                        LiquidFoodUnit.ML.getValue()));
                switch(liquidUnit) {
                    case ML:
                        s = RecordUtils.createDecimalFormat(0).format(value).replace(".0", "") +
                                " " + liquidUnit.getUnitLabel(c);
                        break;
                    case OZ:
                        s = RecordUtils.createDecimalFormat(1).format(fluidOzFromMl(value)
                                ).replace(".0", "") + " " + liquidUnit.getUnitLabel(c);
                        break;
                }
                break;
            case R.string.record_solid:
                SolidFoodUnit solidUnit = solidUnitOf(settingsStore.getInt("KEY_SOLID_FOOD_MEAS",
                        SolidFoodUnit.G.getValue()));
                switch(solidUnit) {
                    case G:
                        s = RecordUtils.createDecimalFormat(0).format(value).replace(".0", "") +
                                " " + solidUnit.getUnitLabel(c);
                        break;
                    case OZ:
                        s = RecordUtils.createDecimalFormat(1).format(ozFromGrams(value)
                                ).replace(".0", "") + " " + solidUnit.getUnitLabel(c);
                        break;
                }
                break;
        }
        return s;
    }

    /**
     * Returns a fixed maximum per record name resource id; unlike the format methods, it takes the
     * raw int id, not a RecordType.
     */
    public static float maxValueFor(int type) {
        switch(type) {
            case R.string.record_weight:
                return 100.9f;
            case R.string.record_height:
                return 200.9f;
            case R.string.record_head_size:
            case R.string.record_chest_size:
                return 200.9f;
            case R.string.record_bottle:
            case R.string.record_pumping:
                return 1000.0f;
            case R.string.record_solid:
                return 500.0f;
            case R.string.record_temperature:
                return 42.0f;
            case R.string.record_bath:
                return 45.0f;
            // Any id not listed above returns 0.
            default:
                return 0.0f;
        }
    }

    /**
     * Returns 15 for weight, 11 for height and 9 for every other id. The listed cases all fall
     * through to the default, so only the first two differ from it.
     */
    public static float stepFor(int type) {
        switch(type) {
            case R.string.record_weight:
                return 15.0f;
            case R.string.record_height:
                return 11.0f;
            case R.string.record_head_size:
            case R.string.record_chest_size:
            case R.string.record_bottle:
            case R.string.record_pumping:
            case R.string.record_solid:
            case R.string.record_temperature:
            case R.string.record_bath:
            default:
                return 9.0f;
        }
    }

    /**
     * Maps code 0 to C and any other code, including an invalid one, to F; the other lookups fall
     * back to their first constant instead.
     */
    public static TemperatureUnit temperatureUnitOf(int val) {
        if(val == TemperatureUnit.C.getValue()) return TemperatureUnit.C;
        else if(val == TemperatureUnit.F.getValue()) return TemperatureUnit.F;
        else return TemperatureUnit.F;
    }

    /**
     * Codes 0, 1 and 2 map to KG, LBS and LBS_OZ, and anything else becomes KG.
     */
    public static WeightUnit weightUnitOf(int val) {
        if(val == WeightUnit.KG.getValue()) return WeightUnit.KG;
        else if(val == WeightUnit.LBS.getValue()) return WeightUnit.LBS;
        else if(val == WeightUnit.LBS_OZ.getValue()) return WeightUnit.LBS_OZ;
        else return WeightUnit.KG;
    }

    /**
     * Codes 0, 1 and 2 map to CM, INCH and FT_INCH; any other code becomes CM.
     */
    public static HeightUnit heightUnitOf(int val) {
        if(val == HeightUnit.CM.getValue()) return HeightUnit.CM;
        else if(val == HeightUnit.INCH.getValue()) return HeightUnit.INCH;
        else if(val == HeightUnit.FT_INCH.getValue()) return HeightUnit.FT_INCH;
        else return HeightUnit.CM;
    }

    /**
     * Code 1 gives OZ and any other code gives ML.
     */
    public static LiquidFoodUnit liquidUnitOf(int val) {
        if(val == LiquidFoodUnit.ML.getValue()) return LiquidFoodUnit.ML;
        else if(val == LiquidFoodUnit.OZ.getValue()) return LiquidFoodUnit.OZ;
        else return LiquidFoodUnit.ML;
    }

    /**
     * Code 1 gives OZ; any other stored value formats solid food in grams.
     */
    public static SolidFoodUnit solidUnitOf(int val) {
        if(val == SolidFoodUnit.G.getValue()) return SolidFoodUnit.G;
        else if(val == SolidFoodUnit.OZ.getValue()) return SolidFoodUnit.OZ;
        else return SolidFoodUnit.G;
    }
}
