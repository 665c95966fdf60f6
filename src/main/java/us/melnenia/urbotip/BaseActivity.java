/*
 * Abstract base for the app's activities, giving them shared helpers. One static AsyncHttpClient
 * is shared by all subclasses, and each onCreate gives it a new persistent cookie store built on
 * that activity. onCreate also opens the app's private preferences file, which the typed
 * setShared/getShared helpers and getDiffTime read and write, so subclasses must call
 * super.onCreate before using them. It also offers long toasts, dp-to-pixel conversion, navigation
 * that can finish the current screen, and a relative "time since" text.
 */
package us.melnenia.urbotip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

public abstract class BaseActivity extends Activity {

	/**
	 * Static, so every activity sends requests through the same client and cookie store.
	 */
	static AsyncHttpClient client = new AsyncHttpClient();
	PersistentCookieStore cookie;
	SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cookie = new PersistentCookieStore(this);
        client.setCookieStore(cookie);
        sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);
    }
	
    protected void showMessage(String message){
    	Context context = getApplicationContext();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, message, duration);
		toast.show();		
    }

    /**
     * Rounds to the nearest pixel; with density 1.5, 10 dp gives 15 px.
     */
    protected int dpToPx(int dp){
	    float density = getApplicationContext().getResources().getDisplayMetrics().density;
	    return Math.round(dp*density);
	}
    
    protected void setIntent(Class<?> toIntent, boolean closeCurrent){
        Intent intent = new Intent(this, toIntent);
        startActivity(intent);
        if (closeCurrent){
        	finish();
        }
    }
    
    /**
     * Finishes the current activity by default.
     */
    protected void setIntent(Class<?> toIntent){
    	setIntent(toIntent, true);
    }

    /**
     * Only Boolean, String, Integer and Long values are written; any other type, or null, writes
     * nothing, though commit still runs synchronously.
     */
    protected void setShared(String key, Object value){
    	SharedPreferences.Editor editor = sharedPref.edit();

		if(value instanceof Boolean){
			editor.putBoolean(key, (Boolean)value);

		}else if(value instanceof String){
			editor.putString(key, (String)value);

		}else if(value instanceof Integer){
			editor.putInt(key, (Integer)value);

		}else if(value instanceof Long){
			editor.putLong(key, (Long)value);
		}
		editor.commit();
	}

	/**
	 * Missing keys give "", 0, 0 and false in these getters.
	 */
	protected String getSharedString(String key){
		return sharedPref.getString(key, "");
	}

	protected int getSharedInt(String key){
		return sharedPref.getInt(key, 0);
	}

	protected long getSharedLong(String key){
		return sharedPref.getLong(key, 0);
	}

	protected boolean getSharedBoolean(String key){
		return sharedPref.getBoolean(key, false);
	}

	/**
	 * The stored diffTime offset in milliseconds is subtracted from the local clock, and the
	 * result is in seconds, like time. The largest non-zero unit wins, and a month counts as four
	 * weeks (28 days). For example, 90000 seconds gives 1500 minutes, 25 hours and 1 day, so
	 * kTimeSinceDay is used. A time in the future makes diffSeconds negative and returns "".
	 */
	protected String getDiffTime(long time){
		long currentServerTime = (System.currentTimeMillis() - getSharedLong("diffTime")) / 1000;

		long diffSeconds = (currentServerTime - time); 
		long diffMinutes = diffSeconds / 60;
		long diffHours = diffMinutes / 60;
		long diffDays = diffHours / 24;
		long diffWeeks = diffDays / 7;
		long diffMonths = diffWeeks / 4;

		String message = "";
		
		if(diffMonths > 0){
			
			if(diffMonths == 1){
				message = getString(R.string.kTimeSinceMonth, diffMonths);		
			
			}else{
				message = getString(R.string.kTimeSinceMonths, diffMonths);
			}
			
		}else if(diffWeeks > 0){

			if(diffWeeks == 1){
				message = getString(R.string.kTimeSinceWeek, diffWeeks);		
			
			}else{
				message = getString(R.string.kTimeSinceWeeks, diffWeeks);
			}
			
		}else if(diffDays > 0){

			if(diffDays == 1){
				message = getString(R.string.kTimeSinceDay, diffDays);		
			
			}else{
				message = getString(R.string.kTimeSinceDays, diffDays);
			}
			
		}else if(diffHours > 0){

			if(diffHours == 1){
				message = getString(R.string.kTimeSinceHour, diffHours);		
			
			}else{
				message = getString(R.string.kTimeSinceHours, diffHours);
			}
			
		}else if(diffMinutes > 0){

			if(diffMinutes == 1){
				message = getString(R.string.kTimeSinceMinute, diffMinutes);		
			
			}else{
				message = getString(R.string.kTimeSinceMinutes, diffMinutes);
			}
			
		}else if(diffSeconds >= 0){

			if(diffSeconds == 1){
				message = getString(R.string.kTimeSinceSecond, diffSeconds);		
			
			}else{
				message = getString(R.string.kTimeSinceSeconds, diffSeconds);
			}
			
		} 

		return message;
	}


}
