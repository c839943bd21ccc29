/*
 * Holds a fixed table of Iranian provinces, each mapped to its list of city names, built once when
 * the class is first initialized. The static block fills an insertion-ordered map, and two static
 * lookups read it. One lists the province keys in the order they were inserted, and the other
 * returns the city list for one exact province key. No method here adds or removes entries after
 * initialization, so every caller reads the same table.
 */
package com.example.eltaxi_driver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so callers use the class name directly. The static block runs before the
 * first call to either lookup, and the JVM's class initialization makes the filled map visible to
 * all threads.
 */
public class IranProvincesCities {

    /**
     * Keys are province names and values are their city lists. LinkedHashMap keeps insertion
     * order, so the order of the puts in the static block is the order callers see. A second put
     * with an existing key would replace that key's list but keep its original position.
     */
    private static final Map<String, List<String>> data = new LinkedHashMap<>();

    static {

        // استان فارس
        data.put("فارس", Arrays.asList(
                "شیراز", "مرودشت", "فسا", "جهرم", "کازرون", "لار", "لامرد", "گراش", "زرین‌دشت",
                "نی‌ریز", "استهبان", "اقلید", "آباده", "سپیدان", "خرامه", "خرم‌بید", "سروستان",
                "قیر و کارزین", "مهر", "فراشبند", "فیروزآباد", "رستم", "بوانات", "بیضا", "کوار", "خفر", "زرقان"
        ));

        // استان تهران
        data.put("تهران", Arrays.asList(
                "تهران", "شهریار", "اسلامشهر", "ملارد", "قدس", "ورامین", "بهارستان", "ری", "پردیس",
                "رباط‌کریم", "پاکدشت", "قرچک", "دماوند", "پیشوا", "فیروزکوه"
        ));

        // استان آذربایجان شرقی
        data.put("آذربایجان شرقی", Arrays.asList(
                "تبریز", "مراغه", "مرند", "میانه", "اهر", "سراب", "بناب", "شبستر", "ملکان",
                "آذرشهر", "اسکو", "بستان‌آباد", "هشترود", "ورزقان", "جلفا", "چاراویماق", "کلیبر", "خداآفرین"
        ));

        // استان آذربایجان غربی
        data.put("آذربایجان غربی", Arrays.asList(
                "ارومیه", "خوی", "بوکان", "مهاباد", "سلماس", "میاندوآب", "پیرانشهر", "شاهین‌دژ",
                "چالدران", "تکاب", "اشنویه", "سردشت", "نقده"
        ));

        // استان اردبیل
        data.put("اردبیل", Arrays.asList(
                "اردبیل", "مشگین‌شهر", "پارس‌آباد", "خلخال", "گرمی", "بیله‌سوار", "نمین", "نیر", "کوثر",
                "سرعین"
        ));

        // استان اصفهان
        data.put("اصفهان", Arrays.asList(
                "اصفهان", "کاشان", "نجف‌آباد", "خمینی‌شهر", "لنجان", "شاهین‌شهر", "مبارکه", "فلاورجان",
                "شهرضا", "برخوار", "آران و بیدگل", "گلپایگان", "سمیرم", "نائین", "خور و بیابانک",
                "دهاقان", "تیران و کرون", "فریدون‌شهر", "فریدن"
        ));

        // استان البرز
        data.put("البرز", Arrays.asList(
                "کرج", "نظرآباد", "ساوجبلاغ", "اشتهارد", "طالقان", "فردیس"
        ));

        // استان ایلام
        data.put("ایلام", Arrays.asList(
                "ایلام", "دهلران", "آبدانان", "دره‌شهر", "مهران", "ایوان", "ملکشاهی", "بدره", "چرداول"
        ));

        // استان بوشهر
        data.put("بوشهر", Arrays.asList(
                "بوشهر", "برازجان", "کنگان", "گناوه", "دشتستان", "دشتی", "تنگستان", "دیر", "جم", "دیلم"
        ));

        // استان چهارمحال و بختیاری
        data.put("چهارمحال و بختیاری", Arrays.asList(
                "شهرکرد", "بروجن", "فارسان", "لردگان", "کوهرنگ", "اردل", "کیار", "سامان"
        ));

        // استان خراسان جنوبی
        data.put("خراسان جنوبی", Arrays.asList(
                "بیرجند", "قائنات", "نهبندان", "سربیشه", "درمیان", "فردوس", "خوسف", "زیرکوه"
        ));

        // استان خراسان رضوی
        data.put("خراسان رضوی", Arrays.asList(
                "مشهد", "نیشابور", "سبزوار", "تربت‌حیدریه", "قوچان", "کاشمر", "تربت‌جام",
                "خواف", "چناران", "سرخس", "باخرز", "فیروزه", "فریمان", "طرقبه شاندیز"
        ));

        // استان خراسان شمالی
        data.put("خراسان شمالی", Arrays.asList(
                "بجنورد", "شیروان", "اسفراین", "راز و جرگلان", "مانه و سملقان", "جاجرم", "گرمه", "فاروج"
        ));

        // استان خوزستان
        data.put("خوزستان", Arrays.asList(
                "اهواز", "آبادان", "خرمشهر", "دزفول", "شوشتر", "اندیمشک", "ماهشهر", "ایذه",
                "بهبهان", "شوش", "رامهرمز", "امیدیه", "هندیجان", "بندر امام خمینی", "باوی"
        ));

        // استان زنجان
        data.put("زنجان", Arrays.asList(
                "زنجان", "ابهر", "خدابنده", "خرمدره", "طارم", "ماه‌نشان", "ایجرود"
        ));

        // استان سمنان
        data.put("سمنان", Arrays.asList(
                "سمنان", "شاهرود", "دامغان", "گرمسار", "مهدی‌شهر", "آرادان", "میامی"
        ));

        // استان سیستان و بلوچستان
        data.put("سیستان و بلوچستان", Arrays.asList(
                "زاهدان", "چابهار", "ایرانشهر", "زابل", "خاش", "کنارک", "سراوان", "سرباز",
                "نیک‌شهر", "میرجاوه", "سیب و سوران"
        ));

        // استان قزوین
        data.put("قزوین", Arrays.asList(
                "قزوین", "البرز", "بوئین‌زهرا", "تاکستان", "آبیک", "آوج"
        ));

        // استان قم
        data.put("قم", Arrays.asList(
                "قم", "کهک"
        ));

        // استان کردستان
        data.put("کردستان", Arrays.asList(
                "سنندج", "سقز", "بانه", "مریوان", "بیجار", "قروه", "کامیاران", "دهگلان", "دیواندره"
        ));

        // استان کرمان
        data.put("کرمان", Arrays.asList(
                "کرمان", "سیرجان", "رفسنجان", "جیرفت", "بم", "زرند", "راور", "عنبرآباد", "بردسیر",
                "کهنوج", "فهرج", "منوجان", "رودبار جنوب"
        ));

        // استان کرمانشاه
        data.put("کرمانشاه", Arrays.asList(
                "کرمانشاه", "اسلام‌آباد غرب", "سنقر", "سرپل‌ذهاب", "کنگاور", "پاوه",
                "قصر شیرین", "گیلانغرب", "جوانرود"
        ));

        // استان کهگیلویه و بویراحمد
        data.put("کهگیلویه و بویراحمد", Arrays.asList(
                "یاسوج", "دهدشت", "گچساران", "باشت", "لنده", "چرام"
        ));

        // استان گلستان
        data.put("گلستان", Arrays.asList(
                "گرگان", "گنبد کاووس", "آق‌قلا", "بندرترکمن", "علی‌آباد کتول", "کلاله",
                "مراوه‌تپه", "کردکوی", "گمیشان", "رامیان", "مینودشت"
        ));

        // استان گیلان
        data.put("گیلان", Arrays.asList(
                "رشت", "بندر انزلی", "لاهیجان", "لنگرود", "آستارا", "صومعه‌سرا", "رودسر",
                "فومن", "ماسال", "شفت", "رضوانشهر", "تالش", "سیاهکل", "املش"
        ));

        // استان لرستان
        data.put("لرستان", Arrays.asList(
                "خرم‌آباد", "بروجرد", "دورود", "الیگودرز", "کوهدشت", "نورآباد",
                "ازنا", "پلدختر", "الشتر"
        ));

        // استان مازندران
        data.put("مازندران", Arrays.asList(
                "ساری", "بابل", "آمل", "قائم‌شهر", "بابلسر", "نور", "چالوس", "تنکابن",
                "نکا", "بهشهر", "جویبار", "محمودآباد", "رامسر", "فریدونکنار"
        ));

        // استان مرکزی
        data.put("مرکزی", Arrays.asList(
                "اراک", "ساوه", "خمین", "محلات", "دلیجان", "شازند", "کمیجان", "تفرش",
                "آشتیان"
        ));

        // استان هرمزگان
        data.put("هرمزگان", Arrays.asList(
                "بندرعباس", "میناب", "قشم", "بندر لنگه", "حاجی‌آباد", "رودان", "جاسک",
                "بستک", "پارسیان", "بندر خمیر"
        ));

        // استان همدان
        data.put("همدان", Arrays.asList(
                "همدان", "ملایر", "نهاوند", "اسدآباد", "تویسرکان", "رزن", "فامنین", "بهار"
        ));

        // استان یزد
        data.put("یزد", Arrays.asList(
                "یزد", "میبد", "اردکان", "ابرکوه", "بافق", "مهریز", "تفت", "اشکذر", "خاتم"
        ));
    }

    /**
     * Returns province names in insertion order, not sorted. Because the first put is "فارس",
     * getProvinces().get(0) is "فارس".
     */
    public static List<String> getProvinces() {
        // Copying the key set gives each caller an independent, resizable list, so sorting or
        // removing items from it leaves the map unchanged.
        return new ArrayList<>(data.keySet());
    }

    /**
     * Looks up cities by exact String.equals match on the province key. Names must match character
     * for character, including any joiner characters inside them. A city that has the same name as
     * a province, such as "البرز" listed under "قزوین", does not affect lookup, because only keys
     * are searched. For example, getCities("قم") returns the two-element list "قم", "کهک".
     */
    public static List<String> getCities(String province) {
        // The null check short-circuits before containsKey. With the key check, a name that is not
        // in the map falls through to the empty result instead of returning null from get.
        if (province != null && data.containsKey(province)) {
            // This is the list instance stored in the map, shared by every caller. It comes from
            // Arrays.asList, so it is fixed-size: add or remove throws
            // UnsupportedOperationException.
            return data.get(province);
        }
        // Null and unknown provinces both get an immutable empty list, never null, so callers can
        // iterate the result without a null check.
        return Collections.emptyList();
    }
}
