package com.rentavik.blackpinkallsong;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * Opens the configured market link.
 */

public class Market259951
{
    public void runIntent( Context context)
    {
        Resources res = context.getApplicationContext().getResources();
        String sublink = res.getString( R.string.Market259951_sublink );

        if ( MarketUtils.isAmazon() )
        {
            String appID = MarketUtils.getAmazonId( sublink );

            // An empty ID means no Amazon app ID came from the sublink, so a short toast is shown
            // instead.
            if ( appID.length() > 0 )
            {
                final String fallbackUrl = "http://www.amazon.com/gp/mas/dl/";

                MarketUtils.openLink( context, "amzn://apps/" + appID, fallbackUrl + appID );
            }
            else
            {
                Toast.makeText( context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT ).show();
            }
        }
        else
        {
            String fallbackUrl = "http://play.google.com/store/";

            if ( MarketUtils.isAlternateMarket() )
            {
                String altMarketUrl = MarketUtils.getAlternateMarketUrl( context, sublink );

                // A null or empty URL opens nothing and shows no message.
                if ( altMarketUrl != null && !altMarketUrl.equals( "" ) )
                    MarketUtils.openLink( context, altMarketUrl, altMarketUrl );
            }
            else
            {
                if ( sublink.startsWith( "details?" ) || sublink.startsWith( "developer?" ) )
                    fallbackUrl += "apps/";
                else if ( sublink.startsWith( "dev?" ) )
                    fallbackUrl = "https://play.google.com/store/apps/";

                MarketUtils.openLink( context, "market://" + sublink, fallbackUrl + sublink );
            }
        }
    }

}
