/*
 * Job record that adds an optional route and extra to BaseJob, filling them from the "route" and
 * "extra" objects in a job's JSON. Either part may be null. fromJSON leaves them null when their
 * keys are absent, and createSkeleton clears them. isComplete reports false without a route, and
 * update takes each part from the other job only when that job has it.
 */
package com.cyridor.devicetracker.datatypes;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientJob extends BaseJob {
    public Route mRoute;
    protected Extra mExtra;

    /**
     * Builds a job filed now. The estimated duration goes into a new route that starts at from,
     * with zero distance and no route points.
     */
    public ClientJob(long id, int company, int etaEst, Coords from) {
        mId = id;
        mCompanyId = company;
        mScheduledWhen = 0;
        mCreated = System.currentTimeMillis();
        mState = new State();
        mState.mState = 2;
        mStateTimes = new StateTimes();
        mClient = new ClientInfo();
        mClient.mClientName = "unknown";
        mExtra = new Extra();
        mRoute = new Route();
        mAccount = new Account();
        mRoute.mEstDuration = etaEst;
        mRoute.mDistance = 0;
        mRoute.mFrom = from;
        mRoute.mFromText = "hailed";
        mRoute.mToText = "unknown";
        mRoute.mRoutePoints = new ArrayList<>();
    }

    /**
     * The private constructor already supplies a fresh Route; this adds empty client, extra and
     * account.
     */
    public static ClientJob createDefault() {
        ClientJob job = new ClientJob();
        job.mClient = new ClientInfo();
        job.mExtra = new Extra();
        job.mAccount = new Account();
        return job;
    }

    /** Copies the job and drops its state, state times, client, extra and route. */
    public static ClientJob createSkeleton(ClientJob job) {
        ClientJob ret = new ClientJob(job);
        ret.mState = null;
        ret.mStateTimes = null;
        ret.mClient = null;
        ret.mExtra = null;
        ret.mRoute = null;

        return ret;
    }

    @Override
    public void fromJSON(JSONObject details) throws JSONException {
        super.fromJSON(details);

        // Extra and route are cleared first, so values from an earlier parse do not survive when
        // the new JSON lacks them.
        mExtra = null;
        JSONObject extra = details.optJSONObject("extra");
        if (extra != null) {
            mExtra = new Extra();
            mExtra.fromJSON(extra);
        }

        mRoute = null;
        JSONObject route = details.optJSONObject("route");
        if (route != null) {
            mRoute = new Route(route);
        }

        // Ensures state times exist even when the base parse left them null.
        if (mStateTimes == null) {
            mStateTimes = new StateTimes();
        }
        // The creation time comes from "filed" and is 0 when that key is missing.
        mCreated = details.optLong("filed");
    }

    @Override
    public Extra getExtra() {
        return mExtra;
    }

    @Override
    public Route getRoute() {
        return mRoute;
    }

    @Override
    public boolean isComplete() {
        // A job with no route is not complete, whatever the base checks say.
        if (mRoute == null) return false;
        return super.isComplete();
    }

    public Extra setExtra(Extra e) {
        mExtra = e;
        return e;
    }

    public void update(ClientJob job) {
        super.update(job);

        // Null parts of the incoming job keep the current ones, so a partial update does not erase
        // a route or extra.
        mRoute = (job.mRoute == null) ? mRoute : job.mRoute;
        mExtra = (job.mExtra == null) ? mExtra : job.mExtra;
    }

    private ClientJob() {
        this.mRoute = new Route();
    }

    public ClientJob(ClientJob base) {
        super(base);
        // Shares the route object with base rather than copying it.
        this.mRoute = base.mRoute;
    }

    public ClientJob(JSONObject jobJSON) throws JSONException {
        fromJSON(jobJSON);
    }
}
