/*
 * Runs when the broadcast arrives: it loads the saved quitting profile from the "PREFERENCE_NAME"
 * preferences, then posts at most one streak milestone notification and up to five newly reached
 * achievement notifications. The streak runs from the latest relapse time, or from the profile
 * start time when there are no relapses, and onReceive and notifyAchievements derive it the same
 * way. Every "already shown" flag is a float preference where -1 (the readFloatPref default) means
 * unset and 1 means shown, so flagged notifications do not repeat across runs. onReceive must
 * assign the stats field before notifyAchievements runs, because that method reads the field
 * without loading it.
 */
package garrebex.daycounter.quitsmoking;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;

import model.Relapse;
import model.SmokingProfile;

import model.Achievement;

public final class PushBroadcast extends BroadcastReceiver {
    /**
     * Profile loaded by onReceive on each broadcast; it is null when no "saves" entry exists, and
     * notifyAchievements dereferences it without a check.
     */
    private SmokingProfile stats;

    /**
     * Builds 45 achievements, each with a progress percentage computed from the current streak,
     * and notifies those at 100 or more that have neither a "noti" nor a "logro" flag for their
     * id. All values are recomputed from scratch on every call; no partial progress is stored.
     */
    public final void notifyAchievements(Context context) {
        long startTime;
        Intrinsics.checkNotNullParameter(context, "context");

        // With no relapses the profile start time is used; otherwise the list is sorted by
        // ascending time and the last entry, the most recent relapse, gives the start.
        if (stats.getRelapses() == null || stats.getRelapses().isEmpty()) {
            startTime = stats.getStartTime();
        } else {
            startTime = ((Relapse) CollectionsKt.sortedWith(stats.getRelapses(), new RelapseTimeComparator()).get(stats.getRelapses().size() - 1)).getTime();
        }
        // Whole seconds since the streak start; a start time in the future gives a negative value,
        // which keeps every progress below 100.
        long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
        Intrinsics.checkNotNull(stats.getDailyCigars());
        // Despite its name this is the number of cigarettes not smoked since the streak start:
        // daily count times elapsed days. Example: 20 a day over 259200 seconds gives 20 * 259200
        // / 86400 = 60. The int-by-long product is a long, so only the final division is done in
        // float.
        float dailyCigars = stats.getDailyCigars().intValue() * elapsedSeconds / 86400.0F;
        float packPrice = stats.getPackPrice().floatValue();
        Intrinsics.checkNotNull(stats.getCigarsPerPack());
        // Price of one cigarette times the cigarettes not smoked. With a pack price of 5.0 and 20
        // per pack, 60 avoided cigarettes give 0.25 * 60 = 15.0.
        float moneySaved = (packPrice / ((float) stats.getCigarsPerPack().intValue())) * dailyCigars;
        // Order matters: the list index plus one becomes the notification id, so inserting or
        // moving entries changes which id each achievement posts under.
        ArrayList<Achievement> achievements = new ArrayList<>();
        String string = context.getString(R.string.notilogro1);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.notilogro1)");
        // Money progress is moneySaved * 100 / threshold, cast to long so the fraction is dropped.
        // With 15.0 saved this entry (threshold 10) gets 150 and counts as reached, while the next
        // (threshold 20) gets 75.
        achievements.add(new Achievement("39", "", string, R.drawable.coin, (long) ((moneySaved * (float) 100) / (float) 10)));
        String string2 = context.getString(R.string.notilogro2);
        Intrinsics.checkNotNullExpressionValue(string2, "context.getString(R.string.notilogro2)");
        achievements.add(new Achievement("38", "", string2, R.drawable.coin, (long) ((moneySaved * (float) 100) / (float) 20)));
        String string3 = context.getString(R.string.notilogro3);
        Intrinsics.checkNotNullExpressionValue(string3, "context.getString(R.string.notilogro3)");
        achievements.add(new Achievement("37", "", string3, R.drawable.threecoins, (long) ((moneySaved * (float) 100) / (float) 100)));
        String string4 = context.getString(R.string.notilogro4);
        Intrinsics.checkNotNullExpressionValue(string4, "context.getString(R.string.notilogro4)");
        // Here the id only forms the "noti" and "logro" preference keys, so renaming an id makes
        // that achievement look never notified and it will be announced again.
        achievements.add(new Achievement("37dfd", "", string4, R.drawable.fourcoins, (long) ((moneySaved * (float) 100) / (float) 400)));
        String string5 = context.getString(R.string.notilogro5);
        Intrinsics.checkNotNullExpressionValue(string5, "context.getString(R.string.notilogro5)");
        achievements.add(new Achievement("36", "", string5, R.drawable.coins, (long) ((moneySaved * (float) 100) / (float) 1000)));
        String string6 = context.getString(R.string.notilogro6);
        Intrinsics.checkNotNullExpressionValue(string6, "context.getString(R.string.notilogro6)");
        achievements.add(new Achievement("36rnd", "", string6, R.drawable.coins, (long) ((moneySaved * (float) 100) / (float) 1500)));
        String string7 = context.getString(R.string.notilogro7);
        Intrinsics.checkNotNullExpressionValue(string7, "context.getString(R.string.notilogro7)");
        // From here progress is the avoided cigarette count over a count threshold: 60 avoided
        // cigarettes give 600 against 10 and 60 against 100.
        achievements.add(new Achievement("35", "", string7, R.drawable.cigar, (long) ((dailyCigars * (float) 100) / (float) 10)));
        String string8 = context.getString(R.string.notilogro8);
        Intrinsics.checkNotNullExpressionValue(string8, "context.getString(R.string.notilogro8)");
        achievements.add(new Achievement("34", "", string8, R.drawable.somecigars, (long) ((dailyCigars * (float) 100) / (float) 20)));
        String string9 = context.getString(R.string.notilogro9);
        Intrinsics.checkNotNullExpressionValue(string9, "context.getString(R.string.notilogro9)");
        achievements.add(new Achievement("33", "", string9, R.drawable.somecigars, (long) ((dailyCigars * (float) 100) / (float) 35)));
        String string10 = context.getString(R.string.notilogro10);
        Intrinsics.checkNotNullExpressionValue(string10, "context.getString(R.string.notilogro10)");
        achievements.add(new Achievement("32", "", string10, R.drawable.cigars1, (long) ((dailyCigars * (float) 100) / (float) 100)));
        String string11 = context.getString(R.string.notilogro11);
        Intrinsics.checkNotNullExpressionValue(string11, "context.getString(R.string.notilogro11)");
        achievements.add(new Achievement("31", "", string11, R.drawable.cigars1, (long) ((dailyCigars * (float) 100) / (float) 250)));
        String string12 = context.getString(R.string.notilogro12);
        Intrinsics.checkNotNullExpressionValue(string12, "context.getString(R.string.notilogro12)");
        achievements.add(new Achievement("30", "", string12, R.drawable.cigars1, (long) ((dailyCigars * (float) 100) / (float) 500)));
        String string13 = context.getString(R.string.notilogro13);
        Intrinsics.checkNotNullExpressionValue(string13, "context.getString(R.string.notilogro13)");
        achievements.add(new Achievement("30eee", "", string13, R.drawable.cigars1, (long) ((dailyCigars * (float) 100) / (float) 1000)));
        String string14 = context.getString(R.string.notilogro14);
        Intrinsics.checkNotNullExpressionValue(string14, "context.getString(R.string.notilogro14)");
        achievements.add(new Achievement("30uuu", "", string14, R.drawable.cigars1, (long) ((dailyCigars * (float) 100) / (float) 5000)));
        String string15 = context.getString(R.string.notilogro15);
        Intrinsics.checkNotNullExpressionValue(string15, "context.getString(R.string.notilogro15)");
        // Time entries divide elapsed hours by an hour threshold; this one needs at least 16128 *
        // 3600 elapsed seconds for progress to reach 100.
        achievements.add(new Achievement("26e", "", string15, R.drawable.trophy, (long) (elapsedSeconds / 3600.0F * 100.0F / 16128)));
        String string16 = context.getString(R.string.notilogro16);
        Intrinsics.checkNotNullExpressionValue(string16, "context.getString(R.string.notilogro16)");
        achievements.add(new Achievement("26f", "", string16, R.drawable.trophy, (long) (elapsedSeconds / 3600.0F * 100.0F / 40320)));
        String string17 = context.getString(R.string.notilogro17);
        Intrinsics.checkNotNullExpressionValue(string17, "context.getString(R.string.notilogro17)");
        // These entries use avoided cigarettes * 11 / 60 as the measured quantity against the
        // final divisor. With 60 avoided cigarettes that quantity is 11, so progress is 1100 here,
        // 220 against 5 and 73 against 15.
        achievements.add(new Achievement("25", "", string17, R.drawable.health1, (long) (dailyCigars * 11.0F / 60.0F * 100.0F / 1)));
        String string18 = context.getString(R.string.notilogro18);
        Intrinsics.checkNotNullExpressionValue(string18, "context.getString(R.string.notilogro18)");
        achievements.add(new Achievement("24", "", string18, R.drawable.health1, (long) (dailyCigars * 11.0F / 60.0F * 100.0F / 5)));
        String string19 = context.getString(R.string.notilogro19);
        Intrinsics.checkNotNullExpressionValue(string19, "context.getString(R.string.notilogro19)");
        achievements.add(new Achievement("23", "", string19, R.drawable.health2, (long) (dailyCigars * 11.0F / 60.0F * 100.0F / 15)));
        String string20 = context.getString(R.string.notilogro20);
        Intrinsics.checkNotNullExpressionValue(string20, "context.getString(R.string.notilogro20)");
        achievements.add(new Achievement("22", "", string20, R.drawable.health2, (long) (dailyCigars * 11.0F / 60.0F * 100.0F / 24)));
        String string21 = context.getString(R.string.notilogro21);
        Intrinsics.checkNotNullExpressionValue(string21, "context.getString(R.string.notilogro21)");
        achievements.add(new Achievement("22hgm", "", string21, R.drawable.health2, (long) (dailyCigars * 11.0F / 60.0F * 100.0F / 120)));
        String string22 = context.getString(R.string.notilogro22);
        Intrinsics.checkNotNullExpressionValue(string22, "context.getString(R.string.notilogro22)");
        achievements.add(new Achievement("23sdfg", "", string22, R.drawable.health2, (long) (dailyCigars * 11.0F / 60.0F * 100.0F / 336)));
        String string23 = context.getString(R.string.notilogro23);
        Intrinsics.checkNotNullExpressionValue(string23, "context.getString(R.string.notilogro23)");
        achievements.add(new Achievement("24sdfg", "", string23, R.drawable.relojimg, (long) (dailyCigars * 11.0F / 60.0F * 100.0F / 672)));
        String string24 = context.getString(R.string.notilogro24);
        Intrinsics.checkNotNullExpressionValue(string24, "context.getString(R.string.notilogro24)");
        achievements.add(new Achievement("25sdfg", "", string24, R.drawable.relojimg, (long) (dailyCigars * 11.0F / 60.0F * 100.0F / 2016)));
        String string25 = context.getString(R.string.notilogro25);
        Intrinsics.checkNotNullExpressionValue(string25, "context.getString(R.string.notilogro25)");
        // The remaining entries are time-based: elapsed hours * 100 / threshold hours, so exactly
        // one hour (3600 seconds) gives this first one 100 and counts as reached.
        achievements.add(new Achievement("21", "", string25, R.drawable.presion, (long) (elapsedSeconds / 3600.0F * 100.0F / 1)));
        String string26 = context.getString(R.string.notilogro26);
        Intrinsics.checkNotNullExpressionValue(string26, "context.getString(R.string.notilogro26)");
        achievements.add(new Achievement("20", "", string26, R.drawable.oxygen, (long) (elapsedSeconds / 3600.0F * 100.0F / 12)));
        String string27 = context.getString(R.string.notilogro27);
        Intrinsics.checkNotNullExpressionValue(string27, "context.getString(R.string.notilogro27)");
        achievements.add(new Achievement("19", "", string27, R.drawable.subita, (long) (elapsedSeconds / 3600.0F * 100.0F / 24)));
        String string28 = context.getString(R.string.notilogro28);
        Intrinsics.checkNotNullExpressionValue(string28, "context.getString(R.string.notilogro28)");
        achievements.add(new Achievement("18", "", string28, R.drawable.nose, (long) (elapsedSeconds / 3600.0F * 100.0F / 48)));
        String string29 = context.getString(R.string.notilogro29);
        Intrinsics.checkNotNullExpressionValue(string29, "context.getString(R.string.notilogro29)");
        achievements.add(new Achievement("17", "", string29, R.drawable.pulmon, (long) (elapsedSeconds / 3600.0F * 100.0F / 72)));
        String string30 = context.getString(R.string.notilogro30);
        Intrinsics.checkNotNullExpressionValue(string30, "context.getString(R.string.notilogro30)");
        achievements.add(new Achievement("16", "", string30, R.drawable.nicotine, (long) (elapsedSeconds / 3600.0F * 100.0F / 96)));
        String string31 = context.getString(R.string.notilogro31);
        Intrinsics.checkNotNullExpressionValue(string31, "context.getString(R.string.notilogro31)");
        achievements.add(new Achievement("15", "", string31, R.drawable.fisica, (long) (elapsedSeconds / 3600.0F * 100.0F / 336)));
        String string32 = context.getString(R.string.notilogro32);
        Intrinsics.checkNotNullExpressionValue(string32, "context.getString(R.string.notilogro32)");
        achievements.add(new Achievement("14", "", string32, R.drawable.sperm, (long) (elapsedSeconds / 3600.0F * 100.0F / 336)));
        String string33 = context.getString(R.string.notilogro33);
        Intrinsics.checkNotNullExpressionValue(string33, "context.getString(R.string.notilogro33)");
        achievements.add(new Achievement("13", "", string33, R.drawable.sun, (long) (elapsedSeconds / 3600.0F * 100.0F / 504)));
        String string34 = context.getString(R.string.notilogro34);
        Intrinsics.checkNotNullExpressionValue(string34, "context.getString(R.string.notilogro34)");
        achievements.add(new Achievement("12", "", string34, R.drawable.hair, (long) (elapsedSeconds / 3600.0F * 100.0F / 504)));
        String string35 = context.getString(R.string.notilogro35);
        Intrinsics.checkNotNullExpressionValue(string35, "context.getString(R.string.notilogro35)");
        achievements.add(new Achievement("11", "", string35, R.drawable.skin, (long) (elapsedSeconds / 3600.0F * 100.0F / 672)));
        String string36 = context.getString(R.string.notilogro36);
        Intrinsics.checkNotNullExpressionValue(string36, "context.getString(R.string.notilogro36)");
        achievements.add(new Achievement("10", "", string36, R.drawable.brain, (long) (elapsedSeconds / 3600.0F * 100.0F / 672)));
        String string37 = context.getString(R.string.notilogro37);
        Intrinsics.checkNotNullExpressionValue(string37, "context.getString(R.string.notilogro37)");
        achievements.add(new Achievement("9", "", string37, R.drawable.insulina, (long) (elapsedSeconds / 3600.0F * 100.0F / 1344)));
        String string38 = context.getString(R.string.notilogro38);
        Intrinsics.checkNotNullExpressionValue(string38, "context.getString(R.string.notilogro38)");
        achievements.add(new Achievement("8", "", string38, R.drawable.forma, (long) (elapsedSeconds / 3600.0F * 100.0F / 2016)));
        String string39 = context.getString(R.string.notilogro39);
        Intrinsics.checkNotNullExpressionValue(string39, "context.getString(R.string.notilogro39)");
        achievements.add(new Achievement("7", "", string39, R.drawable.pulmon, (long) (elapsedSeconds / 3600.0F * 100.0F / 4032)));
        String string40 = context.getString(R.string.notilogro40);
        Intrinsics.checkNotNullExpressionValue(string40, "context.getString(R.string.notilogro40)");
        achievements.add(new Achievement("6", "", string40, R.drawable.mental, (long) (elapsedSeconds / 3600.0F * 100.0F / 6048)));
        String string41 = context.getString(R.string.notilogro41);
        Intrinsics.checkNotNullExpressionValue(string41, "context.getString(R.string.notilogro41)");
        achievements.add(new Achievement("5", "", string41, R.drawable.tooth, (long) (elapsedSeconds / 3600.0F * 100.0F / 6048)));
        String string42 = context.getString(R.string.notilogro42);
        Intrinsics.checkNotNullExpressionValue(string42, "context.getString(R.string.notilogro42)");
        achievements.add(new Achievement("4", "", string42, R.drawable.derrame, (long) (elapsedSeconds / 3600.0F * 100.0F / 40320)));
        String string43 = context.getString(R.string.notilogro43);
        Intrinsics.checkNotNullExpressionValue(string43, "context.getString(R.string.notilogro43)");
        achievements.add(new Achievement("3", "", string43, R.drawable.cancesofago, (long) (elapsedSeconds / 3600.0F * 100.0F / 40320)));
        String string44 = context.getString(R.string.notilogro44);
        Intrinsics.checkNotNullExpressionValue(string44, "context.getString(R.string.notilogro44)");
        achievements.add(new Achievement("2", "", string44, R.drawable.cancerpulm, (long) (elapsedSeconds / 3600.0F * 100.0F / 80640)));
        String string45 = context.getString(R.string.notilogro45);
        Intrinsics.checkNotNullExpressionValue(string45, "context.getString(R.string.notilogro45)");
        achievements.add(new Achievement("1", "", string45, R.drawable.heartdis, (long) (elapsedSeconds / 3600.0F * 100.0F / 120960)));
        // Counts every newly reached achievement in this run, whether or not it gets posted.
        int shownCount = 0;

