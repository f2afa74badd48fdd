/*
 * scale_algorithm: body-composition figures for com.lanvilio.bravlib.scale.algorithm.NativeLib.
 * H is the height in cm, W the weight in kg and R the impedance in ohms. Rates are in %, masses
 * in kg, and every figure but the ints is rounded to one decimal.
 */
#include <jni.h>
#include <math.h>

#define SCALE_ALGORITHM_VERSION "scale_algorithm 1.0.0"

static double clamp(double value, double low, double high) {
    return value < low ? low : (value > high ? high : value);
}

static double round1(double value) {
    return round(value * 10) / 10;
}

/* 0 below the range, 1 in it, 2 above it */
static int level(double value, double low, double high) {
    return value < low ? 0 : (value > high ? 2 : 1);
}

static void setDouble(JNIEnv *env, jclass cls, jobject obj, const char *name, double value) {
    (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, cls, name, "D"), value);
}

static void setInt(JNIEnv *env, jclass cls, jobject obj, const char *name, int value) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

/*
 * The arguments come in the order BravScaleData passes them: model (1 common, 2 asia), sex
 * (0 female, 1 male), height, age, athlete (1 or 0), weight and two impedance readings.
 */
JNIEXPORT jobject JNICALL
Java_com_lanvilio_bravlib_scale_algorithm_NativeLib_buildScaleMeasurement(
        JNIEnv *env, jobject thiz, jint model, jint sex, jint height, jint age, jint athlete,
        jdouble weight, jint impedance, jint impedance2) {
    jclass cls = (*env)->FindClass(env, "com/lanvilio/bravlib/scale/algorithm/ScaleMeasurement");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    double H = height;
    double W = weight;
    double R = (impedance + impedance2) / 2.0;

    double bmi = W / ((H / 100) * (H / 100));

    setDouble(env, cls, result, "weight", W);
    setDouble(env, cls, result, "bmi", round1(bmi));
    /* Without impedance only weight and bmi can be known. */
    if (R <= 0) {
        return result;
    }

    /* Fat-free mass, Sun et al. 2003. */
    double lbm = sex == 1
            ? -10.678 + 0.262 * W + 0.652 * H * H / R + 0.015 * R
            : -9.529 + 0.168 * W + 0.696 * H * H / R + 0.016 * R;
    double fatRate = (W - lbm) / W * 100;
    /* At the same build Asians carry about 3 points more body fat, Deurenberg et al. 2002. */
    if (model == 2) {
        fatRate += 3;
    }
    /* The general equations overstate athletes' fat; this library's own factor. */
    if (athlete == 1) {
        fatRate *= 0.85;
    }
    /* This library's own bounds. */
    fatRate = clamp(fatRate, 3, 60);
    double fatMass = W * fatRate / 100;
    lbm = W - fatMass;

    /* Water is about 73 % of fat-free mass (Wang et al. 1999), bone mineral about 5.6 %: this
     * library's own split, with muscle and protein as what remains. */
    double waterMass = 0.73 * lbm;
    double bone = 0.056 * lbm;
    double muscleMass = lbm - bone;
    double proteinMass = lbm - waterMass - bone;

    /* Skeletal muscle mass, Janssen et al. 2000. */
    double skeletalMuscleMass = 0.401 * H * H / R + 3.825 * sex - 0.071 * age + 5.102;
    double skeletalMuscleRate = skeletalMuscleMass / W * 100;

    /* Healthy body fat, Gallagher et al. 2000; skeletal muscle, Janssen et al. 2000 (mean and one SD). */
    double fatLow = sex == 1 ? 8 : 21, fatHigh = sex == 1 ? 20 : 33;
    double muscleLow = sex == 1 ? 33 : 25, muscleHigh = sex == 1 ? 44 : 36;

    setDouble(env, cls, result, "bodyfatRate", round1(fatRate));
    setDouble(env, cls, result, "bodyfatMass", round1(fatMass));
    setDouble(env, cls, result, "lbm", round1(lbm));
    setDouble(env, cls, result, "waterMass", round1(waterMass));
    setDouble(env, cls, result, "waterRate", round1(waterMass / W * 100));
    setDouble(env, cls, result, "bone", round1(bone));
    setDouble(env, cls, result, "muscleMass", round1(muscleMass));
    setDouble(env, cls, result, "muscleRate", round1(muscleMass / W * 100));
    setDouble(env, cls, result, "proteinMass", round1(proteinMass));
    setDouble(env, cls, result, "proteinRate", round1(proteinMass / W * 100));
    setDouble(env, cls, result, "skeletalMuscleMass", round1(skeletalMuscleMass));
    setDouble(env, cls, result, "skeletalMuscleRate", round1(skeletalMuscleRate));
    /* About nine tenths of body fat lies under the skin; this library's own rule. */
    setDouble(env, cls, result, "subfatRate", round1(0.9 * fatRate));
    /* Visceral fat taken as a tenth of body fat, four levels a kg, 1..59; this library's own rule. */
    setDouble(env, cls, result, "visfat", clamp(round(4 * 0.1 * fatMass), 1, 59));
    /* Basal metabolic rate, Katch-McArdle. */
    setInt(env, cls, result, "bmr", (int) round(370 + 21.6 * lbm));

    /* This library's own rules: a score from bmi and body fat outside its healthy range, a body
     * age from body fat against the middle of that range, and a shape from the fat and muscle
     * levels. */
    double fatDistance = fatRate < fatLow ? fatLow - fatRate : (fatRate > fatHigh ? fatRate - fatHigh : 0);
    setDouble(env, cls, result, "score", round1(clamp(100 - 2 * fabs(bmi - 22) - fatDistance, 0, 100)));
    double bodyAge = age + (fatRate - (fatLow + fatHigh) / 2) / 2;
    setInt(env, cls, result, "bodyAge", (int) round(clamp(bodyAge, age - 10, age + 10)));
    setInt(env, cls, result, "bodyShape",
           3 * level(fatRate, fatLow, fatHigh) + level(skeletalMuscleRate, muscleLow, muscleHigh) + 1);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_lanvilio_bravlib_scale_algorithm_NativeLib_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, SCALE_ALGORITHM_VERSION);
}
