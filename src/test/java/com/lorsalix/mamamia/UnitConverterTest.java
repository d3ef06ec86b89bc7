/*
 * Checks UnitConverter's static conversions between metric values and imperial ones, then the
 * strings that formatMeasurement and formatRange build from the unit stored in SettingsStore under
 * each measurement key. The fmt helper writes a unit setting and then formats, and that setting
 * stays in place for the later asserts of the same method. The record overload and the range
 * checks therefore rely on the pounds-and-ounces and Fahrenheit choices made earlier in that
 * method.
 */
package com.lorsalix.mamamia;

import static com.lorsalix.mamamia.dialogs.UnitConverter.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.lorsalix.mamamia.RecordUtils.BabyRecord;
import com.lorsalix.mamamia.RecordUtils.RecordType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Conversions between the stored metric values and the display units, and their shown rounding. */
@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {

    /**
     * The application context both formats values and resolves the unit labels the expected
     * strings are built from.
     */
    private final Context ctx = AppMain.getInstance();

    @Test
    public void conversionsBothWays() {
        // 1 kg gives about 2.2046 lbs, checked to within 0.001.
        assertEquals(2.2046f, lbsFromKg(1f), 1e-3f);
        assertEquals(3.5f, kgFromLbs(lbsFromKg(3.5f)), 1e-4f);
        // 3.5 kg is about 7.716 lbs, so 7 whole pounds and 0.716 × 16 ≈ 11.46 oz.
        assertArrayEquals(new float[] { 7f, 11.46f }, lbsOzFromKg(3.5f), 0.01f);
        assertEquals(3.5f, kgFromLbsOz(lbsOzFromKg(3.5f)), 1e-4f);

        assertEquals(1f, inchFromCm(2.54f), 1e-5f);
        // 100 cm is 39.37 in, which is 3 ft (36 in) and 3.37 in.
        assertArrayEquals(new float[] { 3f, 3.37f }, ftInchFromCm(100f), 0.01f);
        // 5 ft 6 in is 66 in, and 66 × 2.54 = 167.64 cm.
        assertEquals(167.64f, cmFromFtInch(new float[] { 5f, 6f }), 1e-3f);

        // The expected 3.52 fits about 28.41 ml per fluid ounce, since 100 / 28.41 ≈ 3.52.
        assertEquals(3.52f, fluidOzFromMl(100f), 0.01f);
        assertEquals(100f, mlFromFluidOz(fluidOzFromMl(100f)), 1e-3f);

        // 37 × 9 / 5 + 32 = 98.6.
        assertEquals(98.6f, fahrenheitFromCelsius(37f), 1e-4f);
        assertEquals(37f, celsiusFromFahrenheit(98.6f), 1e-4f);
    }

    /**
     * Stores the unit under the key in the shared settings first, because formatMeasurement reads
     * the unit from there and not from a parameter.
     */
    private String fmt(String key, int unit, RecordType type, float value) {
        SettingsStore.getInstance().setInt(key, unit);
        return formatMeasurement(ctx, type, value);
    }

    /**
     * Resolving labels through the context keeps the expected strings in the same language as the
     * formatted ones.
     */
    private String s(int id) {
        return ctx.getString(id);
    }

    /**
     * The order of the asserts matters, because each fmt call leaves its unit set for the asserts
     * after it.
     */
    @Test
    public void shownValuesFollowTheChosenUnitAndRounding() {
        // Metric by default; one decimal, and ".0" dropped.
        assertEquals("36 " + s(R.string.meas_unit_temp_c), formatMeasurement(ctx, RecordType.RECORD_TEMPERATURE, 36.04f));
        // 120.4 ml is expected as "120", so this millilitre value shows no decimal, unlike the
        // one-decimal temperature above.
        assertEquals("120 " + s(R.string.meas_unit_liquid_food_ml), formatMeasurement(ctx, RecordType.RECORD_BOTTLE, 120.4f));

        assertEquals("98.6 " + s(R.string.meas_unit_temp_f), fmt("KEY_TEMPERATURE_MEAS", TemperatureUnit.F.getValue(), RecordType.RECORD_TEMPERATURE, 37f));
        // 3.5 kg is 7 lbs 11.46 oz, and the ounce part is rounded to one decimal, giving 11.5.
        assertEquals("7 " + s(R.string.meas_unit_weight_lbs) + " 11.5 " + s(R.string.meas_unit_weight_oz),
                fmt("KEY_WEIGHT_MEAS", WeightUnit.LBS_OZ.getValue(), RecordType.RECORD_WEIGHT, 3.5f));
        // 100 cm is 3 ft 3.37 in, and the inch part is rounded to 3.4.
        assertEquals("3 " + s(R.string.meas_unit_height_ft) + " 3.4 " + s(R.string.meas_unit_height_inch),
                fmt("KEY_HEIGHT_MEAS", HeightUnit.FT_INCH.getValue(), RecordType.RECORD_HEIGHT, 100f));
        // 100 ml is about 3.52 fl oz, shown as 3.5.
        assertEquals("3.5 " + s(R.string.meas_unit_liquid_food_oz), fmt("KEY_LIQUID_FOOD_MEAS", LiquidFoodUnit.OZ.getValue(), RecordType.RECORD_PUMPING, 100f));
        // 28.35 comes out as exactly 1 oz, so the trailing ".0" is dropped.
        assertEquals("1 " + s(R.string.meas_unit_solid_food_oz), fmt("KEY_SOLID_FOOD_MEAS", SolidFoodUnit.OZ.getValue(), RecordType.RECORD_SOLID, 28.35f));
        // 40 / 2.54 ≈ 15.75 in, shown as 15.7.
        assertEquals("15.7 " + s(R.string.meas_unit_circumference_inch), fmt("KEY_CIRCUMFERENCE_MEAS", CircumferenceUnit.INCH.getValue(), RecordType.RECORD_HEAD_SIZE, 40f));

        // The record overload reads the same settings.
        BabyRecord r = new BabyRecord("B", "r", RecordType.RECORD_WEIGHT, 0, 0);
        // Weight is still set to pounds and ounces by the fmt call above, so the record overload
        // gives the same text as the type-and-value form.
        r.value = 3.5f;
        assertEquals("7 " + s(R.string.meas_unit_weight_lbs) + " 11.5 " + s(R.string.meas_unit_weight_oz), formatMeasurement(ctx, r));
        // A bath record's value is formatted as a temperature, in the Fahrenheit unit chosen
        // earlier: 37 °C gives 98.6.
        r.recordType = RecordType.RECORD_BATH;
        r.value = 37f;
        assertEquals("98.6 " + s(R.string.meas_unit_temp_f), formatMeasurement(ctx, r));

        // Ranges: min and max, "-" for a height with an unset end.
        assertEquals("97.7 - 100.4" + s(R.string.meas_unit_temp_f), formatRange(ctx, RecordType.RECORD_TEMPERATURE, 0f, 36.5f, 38f));
        // A minimum of -1 marks an unset end, and the whole height range then shows only "-".
        assertEquals("-", formatRange(ctx, RecordType.RECORD_HEIGHT, 0f, -1f, 60f));
    }

    @Test
    public void aPartThatRoundsUpToAWholeUnitCarriesOver() {
        // 182.8 cm is 5 ft 11.97 in, and 3.175 kg is 6 lbs 15.99 oz.
        assertEquals("6 " + s(R.string.meas_unit_height_ft) + " 0 " + s(R.string.meas_unit_height_inch),
                fmt("KEY_HEIGHT_MEAS", HeightUnit.FT_INCH.getValue(), RecordType.RECORD_HEIGHT, 182.8f));
        // 11.97 in rounds to 12.0, a whole foot, so the feet go from 5 to 6. Likewise 15.99 oz
        // rounds to 16.0, a whole pound, so the pounds go from 6 to 7 with 0 oz.
        assertEquals("7 " + s(R.string.meas_unit_weight_lbs) + " 0 " + s(R.string.meas_unit_weight_oz),
                fmt("KEY_WEIGHT_MEAS", WeightUnit.LBS_OZ.getValue(), RecordType.RECORD_WEIGHT, 3.175f));
    }
}
