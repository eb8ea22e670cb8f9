/*
 * Keeps per-sender message counts in two parallel ledgers and posts the grouped system
 * notification. Each ledger is a running total plus a list of one-entry maps from sender to count;
 * the receiver uses the second ledger for admin messages. The NumberAndPost methods add one
 * message for a sender, and the remove methods take a sender's share back off the total. Lists are
 * created lazily, so every method reaches them through getArray or getUserArray.
 */
package com.privenex.snotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.privenex.snotify.asynctasks.CreateNotification;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.messages.MessagesGrouped;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Notifications {

    public static int dot = 200; // Length of a Morse Code "dot" in milliseconds
    public static int dash = 500; // Length of a Morse Code "dash" in milliseconds
    public static int short_gap = 200; // Length of Gap Between dots/dashes
    public static int medium_gap = 500; // Length of Gap Between Letters
    public static int long_gap = 1000; // Length of Gap Between Words
    /**
     * Built once when the class loads, from the values of dot, short_gap and medium_gap at that
     * time. Later changes to those fields do not alter it.
     */
    public static long[] pattern = {
            0, // Start immediately
            dot, short_gap, dot, short_gap, dot, // s
            medium_gap
    };

    /**
     * Running total for the regular ledger. Each getNumberAndPost adds 1, and removeArraySender
     * subtracts the removed sender's whole count.
     */
    public static int notificationsCount = 0;
    public static ArrayList<Map<String, Integer>> countArray;
    /**
     * Counterparts of the two fields above, kept by getUserNumberAndPost and
     * removeUserArraySender.
     */
    private static int usernotificationsCount = 0;
    private static ArrayList<Map<String, Integer>> usercountArray;

    /**
     * Hands the message to the CreateNotification async task; this method touches no counter.
     */
    public static void createNotification(final Context mContext, final Message message){
        new CreateNotification(mContext, message).execute();
    }

    /**
     * Clears only the regular ledger and leaves the user total and list unchanged. A null list has
     * not been created yet, so it is skipped.
     */
    public static void resetArray(){
        notificationsCount = 0;
        if(countArray!= null)
            countArray.clear();
    }

    /**
     * Creates the list on first use, so callers never receive null.
     */
    public static ArrayList<Map<String, Integer>> getArray(){
        if(countArray == null)
            countArray = new ArrayList<Map<String,Integer>>();
        return countArray;
    }

    public static ArrayList<Map<String, Integer>> getUserArray(){
        if(usercountArray == null)
            usercountArray = new ArrayList<Map<String,Integer>>();
        return usercountArray;
    }

    public static void addArrayItem(Map<String, Integer> item){
        getArray().add(item);
    }

    public static void addUserArrayItem(Map<String, Integer> item){
        getUserArray().add(item);
    }

    /**
     * Subtracts the first matching sender's count from the total, removes that entry and stops. An
     * unknown sender changes nothing. The break right after the removal keeps the indexing valid.
     */
    public static void removeArraySender(String sender){
        for(int i=0; i<getArray().size(); i++){
            if(getArray().get(i).containsKey(sender))   {
                notificationsCount -= getArray().get(i).get(sender);
                getArray().remove(i);
                break;
            }
        }
    }

    public static void removeUserArraySender(String sender){
        for(int i=0; i<getUserArray().size(); i++){
            if(getUserArray().get(i).containsKey(sender))   {
                usernotificationsCount -= getUserArray().get(i).get(sender);
                getUserArray().remove(i);
                break;
            }
        }
    }

    /**
     * Returns the sender's new count. A matching entry is replaced by a fresh map at the end of
     * the list. Example: with {a=2} present, a call for a appends {a=3} and returns 3; a first
     * call for b appends {b=1} and returns 1.
     */
    public static int getNumberAndPost(String sender){
        int count = 1;
        // The total rises before the lookup, for known and new senders alike.
        notificationsCount++;
        Map<String, Integer> newMap = new HashMap<String, Integer>();
        for(int i=0; i<getArray().size(); i++){
            if(getArray().get(i).containsKey(sender))    {
                count = getArray().get(i).get(sender);
                getArray().remove(i);
                count++;
                newMap.put(sender, count);
                addArrayItem(newMap);
                return count;
            }

        }

        newMap.put(sender, 1);
        addArrayItem(newMap);
        return count;
    }

    /**
     * Same steps as getNumberAndPost, applied to the user ledger.
     */
    public static int getUserNumberAndPost(String sender){
        int count = 1;
        usernotificationsCount++;
        Map<String, Integer> newMap = new HashMap<String, Integer>();
        for(int i=0; i<getUserArray().size(); i++){
            if(getUserArray().get(i).containsKey(sender))  {
                count = getUserArray().get(i).get(sender);
                getUserArray().remove(i);
                count++;
                newMap.put(sender, count);
                addUserArrayItem(newMap);
                return count;
            }

        }

        newMap.put(sender, 1);
        addUserArrayItem(newMap);
        return count;
    }

    /**
     * Vibration and sound are added only when the session enables them. The notification cancels
     * itself on tap and opens MessagesGrouped with fromNotif set.
     */
    public static void showNotification(Context ctx){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx);
        mBuilder.setSmallIcon(R.drawable.ico)
                .setContentTitle("Mensajes nuevos")
                .setAutoCancel(true);

        if(SessionInfo.isVibrationEnabled())
            mBuilder.setVibrate(pattern);
        if(SessionInfo.getSoundUri() != null)
            mBuilder.setSound(SessionInfo.getSoundUri());

        Intent resultIntent = new Intent(ctx, MessagesGrouped.class);
        resultIntent.putExtra("fromNotif", true);
        // SINGLE_TOP reuses a MessagesGrouped already on top instead of stacking another copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Logger.i("TAG", "Launch show messages");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = mBuilder.build();
        // The fixed id 0 makes each call replace the previous notification instead of adding
        // another.
        mNotificationManager.notify(0, n);
    }


}
