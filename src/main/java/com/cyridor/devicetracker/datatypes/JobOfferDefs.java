package com.cyridor.devicetracker.datatypes;

/**
 * Values of job offers: vehicle replies (JobOfferState.VehicleReply.mReply) and offer states.
 */
public interface JobOfferDefs {
	int OFFERSTATE_FRESH = -1;
	int OFFERSTATE_PENDING = 0;

	int REPLY_NONE = 0;
	int REPLY_ACCEPTED = 1;
	int REPLY_TIMEOUT = 2;
	int REPLY_CLIENTCANCEL = 3;
	int REPLY_ASSIGNEDTOOTHER = 4;
	int REPLY_DECLINED = 10;
	int REPLY_NOTAVAILABLE = 11;
	int REPLY_TOOFARAWAY = 12;
}