        for (int index = 0; index < achievements.size(); index++) {
            // Progress is a truncated percentage, so 100 or more means the threshold was fully
            // met.
            if (achievements.get(index).getProgress() >= 100) {
                String notiKey = "noti" + achievements.get(index).getId();
                String logroKey = "logro" + achievements.get(index).getId();
                // Only achievements with neither flag set are new; readFloatPref returns -1 for a
                // key that was never written.
                if (readFloatPref(context, notiKey) == -1.0f && readFloatPref(context, logroKey) == -1.0f) {
                    shownCount++;
                    // Caps posting at five per run; the sixth and later new achievements are still
                    // flagged below, so this method will not post them in a later run either.
                    if (shownCount <= 5) {
                        // The title's euro sign is replaced with the profile's currency text.
                        // Using index + 1 as the id gives each achievement its own notification
                        // slot, apart from id 0 used by the streak milestones.
                        showNotification(context, context.getString(R.string.newl) + " \uD83E\uDD73 ", StringsKt.replace(achievements.get(index).getTitle(), "\u20ac", stats.getCurrency(), false), index + 1);
                    }
                    // Written for every new achievement, including those past the cap, so the same
                    // one is not counted as new again.
                    writeFloatPref(context, notiKey, 1.0f);
                }
            }
        }
    }

    /**
     * Turns the stored relapse text into Relapse objects. The text is a run of JSON objects
     * without surrounding brackets, with each double quote stored as "(3p)". Restoring the quotes
     * and wrapping the text in brackets makes it a parsable JSON array.
     */
    public final ArrayList<Relapse> parseRelapses(String recaidas) throws JSONException {
        Intrinsics.checkNotNullParameter(recaidas, "recaidas");

        ArrayList<Relapse> relapses = new ArrayList<>();
        // The replacement is literal and case-sensitive, since ignoreCase is false.
        JSONArray relapseArray = new JSONArray("[" + StringsKt.replace(recaidas, "(3p)", "\"", false) + "]");
        int length = relapseArray.length();
        for (int i = 0; i < length; i++) {
            // Every object must have id, comment, time and cantidad; a missing key or a
            // non-numeric time or cantidad throws JSONException, and nothing parsed so far is
            // returned.
            String id = relapseArray.getJSONObject(i).getString("id");
            String comment = relapseArray.getJSONObject(i).getString("comment");
            long time = relapseArray.getJSONObject(i).getLong("time");
            long amount = relapseArray.getJSONObject(i).getLong("cantidad");
            relapses.add(new Relapse(id, comment, time, amount));
        }
        return relapses;
    }

    /**
     * Reads the profile saved under "saves" and returns null when that entry is absent or empty.
     * JSON failures are rethrown unchecked, so they reach the broadcast caller uncaught.
     */
    public final SmokingProfile loadStats(Context mContext) {
        try {
            Intrinsics.checkNotNullParameter(mContext, "mContext");
            // This is the same preferences file that holds the flags handled by readFloatPref and
            // writeFloatPref.
            SharedPreferences sp = mContext.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE);
            String string = sp.getString("saves", "");
            if (!Intrinsics.areEqual(string, "")) {
                // Every field starts null; the saved values fill them below.
                SmokingProfile smokingProfile = new SmokingProfile(null, null, null, null, null, null, null, null);
                // The stored value is an unbracketed list of objects, so it is wrapped so it
                // parses as an array.
                JSONArray saves = new JSONArray("[" + string + "]");

                int l = saves.length();
                // Each object overwrites every field of the same profile, so when several objects
                // are saved the last one wins.
                for (int i = 0; i < l; i++) {
                    long startTime = saves.getJSONObject(i).getLong("startTime");
                    int dailyCigars = saves.getJSONObject(i).getInt("dailyCigars");
                    int cigarsPerPack = saves.getJSONObject(i).getInt("cigarsPerPack");
                    String packprice = saves.getJSONObject(i).getString("packprice");
                    String yearsSmoking = saves.getJSONObject(i).getString("yearsSmoking");
                    String currency = saves.getJSONObject(i).getString("currency");
                    String goals = saves.getJSONObject(i).getString("goals");
                    String recaidas = saves.getJSONObject(i).getString("recaidas");
                    smokingProfile.setStartTime(startTime);
                    smokingProfile.setDailyCigars(dailyCigars);
                    smokingProfile.setCigarsPerPack(cigarsPerPack);
                    Intrinsics.checkNotNullExpressionValue(packprice, "packprice");
                    // packprice and yearsSmoking are stored as strings; a value that is not a
                    // float throws NumberFormatException, which the JSONException catch below does
                    // not handle.
                    smokingProfile.setPackPrice(Float.parseFloat(packprice));
                    Intrinsics.checkNotNullExpressionValue(yearsSmoking, "yearsSmoking");
                    smokingProfile.setYearsSmoking(Float.parseFloat(yearsSmoking));
                    smokingProfile.setCurrency(currency);
                    smokingProfile.setGoals(goals);
                    Intrinsics.checkNotNullExpressionValue(recaidas, "recaidas");
                    // parseRelapses returns a new list, possibly empty, or throws, so the
                    // profile's relapses are never null after a successful load.
                    smokingProfile.setRelapses(parseRelapses(recaidas));
                }
                return smokingProfile;
            }
            return null;
        } catch (JSONException e) {
            // sneakyThrow never returns; writing throw here only tells the compiler that this path
            // ends.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns -1 for a missing key; callers in this class treat -1 as "never set", so a flag
     * stored as -1 would look the same as no flag.
     */
    public final float readFloatPref(Context context, String param) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(param, "param");
        SharedPreferences sp = context.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE);
        return sp.getFloat(param, -1f);
    }

    public final void writeFloatPref(Context context, String param, float value) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(param, "param");
        SharedPreferences sp = context.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(param, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read in the same process right afterwards sees the new value.
        edit.apply();
    }

    /**
     * Posts one notification that opens MainActivity when tapped and then dismisses itself;
     * posting again with the same id replaces the earlier notification.
     */
    public final void showNotification(Context context, String title, String desc, int id) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(desc, "desc");
        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed when the
        // notification is tapped.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an equal intent on every call mean all these notifications share one
        // PendingIntent; FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and later the channel id must match a channel registered with the system,
        // or the notification is not shown. The trophy image is decoded and scaled to 128 by 128
        // pixels on every call.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "garrebex.daycounter.quitsmoking")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.smoke)
                .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.trophy), 128, 128, false))
                .setContentTitle(title)
                .setContentText(desc)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);

        // Show notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Notifications are sent only when the "notis" preference is unset (-1) or 1 and a saved
     * profile exists; otherwise the method returns without posting anything.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<Relapse> relapseList;
        long startTime;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Stored in the field so that notifyAchievements, called at the end, works from the same
        // profile.
        stats = loadStats(context);
        float notificationsSetting = context.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE).getFloat("notis", -1f);
        if ((notificationsSetting == -1.0f || notificationsSetting == 1.0f) && stats != null) {
            if (stats.getRelapses() == null || stats.getRelapses().isEmpty()) {
                startTime = stats.getStartTime();
            } else {
                // The sort is by ascending time, so the last element is the most recent relapse
                // and the streak restarts from it.
                startTime = ((Relapse) CollectionsKt.sortedWith(stats.getRelapses(), new RelapseTimeSorter()).get(stats.getRelapses().size() - 1)).getTime();
            }
            // For example, a start two days ago gives 172800, which lies strictly between one day
            // (86400) and three days (259200) and takes the final else branch below.
            long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
            // Stays null unless a milestone notification was shown
            String shownKeyPrefix = null;
            // Milestone windows in seconds, all with exclusive ends: 1 to 3 days goes to the else
            // at the bottom, then 3 to 10, 10 to 21, 21 to 90, 90 to 180, 180 to 360, and beyond
            // 360 days. Under one day falls through to the 180-days-or-less test and, not being
            // over 360 days, posts nothing.
            if (86400 >= elapsedSeconds || elapsedSeconds >= 259200) {
                if (elapsedSeconds > 259200 && elapsedSeconds < 864000) {
                    relapseList = stats.getRelapses();
                    Intrinsics.checkNotNull(relapseList);
                    // Each milestone flag key is a prefix plus the current relapse count, e.g.
                    // "32" for three days with 2 relapses. After a new relapse the count changes,
                    // so the same milestone can be announced again for the new streak.
                    if (readFloatPref(context, "3" + relapseList.size()) == -1.0f) {
                        String string = context.getString(R.string.df);
                        Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.df)");
                        String string2 = context.getString(R.string.notiy2);
                        Intrinsics.checkNotNullExpressionValue(string2, "context.getString(R.string.notiy2)");
                        // Every milestone uses notification id 0, so a newer milestone replaces an
                        // older one that is still showing.
                        showNotification(context, string, string2, 0);
                        shownKeyPrefix = "3";
                    }
                } else if (elapsedSeconds > 864000 && elapsedSeconds < 1814400) {
                    String prefix10 = "10";
                    relapseList = stats.getRelapses();
                    Intrinsics.checkNotNull(relapseList);
                    if (readFloatPref(context, prefix10 + relapseList.size()) == -1.0f) {
                        String string3 = context.getString(R.string.days2);
                        Intrinsics.checkNotNullExpressionValue(string3, "context.getString(R.string.days2)");
                        String string4 = context.getString(R.string.notiy3);
                        Intrinsics.checkNotNullExpressionValue(string4, "context.getString(R.string.notiy3)");
                        showNotification(context, string3, string4, 0);
                        shownKeyPrefix = prefix10;
                    }
                } else if (elapsedSeconds > 1814400 && elapsedSeconds < 7776000) {
                    String prefix21 = "21";
                    relapseList = stats.getRelapses();
                    Intrinsics.checkNotNull(relapseList);
                    if (readFloatPref(context, prefix21 + relapseList.size()) == -1.0f) {
                        String string5 = context.getString(R.string.days21);
                        Intrinsics.checkNotNullExpressionValue(string5, "context.getString(R.string.days21)");
                        String string6 = context.getString(R.string.notiy4);
                        Intrinsics.checkNotNullExpressionValue(string6, "context.getString(R.string.notiy4)");
                        showNotification(context, string5, string6, 0);
                        shownKeyPrefix = prefix21;
                    }
                } else if (elapsedSeconds > 7776000 && elapsedSeconds < 15552000) {
                    String prefix90 = "90";
                    relapseList = stats.getRelapses();
                    Intrinsics.checkNotNull(relapseList);
                    if (readFloatPref(context, prefix90 + relapseList.size()) == -1.0f) {
                        String string7 = context.getString(R.string.mnes3);
                        Intrinsics.checkNotNullExpressionValue(string7, "context.getString(R.string.mnes3)");
                        String string8 = context.getString(R.string.notiy5);
                        Intrinsics.checkNotNullExpressionValue(string8, "context.getString(R.string.notiy5)");
                        showNotification(context, string7, string8, 0);
                        shownKeyPrefix = prefix90;
                    }
                } else if (15552000 >= elapsedSeconds || elapsedSeconds >= 31104000) {
                    // Reached with 180 days or less, which is already handled above or is under
                    // one day, or with 360 days or more; only a streak beyond 360 days posts.
                    if (elapsedSeconds > 31104000) {
                        String prefix12 = "12";
                        relapseList = stats.getRelapses();
                        Intrinsics.checkNotNull(relapseList);
                        if (readFloatPref(context, prefix12 + relapseList.size()) == -1.0f) {
                            String yearTitle = context.getString(R.string.any) + " \uD83E\uDD73 ";
                            String string9 = context.getString(R.string.notiy7);
                            Intrinsics.checkNotNullExpressionValue(string9, "context.getString(R.string.notiy7)");
                            showNotification(context, yearTitle, string9, 0);
                            shownKeyPrefix = prefix12;
                        }
                    }
                } else {
                    // Only a streak strictly between 180 and 360 days reaches here.
                    relapseList = stats.getRelapses();
                    Intrinsics.checkNotNull(relapseList);
                    if (readFloatPref(context, "6" + relapseList.size()) == -1.0f) {
                        String string10 = context.getString(R.string.seis);
                        Intrinsics.checkNotNullExpressionValue(string10, "context.getString(R.string.seis)");
                        String string11 = context.getString(R.string.notiy6);
                        Intrinsics.checkNotNullExpressionValue(string11, "context.getString(R.string.notiy6)");
                        showNotification(context, string10, string11, 0);
                        shownKeyPrefix = "6";
                    }
                }
            } else {
                relapseList = stats.getRelapses();
                Intrinsics.checkNotNull(relapseList);
                // The 1-to-3-day key is "1d" and the relapse count; the letter keeps it apart from
                // the digit-prefixed keys ("3" and 0 relapses is "30", like a bare 30).
                if (readFloatPref(context, "1d" + relapseList.size()) == -1.0f) {
                    String string12 = context.getString(R.string.vad);
                    Intrinsics.checkNotNullExpressionValue(string12, "context.getString(R.string.vad)");
                    String string13 = context.getString(R.string.notiy1);
                    Intrinsics.checkNotNullExpressionValue(string13, "context.getString(R.string.notiy1)");
                    showNotification(context, string12, string13, 0);
                    shownKeyPrefix = "1d";
                }
            }
            // The flag is written once, after the branches, with the same prefix-plus-count key
            // that was checked, so this milestone is not posted again on later broadcasts for the
            // same streak.
            if (shownKeyPrefix != null) {
                ArrayList<Relapse> relapses = stats.getRelapses();
                Intrinsics.checkNotNull(relapses);
                writeFloatPref(context, shownKeyPrefix + relapses.size(), 1.0f);
            }
            // Achievements are checked on every enabled broadcast, whether or not a milestone was
            // posted.
            notifyAchievements(context);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased at runtime,
        // so the original JSONException is thrown unchanged.
        throw (T) thrown;
    }

}
