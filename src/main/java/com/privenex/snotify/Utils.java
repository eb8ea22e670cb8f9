/*
 * Static helpers used across the app: a built-in table of country codes and dialing prefixes,
 * input checks for email, phone and plain strings, a connectivity test, image loading from content
 * URIs and from the server through an on-disk cache, error-code-to-message lookup, action bar
 * title setup, a time offset helper and screen size checks. The two bitmap loaders each build a
 * request URL from the server base and session values and use that URL as the cache key. They try
 * the cached file first and download only when it yields no bitmap. The class keeps no state
 * between calls, and the prefix table is parsed anew on every call.
 */
package com.privenex.snotify;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privenex.snotify.customObjects.Country;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
  
  /**
   * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the caller
   * owns both. A failed read or write is thrown to the caller, whose output is then incomplete.
   */
  public static void CopyStream(InputStream is, OutputStream os) throws IOException
  {
      final int buffer_size=1024;
      byte[] bytes=new byte[buffer_size];
      for(;;)
      {
        int count=is.read(bytes, 0, buffer_size);
        // Only -1 marks end of stream; a read that returns 0 bytes just leads to an empty write
        // and another read.
        if(count==-1)
            break;
        os.write(bytes, 0, count);
      }
  }
  
  
  /**
   * Parses the inline table and returns one Country per key, built as Country(code, prefix). Codes
   * that share a prefix, such as CA and US with '1', give separate entries. The order follows
   * jsob.keys(). If parsing fails, the error is printed and the list comes back empty, or holding
   * whatever was added before the failure.
   */
  public static ArrayList<Country> getPrefixesMap(){
    ArrayList<Country> allPrefixes = new ArrayList<Country>();
    // String: country; String: prefix
    try{
      // Keys and values use single quotes, which the org.json parser accepts. The same table
      // appears in getDeviceCountry, so an edit here has to be repeated there.
      JSONObject jsob = new JSONObject("{'GR':'30','GF':'594','NL':'31','BE':'32','FR':'33','AD':'376','TC':'1649','ES':'34','HU':'36','BA':'387','HR':'385','RS':'381','IT':'39','VA':'379','RO':'40','CH':'41','CZ':'420','SK':'421','AT':'43','GB':'44','DK':'45','SE':'46','NO':'47','FI':'358','LC':'1758','LT':'370','LV':'371','EE':'372','HT':'509','RU':'7','UA':'380','BY':'375','MD':'373','MC':'377','PL':'48','DE':'49','GI':'350','BM':'1441','PT':'351','LU':'352','GD':'1473','IE':'353','IS':'354','MS':'1664','AL':'355','MT':'356','KN':'1869','CY':'357','MH':'692','GE':'995','AM':'374','BG':'359','TR':'90','FO':'298','SB':'677','SO':'252','GL':'299','SM':'378','SI':'386','MK':'389','LI':'423','ME':'382','CA':'1','VC':'1784','PM':'508','US':'1','VI':'1340','MX':'52','GU':'1671','JM':'1876','GP':'590','BB':'1246','AG':'1268','KY':'1345','VG':'1284','MQ':'596','CW':'599','AW':'297','AI':'1264','CU':'53','DO':'1809','TL':'670','TT':'1868','AZ':'994','KZ':'7','BT':'975','IN':'91','PK':'92','AF':'93','LK':'94','MN':'976','LB':'961','JO':'962','SY':'963','IQ':'964','KW':'965','SA':'966','YE':'967','OM':'968','AE':'971','IL':'972','BH':'973','QA':'974','BS':'1242','NP':'977','IR':'98','UZ':'998','TJ':'992','KG':'996','TM':'993','JP':'81','KR':'82','VN':'84','HK':'852','MO':'853','KH':'855','LA':'856','CN':'86','TW':'886','BD':'880','MV':'960','MA':'212','MY':'60','AU':'61','ID':'62','PH':'63','TH':'66','SG':'65','BN':'673','NZ':'64','TO':'676','VU':'678','FJ':'679','NC':'687','PF':'689','CK':'682','WS':'685','FM':'691','PS':'970','PW':'680','EG':'20','DZ':'213','TN':'216','LY':'218','GM':'220','SN':'221','MR':'222','ML':'223','GN':'224','CI':'225','BF':'226','NE':'227','TG':'228','BJ':'229','MU':'230','NU':'683','LR':'231','MP':'1670','SL':'232','GH':'233','NG':'234','TD':'235','CF':'236','CM':'237','CV':'238','ST':'239','GA':'241','CG':'242','CD':'243','AO':'244','GW':'245','SC':'248','SD':'249','RW':'250','ET':'251','FK':'500','DM':'1767','DJ':'253','KE':'254','WF':'681','TZ':'255','UG':'256','BI':'257','MZ':'258','KP':'850','KI':'686','ZM':'260','MG':'261','RE':'262','ZW':'263','NA':'264','MW':'265','LS':'266','BW':'267','NR':'674','SZ':'268','PR':'1787','KM':'269','ZA':'27','BZ':'501','GT':'502','SV':'503','HN':'504','GQ':'240','ER':'291','NI':'505','CR':'506','PA':'507','PG':'675','PE':'51','AR':'54','BR':'55','CL':'56','CO':'57','VE':'58','BO':'591','GY':'592','EC':'593','PY':'595','SR':'597','UY':'598','901':'991'}"); 
      Iterator<String> keys = jsob.keys();
      while(keys.hasNext() ){
        String key = keys.next();
        // country,key -> prefix, value
        allPrefixes.add(new Country(key, (String) jsob.get(key)));
      } 
    }catch (JSONException e) {
        e.printStackTrace();
    }
     
    return allPrefixes;
  }
  
  
  
  
  /**
   * Returns true only when there is an active network and it reports itself connected. With no
   * active network, getActiveNetworkInfo gives null and the result is false. Nothing is shown to
   * the user.
   */
  public static boolean isOnlineNoToast(Context ctx){
    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if( netInfo != null && netInfo.isConnected() ) {
      return true;
    }else{
      return false;
    }
  }
  
  
  
  
  
  
  /**
   * The pattern is compiled anew on each call, and the whole input must match it. It takes a local
   * part of 1 to 256 letters, digits or + . _ % -, then an @, then a label starting with a letter
   * or digit, then one or more dot-prefixed labels of the same form. A domain with no dot
   * therefore fails, and null returns false before any matching.
   */
  public static boolean isValidEmail(CharSequence target) {
    Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
      "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
      "\\@" +
      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
      "(" +
      "\\." +
      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
      ")+"
    );
    if (target == null) {
      return false;
    } else {
      return EMAIL_ADDRESS_PATTERN.matcher(target).matches(); 
    }
  }
  
  /**
   * Strips dialing separators with PhoneNumberUtils, removes every '+', and accepts only if 4 to
   * 13 digits remain. For example '+30 210 1234567' becomes '302101234567', which is 12 digits, so
   * the result is true; '123' gives false. Null or empty input returns false.
   */
  public static boolean isValidPhone(CharSequence phone) {
    boolean result;
    if((phone == null) || (phone.length() == 0)) {
      result = false;
    }else{
      // The argument is cast to String, so callers must pass a String rather than some other
      // CharSequence.
      String mobile = PhoneNumberUtils.stripSeparators((String) phone).replaceAll("\\+", "");
      // check number of digits
      Pattern PHONE_PATTERN = Pattern.compile(
        "\\d{4}|\\d{5}|\\d{6}|\\d{7}|\\d{8}|\\d{9}|\\d{10}|\\d{11}|\\d{12}|\\d{13}" ); // from 4 to 13
      // matches() needs the whole string to fit one alternative, so the alternation acts as
      // \d{4,13}. Any non-digit left after stripping makes it fail.
      result = PHONE_PATTERN.matcher(mobile).matches();
      if(!result){
        return false;
      }
    }
    return result;
  }
  
  /**
   * Treats the literal text 'null' like a missing value, so a string produced from a null field is
   * rejected along with null and empty.
   */
  public static boolean isValidString(String value){
    if(value != null && !value.equals("") && !value.equals("null")){
      return true;
    }
    return false;
  }
  
  
  /**
   * Upper-cases the default locale's country code and looks it up in the same table as
   * getPrefixesMap. A locale with country 'de' yields Country('DE', '49'). Returns null when the
   * code is not in the table or the parse fails, so callers must check for null.
   */
  public static Country getDeviceCountry(){
    Country c = null;
    String code = Locale.getDefault().getCountry().toUpperCase();
    
     try{
      JSONObject jsob = new JSONObject("{'GR':'30','GF':'594','NL':'31','BE':'32','FR':'33','AD':'376','TC':'1649','ES':'34','HU':'36','BA':'387','HR':'385','RS':'381','IT':'39','VA':'379','RO':'40','CH':'41','CZ':'420','SK':'421','AT':'43','GB':'44','DK':'45','SE':'46','NO':'47','FI':'358','LC':'1758','LT':'370','LV':'371','EE':'372','HT':'509','RU':'7','UA':'380','BY':'375','MD':'373','MC':'377','PL':'48','DE':'49','GI':'350','BM':'1441','PT':'351','LU':'352','GD':'1473','IE':'353','IS':'354','MS':'1664','AL':'355','MT':'356','KN':'1869','CY':'357','MH':'692','GE':'995','AM':'374','BG':'359','TR':'90','FO':'298','SB':'677','SO':'252','GL':'299','SM':'378','SI':'386','MK':'389','LI':'423','ME':'382','CA':'1','VC':'1784','PM':'508','US':'1','VI':'1340','MX':'52','GU':'1671','JM':'1876','GP':'590','BB':'1246','AG':'1268','KY':'1345','VG':'1284','MQ':'596','CW':'599','AW':'297','AI':'1264','CU':'53','DO':'1809','TL':'670','TT':'1868','AZ':'994','KZ':'7','BT':'975','IN':'91','PK':'92','AF':'93','LK':'94','MN':'976','LB':'961','JO':'962','SY':'963','IQ':'964','KW':'965','SA':'966','YE':'967','OM':'968','AE':'971','IL':'972','BH':'973','QA':'974','BS':'1242','NP':'977','IR':'98','UZ':'998','TJ':'992','KG':'996','TM':'993','JP':'81','KR':'82','VN':'84','HK':'852','MO':'853','KH':'855','LA':'856','CN':'86','TW':'886','BD':'880','MV':'960','MA':'212','MY':'60','AU':'61','ID':'62','PH':'63','TH':'66','SG':'65','BN':'673','NZ':'64','TO':'676','VU':'678','FJ':'679','NC':'687','PF':'689','CK':'682','WS':'685','FM':'691','PS':'970','PW':'680','EG':'20','DZ':'213','TN':'216','LY':'218','GM':'220','SN':'221','MR':'222','ML':'223','GN':'224','CI':'225','BF':'226','NE':'227','TG':'228','BJ':'229','MU':'230','NU':'683','LR':'231','MP':'1670','SL':'232','GH':'233','NG':'234','TD':'235','CF':'236','CM':'237','CV':'238','ST':'239','GA':'241','CG':'242','CD':'243','AO':'244','GW':'245','SC':'248','SD':'249','RW':'250','ET':'251','FK':'500','DM':'1767','DJ':'253','KE':'254','WF':'681','TZ':'255','UG':'256','BI':'257','MZ':'258','KP':'850','KI':'686','ZM':'260','MG':'261','RE':'262','ZW':'263','NA':'264','MW':'265','LS':'266','BW':'267','NR':'674','SZ':'268','PR':'1787','KM':'269','ZA':'27','BZ':'501','GT':'502','SV':'503','HN':'504','GQ':'240','ER':'291','NI':'505','CR':'506','PA':'507','PG':'675','PE':'51','AR':'54','BR':'55','CL':'56','CO':'57','VE':'58','BO':'591','GY':'592','EC':'593','PY':'595','SR':'597','UY':'598','901':'991'}"); 
      if(jsob.has(code)){
        // country,key -> prefix, value
        String prefix = jsob.getString(code);
        c = new Country(code, prefix);
      }
    }catch (JSONException e) {
        e.printStackTrace();
    }
    return c;
  }
  
  
  
  
  
  
  
  /**
   * Queries the URI for the MediaStore DATA column and returns the value from the first row, or
   * null when the query gives no cursor. managedQuery ties the cursor to the activity's lifecycle,
   * so it is not closed here.
   */
  public static String getPath(Activity act, Uri uri) {
      String[] projection = { MediaStore.Images.Media.DATA };
      Cursor cursor = act.managedQuery(uri, projection, null, null, null);
      if (cursor != null) {
          int column_index = cursor
                  .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          cursor.moveToFirst();
          return cursor.getString(column_index);
      }
      return null;
  }
  
  /**
   * Decodes twice. The first pass uses inJustDecodeBounds to read only width and height; the
   * second decodes pixels with a sample size. The factor is the smaller of the two whole-number
   * ratios to TARGET_IMAGE_SIZE, so both sides stay at least the target. For example, 2000x1500
   * with a target of 500 gives min(4, 3) = 3, and BitmapFactory may round that down to a power of
   * two. A photo smaller than the target gives 0, which the decoder treats as 1. Each pass opens a
   * fresh stream because the first one is consumed.
   */
  public static Bitmap scaleBitmap(Activity act, Uri data, int TARGET_IMAGE_SIZE) throws FileNotFoundException {
      // get photo dimensions
      BitmapFactory.Options bmOptions = new BitmapFactory.Options();
      bmOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(act.getContentResolver().openInputStream(data), null, bmOptions);
      int photoW = bmOptions.outWidth;
      int photoH = bmOptions.outHeight;

      // set scale factor
      int scaleFactor = Math.min(photoW / TARGET_IMAGE_SIZE, photoH / TARGET_IMAGE_SIZE);

      // decode bitmap file
      bmOptions.inJustDecodeBounds = false;
      bmOptions.inSampleSize = scaleFactor;
      bmOptions.inPurgeable = true;
      return BitmapFactory.decodeStream(act.getContentResolver().openInputStream(data), null, bmOptions);
  }
  
  /**
   * Loads a notifier logo thumbnail from the file cache, or else from the server. The URL carries
   * the session's mobile, prefix and code plus the notifier id, and that same string names the
   * cache file, so each session and notifier pair gets its own entry. Returns null when neither
   * the cached file nor the download decodes to a bitmap.
   */
  public static Bitmap getNotifierBitmap(String notifierId){
    
    String urlPhoto = ConnectionConfig.getEnvironment() + 
                    "notifier/logo" +
                    "?mobile=" + SessionInfo.getMobile() +
                    "&prefix=" + SessionInfo.getPrefix() + 
                    "&code=" + SessionInfo.getHashCode() +
                    "&notifier=" + notifierId +
                    "&thumbnail=1";
    
    Bitmap bm = null;
    FileCache fileCache = new FileCache(ConnectionConfig.getContext());
    URL url = null;
    try
    {
        
        InputStream input;
        // search locally stored file
        File f = fileCache.getFile(urlPhoto);
        // A missing cache file throws FileNotFoundException here. It is printed and the method
        // falls through to the download, as it also does for a file that decodes to null.
        try{
          input = new FileInputStream(f);
          bm = BitmapFactory.decodeStream(input);
          input.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        if( bm != null ){ // we founded the bitmap cached
          return bm;
        }
        
        // we have to download file
        try {
            url = new URL(urlPhoto);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // download it
        if(url!=null){
          // The response is written to the cache file in full before decoding, so the bitmap is
          // read back from disk rather than from the network stream. An IOException in any of
          // these steps goes to the outer catch.
          HttpURLConnection conn= (HttpURLConnection)url.openConnection(); // open connection 
          conn.setDoInput(true);
          conn.connect(); // connecting bro
          input=conn.getInputStream(); // get input stream (response stream)
          OutputStream os = new FileOutputStream(f); // save input stream in file
          Utils.CopyStream(input, os); // copy file
          os.close(); // close stream
          input.close(); // close connection 
          
          input = new FileInputStream(f); // pass file
          bm = BitmapFactory.decodeStream(input); // use file
          input.close();
          
          // store in cache
          fileCache.addFile(urlPhoto, bm);
        }
    }
    catch(IOException ex)
    {
        ex.printStackTrace();
        // A partly written file would be read back as the cached image by later calls
        fileCache.getFile(urlPhoto).delete();
    }
    
    
    return bm;
  }
  
  /**
   * Follows the same flow as getNotifierBitmap, but against the user photo endpoint with a user
   * parameter. The two differ only in the URL, so a change to caching or download in one usually
   * belongs in the other too.
   */
  public static Bitmap getUserBitmap(String userId){
    
    String urlPhoto = ConnectionConfig.getEnvironment() + 
                    "user/photo" +
                    "?mobile=" + SessionInfo.getMobile() +
                    "&prefix=" + SessionInfo.getPrefix() + 
                    "&code=" + SessionInfo.getHashCode() +
                    "&user=" + userId +
                    "&thumbnail=1";
    
    Bitmap bm = null;
    FileCache fileCache = new FileCache(ConnectionConfig.getContext());
    URL url = null;
    try
    {
        
        InputStream input;
        // search locally stored file
        File f = fileCache.getFile(urlPhoto);
        try{
          input = new FileInputStream(f);
          bm = BitmapFactory.decodeStream(input);
          input.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        if( bm != null ){ // we founded the bitmap cached
          return bm;
        }
        
        // we have to download file
        try {
            url = new URL(urlPhoto);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // download it
        if(url!=null){
          HttpURLConnection conn= (HttpURLConnection)url.openConnection(); // open connection 
          conn.setDoInput(true);
          conn.connect(); // connecting bro
          input=conn.getInputStream(); // get input stream (response stream)
          OutputStream os = new FileOutputStream(f); // save input stream in file
          Utils.CopyStream(input, os); // copy file
          os.close(); // close stream
          input.close(); // close connection 
          
          input = new FileInputStream(f); // pass file
          bm = BitmapFactory.decodeStream(input); // use file
          input.close();
          
          // store in cache
          fileCache.addFile(urlPhoto, bm);
        }
    }
    catch(IOException ex)
    {
        ex.printStackTrace();
        // A partly written file would be read back as the cached image by later calls
        fileCache.getFile(urlPhoto).delete();
    }
    
    
    return bm;
  }
  
  
  /**
   * Maps 401, 500 and 508 to their own string resources. Both -1 and every other code give the
   * parsing_error message, so the -1 case does not change the result.
   */
  public static String parseErrorCodes(Context ctx, int errorCode){
    String errorMsg;
    switch (errorCode) {
      case 401:
        errorMsg = ctx.getResources().getString(R.string.unauthorized_user);
        break;
      case 500:
        errorMsg = ctx.getResources().getString(R.string.internal_error);
        break;
      case 508:
        errorMsg = ctx.getResources().getString(R.string.loop_detected);
        break;
      case -1:
        errorMsg = ctx.getResources().getString(R.string.parsing_error);
        break;
      default:
        errorMsg = ctx.getResources().getString(R.string.parsing_error);
        break;
    }
    
    return errorMsg;
  }
  
  /**
   * Turns off the built-in action bar title and sets a custom view inflated from
   * custom_title_action_bar. That view's title TextView shows the activity's title in the regular
   * typeface. The fonts are loaded from assets on every call, and the activity must already have a
   * support action bar, since each step calls straight into it.
   */
  public static void addTitle(ActionBarActivity activity){
    activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
    activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate (R.layout.custom_title_action_bar, null);
    Typeface tf_reg = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Regular.otf");
    Typeface tf_bold = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Bold.otf");
    ((TextView)v.findViewById(R.id.title)).setText(activity.getTitle());
    ((TextView)v.findViewById(R.id.title)).setTypeface(tf_reg);
    activity.getSupportActionBar().setCustomView (v);
  }
  
  
  /**
   * Adds the calendar zone's offset at that instant to the epoch time, so the result reads as
   * local wall time taken as UTC. In a zone at UTC+2, 1000 ms becomes 1000 + 7,200,000 =
   * 7,201,000. The offset from getOffset includes daylight saving when it is in effect.
   */
  public static long getGMTMillis(Calendar cal){
    long millis = cal.getTimeInMillis();
    long offset = cal.getTimeZone().getOffset(millis);
    return millis + offset;
  }
  
  
  /**
   * Masks screenLayout down to its size bits, giving one of the Configuration.SCREENLAYOUT_SIZE_
   * constants.
   */
  public static int getScreenSize(Context context) {
      Configuration configuration = context.getResources().getConfiguration();
      return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
  }

  /**
   * True only for the large size class; xlarge and all smaller sizes return false.
   */
  public static boolean hasLargeScreen(Context context) {
      return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
  
}
