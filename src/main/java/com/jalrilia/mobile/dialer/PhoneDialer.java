/*
 * Handles the "dialPhone" action by opening the system dialer with the "number" option filled in,
 * and passes every other action to the parent plugin's execute, returning its result.
 */
package com.jalrilia.mobile.dialer;

import android.content.Intent;
import android.net.Uri;

import com.jalrilia.mobile.DdcCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneDialer extends DdcCordovaPlugin
{
	@Override
	public boolean execute( String action, CordovaArgs args, CallbackContext callback ) throws JSONException
	{
		boolean result = true;

		if( action.equals( "dialPhone" ) )
		{
			JSONObject options = getOptions( args );
			String number = options.getString( "number" );
			// ACTION_DIAL only shows the number in the dialer, so the user still has to start the
			// call; fromParts builds a "tel" URI from the raw number.
			Intent intent = new Intent( Intent.ACTION_DIAL, Uri.fromParts( "tel", number, null ) );
			cordova.getActivity().startActivity( intent );
		}
		else
		{
			result = super.execute( action, args, callback );
		}

		return result;
	}
}
