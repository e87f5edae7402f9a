/*
 * Loads rewarded and interstitial ads for a placement using query info from a QueryInfoStore. The
 * constructor creates the store and hands it to a QueryInfoCollector kept in the inherited field
 * z, so collection and loading share one instance. F and R each look up the query info for the
 * request's placement ID, build the matching loader, and pass a Runnable that starts the load to
 * z_2.z.
 */
package ads.loader;

import android.content.Context;

import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.N;
import com.unity3d.scar.adapter.common.b_2;
import com.unity3d.scar.adapter.common.j_2;
import com.unity3d.scar.adapter.common.t_2;
import com.unity3d.scar.adapter.common.z_2;

import adloaders.InterstitialAdLoader;
import adloaders.RewardedAdLoader;

import adrequest.AdLoadListener;
import adrequest.AdRequestInfo;

import collector.QueryInfoCollector;

import queryinfo.QueryInfoStore;

public class QueryAdLoader extends j_2
{
    /**
     * Shared with the collector built in the constructor and read by both load methods.
     */
    public QueryInfoStore queryInfoSource;

    public QueryAdLoader(N params)
    {
        super(params);

        queryInfoSource = new QueryInfoStore();
        z = new QueryInfoCollector(queryInfoSource);
    }

    @Override
    public void F(Context context, AdRequestInfo request, t_2 config)
    {
        String placementId = request.getPlacementId();
        QueryInfo queryInfo = (QueryInfo) queryInfoSource.getQueryInfo(placementId);
        RewardedAdLoader loader = new RewardedAdLoader(context, queryInfo, request, F, config);
        z_2.z(new Runnable()
        {
            @Override
            public void run()
            {
                loader.load(new AdLoadListener()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        // Only a loader that reports onAdLoaded is stored, keyed by its request's
                        // placement ID.
                        QueryAdLoader.this.C.put(request.getPlacementId(), loader);
                    }
                });
            }
        });
    }

    @Override
    public void R(Context context, AdRequestInfo request, b_2 config)
    {
        String placementId = request.getPlacementId();
        QueryInfo queryInfo = (QueryInfo) queryInfoSource.getQueryInfo(placementId);
        InterstitialAdLoader loader = new InterstitialAdLoader(context, queryInfo, request, F, config);
        z_2.z(new Runnable()
        {
            @Override
            public void run()
            {
                loader.load(new AdLoadListener()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        // Stored under the same placement-ID key as rewarded loaders, in the same
                        // inherited C.
                        QueryAdLoader.this.C.put(request.getPlacementId(), loader);
                    }
                });
            }
        });
    }
}
