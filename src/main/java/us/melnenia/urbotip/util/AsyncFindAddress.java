/*
 * Looks up a place name with the platform Geocoder on a background thread and keeps the match's
 * latitude and longitude in two protected fields.
 */
package us.melnenia.urbotip.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

public class AsyncFindAddress extends AsyncTask<Void, Void, Void>
{
	protected double lat = 0;
	protected double lng = 0;
	
	Context context;
	String cityString;
	
	public AsyncFindAddress(Context context, String city)
	{
		this.context = context;
		cityString = city;
	}
	@Override
	protected Void doInBackground(Void... params)
	{
		Geocoder geo = new Geocoder(context);
		try
		{
			// Requests at most one match; the fields keep 0 on an IOException or when no address
			// comes back.
			List<Address> geoResults = geo.getFromLocationName(cityString, 1);
			if(geoResults != null && geoResults.size() == 1)
			{
				Address address = geoResults.get(0);
				lat = address.getLatitude();
				lng = address.getLongitude();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
